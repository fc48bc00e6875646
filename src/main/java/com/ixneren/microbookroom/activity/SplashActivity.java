/*
 * Shows a splash image for 1.5 seconds while location lookup starts. It then opens GuideActivity
 * on the first launch and HomeActivity on later ones, using a "firststart" flag in the "phone"
 * preferences to tell them apart.
 */
package com.ixneren.microbookroom.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.utils.LocationOwnUtils;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity {
    private Handler mHandler;
    private ImageView mImageView;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationOwnUtils locationOwnUtils = new LocationOwnUtils();
        locationOwnUtils.startLocate(this);
        // Turns off automatic activity duration tracking, so pages are counted only by the
        // onPageStart and onPageEnd calls.
        MobclickAgent.openActivityDurationTrack(false);
        setContentView(R.layout.splash);
        mHandler = new Handler();
        mHandler.postDelayed(gotoMainAct, 1500);
        mImageView = (ImageView) findViewById(R.id.image_splash);
        mImageView.setImageResource(R.drawable.ico_splash);
        Picasso.with(this).load(R.drawable.ico_splash).into(mImageView);
    }

    Runnable gotoMainAct = new Runnable() {
        @Override
        public void run() {
            preferences = getSharedPreferences("phone", MODE_PRIVATE);
            // A missing key reads as true, so a fresh install counts as a first launch.
            boolean isFirstStart = preferences.getBoolean("firststart", true);
            if (isFirstStart) {
                editor = preferences.edit();

                // 将登录标志位设置为false，下次登录时不在显示首次登录界面
                editor.putBoolean("firststart", false);
                // commit() writes the flag synchronously before the activity leaves, so the next
                // launch reads false.
                editor.commit();

                startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                finish();

            } else {
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashActivity"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops navigation from firing after the splash is gone, for
        // example when Back is pressed during the 1500 ms delay.
        mHandler.removeCallbacks(gotoMainAct);
        super.onDestroy();
    }
}

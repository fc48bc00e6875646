/*
 * Runs the audiobook player screen. It takes the book to play from the intent, or else from the
 * last opened book id, and loads that book's finished chapters from the local database. It then
 * starts and binds the playback service, and on connection asks it to open the book at a chapter
 * position. A two-page pager shows a detail page and the chapter list, and tapping a chapter plays
 * it through the service. A Handler loop calls refreshNow about once a second to pull position,
 * chapter and play state from the service, while the seek bar listener pushes the user's seeks
 * back to it.
 */
package com.ixneren.microbookroom.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.fragment.MusicFragment;
import com.ixneren.microbookroom.fragment.MusicListFragment;
import com.ixneren.microbookroom.fragment.MusicPlayDetailFragment;
import com.ixneren.microbookroom.music.MusicUtils;
import com.ixneren.microbookroom.music.RepeatingImageButton;
import com.ixneren.microbookroom.service.MediaPlayerService;
import com.ixneren.microbookroom.utils.BitmapHelp;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.LogUtils;
import com.ixneren.microbookroom.utils.UIUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.android.fbreader.FBReaderApplication;

public class MediaPlayerActivity extends FragmentActivity implements View.OnClickListener {
    private final String mTag = "MediaPlaybackActivity";
    private boolean mDeviceHasDpad;
    /**
     * Time of the last seek sent to the service, used to send at most one seek per 250 ms; zeroed
     * when a touch starts so the first move seeks at once.
     */
    private long mLastSeekEventTime;
    private boolean mSeeking = false;
    private long mStartSeekPos = 0;
    /**
     * Position in ms shown instead of the service's position while a seek is under way; -1 means
     * no override, and refreshNow then asks the service.
     */
    private long mPosOverride = -1;
    /**
     * True between the start and stop of a touch drag on the seek bar; while false, each seek
     * redraws at once and clears the override.
     */
    private boolean mFromTouch = false;
    private static final int QUIT = 2;
    /**
     * Message code for the periodic redraw handled by mHandler.
     */
    private static final int REFRESH = 1;
    private static final int AUTO_TAG = 211;
    private static final int HAND_TAG = 212;

    private ImageView mAudioPlayer;
    private ImageButton mBackButton;
    private TextView mAlbumName;
    private LinearLayout mMusicBackground;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private ProgressBar mProgress;
    private RepeatingImageButton mPrevButton;
    private ImageButton mPauseButton;
    private RepeatingImageButton mNextButton;
    private ImageButton mPlayerFavour;
    private ImageButton mPlayerShare;
    /**
     * Null until the binding connects and after it drops; updateTrackInfo and refreshNow return
     * early while it is null.
     */
    private static MediaPlayerService.Stub mService = null;
    SharedPreferences sharedPreferences;
    /**
     * Track length in ms as last read from the service; converts between the 0..1000 bar scale and
     * positions.
     */
    private long mDuration;
    /**
     * Set only in onDestroy; once true, queueNextRefresh stops scheduling further redraws.
     */
    private boolean paused;
    private int seekmethod;

    private BitmapUtils mBitmapUtils;
    private BookInfo mBookInfo;
    private boolean isTheSameBook;
    /**
     * Index into mChapters of the playing chapter; refreshNow compares it with the service's
     * static chapter index to notice chapter changes.
     */
    private int playChapterPos = 0;
    private Uri playChapterUri;

    private ViewPager mViewPager;
    private List<MusicFragment> resFragments;
    private List<Chapter> mChapters;
    private int currentPagerItem = 0;
    /**
     * Page indicator views, one per pager page, in page order.
     */
    private List<View> dots;

    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    @Override
    public void onCreate(Bundle icicle) {
        // The pages are built anew below and take their data through their constructors, so the
        // saved ones are not restored.
        super.onCreate(null);
        // A window feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_player);
        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mAudioPlayer = (ImageView) findViewById(R.id.iv_audio_player);

        mBitmapUtils = BitmapHelp.getBitmapUtils(UIUtils.getContext(), ConstantUtil.getCoverDir());
        mBitmapUtils.configDefaultLoadingImage(R.drawable.book_bg);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.background);
        mBitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

        mBackButton = (ImageButton)findViewById(R.id.ib_audio_player_back);
        mBackButton.setOnClickListener(this);
        mAlbumName = (TextView) findViewById(R.id.tv_now_play_music_name);
        mMusicBackground = (LinearLayout) findViewById(R.id.ll_music_background);
        mCurrentTime = (TextView) findViewById(R.id.currenttime);
        mTotalTime = (TextView) findViewById(R.id.totaltime);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        mViewPager = (ViewPager) findViewById(R.id.vp_list_music);
        mPrevButton = (RepeatingImageButton) findViewById(R.id.prev);
        mPrevButton.setOnClickListener(this);

        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(this);
        mNextButton = (RepeatingImageButton) findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        mPlayerFavour = (ImageButton) findViewById(R.id.ib_player_favour);
        mPlayerFavour.setOnClickListener(this);
        mPlayerShare = (ImageButton) findViewById(R.id.ib_player_share);
        mPlayerShare.setOnClickListener(this);
        seekmethod = 1;

        mDeviceHasDpad = (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD);
        mBookInfo = (BookInfo) getIntent().getSerializableExtra("mBookInfo");
        isTheSameBook = getIntent().getBooleanExtra("isTheSameBook",false);

        LogUtils.i(mTag, isTheSameBook + "isTheSameBook");
        LogUtils.i(mTag, "mBookInfo" + "=" + mBookInfo);
        DataBaseAdapter db = new DataBaseAdapter(this);
        // With no book in the intent, the book id stored under "currentBookId" in the service's
        // preferences file is used, and playback starts from the service's current chapter index.
        if(mBookInfo == null) {
            String bookId = getSharedPreferences(MediaPlayerService.CURRENT_OPEN_MEDIA, Context.MODE_PRIVATE).getString("currentBookId", "");
            mBookInfo = db.getBookInfobyBookId(bookId);
            playChapterPos = MediaPlayerService.currChapterPos;
        }
        // Only chapters stored with the SUCCESS download state are listed, and chapter positions
        // in this activity index this list.
        mChapters = db.getChaptersByBookId(mBookInfo.getBookId(), HttpHandler.State.SUCCESS.value());
        // Starting the service as well as binding it lets it outlive the unbind in onDestroy, so
        // playback goes on after this screen closes.
        Intent intent = new Intent(FBReaderApplication.getApplication(), MediaPlayerService.class);
        startService(intent);

        // Binding completes later, so until onServiceConnected runs the updateTrackInfo and
        // refreshNow calls below see a null service and do nothing.
        bindService(intent, osc, Context.BIND_AUTO_CREATE);
        mAudioPlayer.setBackgroundResource(R.drawable.rectangle);
        // The pages must exist before updateTrackInfo, which refreshes the list page by index.
        initResFragments();
        if (mProgress instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgress;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }
        // The bar works in thousandths of the track, so progress 500 means halfway.
        mProgress.setMax(1000);
        updateTrackInfo();
        // refreshNow returns the delay to the next redraw, which starts the Handler loop.
        long next = refreshNow();
        queueNextRefresh(next);
        configPlatforms();
        ConstantUtil.setShareContent(this,mController,mBookInfo);
    }

    ServiceConnection osc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            mService = (MediaPlayerService.Stub) obj;
            // Takes the last chapter whose id matches the book's current chapter. If none matches,
            // playChapterPos keeps the value set in onCreate (0, or the service's current chapter).
            for(int i = 0; i < mChapters.size(); i ++) {
                if(mChapters.get(i).getChapterId().equals(mBookInfo.getCurChapterId())) {
                    playChapterPos = i;
                }
            }
            // The service returns the chapter position it settled on, which replaces the local one
            // before the title and duration are drawn.
            playChapterPos = mService.openBook(mBookInfo, playChapterPos);
            updateTrackInfo();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Redraws the title and total time when the screen returns; this does nothing before the
        // service is bound.
        updateTrackInfo();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Setting paused stops a redraw that is already running from requeuing itself, and
        // removeMessages drops the one that is pending.
        paused = true;
        mHandler.removeMessages(REFRESH);
        // Only the binding is released; the started service keeps running.
        unbindService(osc);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen when no running task has it at its base, then closes this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!isExistMainActivity(HomeActivity.class)) {
                startActivity(new Intent(this, HomeActivity.class));
            }
            this.finish();
        }
        return false;
    }
    /**
     * Looks at no more than ten running tasks and matches only each task's base activity, so a
     * home screen sitting above another activity in its task is not found.
     */
    private boolean isExistMainActivity(Class<HomeActivity> activityClass) {
        // 解析该activity对应的ComponentName
        Intent intent = new Intent(this, activityClass);
        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        boolean flag = false;
        if (cmpName != null) {   // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);
            // 遍历taskInfoList寻找该activity
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了
                    flag = true;
                    break;  //跳出循环，优化效率
                }
            }
        }
        return flag;
    }
    /**
     * Redraws the chapter list, book title and total time, and caches the duration in mDuration
     * for refreshNow and the seek listener.
     */
    private void updateTrackInfo() {
        if (mService == null) {
            return;
        }
        // Page 1 is the chapter list, added second in initResFragments.
        resFragments.get(1).refreshView();

        //改bookName
        String bookName = mBookInfo.getBookName();

        if (bookName != null) {
            mAlbumName.setText(bookName);
        }
        mDuration = mService.duration();
        // makeTimeString takes whole seconds, so the duration in ms is divided by 1000.
        mTotalTime.setText(MusicUtils.makeTimeString(this, mDuration / 1000));
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mLastSeekEventTime = 0;
            mFromTouch = true;
        }
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Progress set by refreshNow itself arrives with fromuser false and is ignored here.
            if (!fromuser || (mService == null)) return;
            long now = SystemClock.elapsedRealtime();
            // Moves that come within 250 ms of the last sent seek are not sent.
            if ((now - mLastSeekEventTime) > 250) {
                mLastSeekEventTime = now;
                // Turns thousandths into ms: with a 600000 ms track, progress 250 gives 600000 *
                // 250 / 1000 = 150000. Multiplying first in long keeps the precision.
                mPosOverride = mDuration * progress / 1000;
                try {
                    mService.seekTo(mPosOverride);
                    // Seeking while paused also starts playback and updates the button.
                    if(!mService.isPlaying()){
                        mService.play();
                        setPauseButtonImage();
                    }
                } catch (Exception ignored) {
                }
                // For non-touch changes such as the keypad, the screen is redrawn at once and the
                // override cleared; during a drag the override stays until onStopTrackingTouch, so
                // the time text follows the thumb.
                if (!mFromTouch) {
                    refreshNow();
                    mPosOverride = -1;
                }
            }
        }
        public void onStopTrackingTouch(SeekBar bar) {
            mPosOverride = -1;
            mFromTouch = false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case  R.id.ib_audio_player_back:
                if(!isExistMainActivity(HomeActivity.class)) {
                    startActivity(new Intent(this, HomeActivity.class));
                }
                this.finish();
                break;
            case R.id.prev:
                // prevAndNextAct calls the service without a null check, so this case returns
                // first.
                if (mService == null) return;
                prevAndNextAct(false ,HAND_TAG);
                break;
            case R.id.pause:
                doPauseResume();
                break;
            case R.id.next:
                if (mService == null) return;
                prevAndNextAct(true, HAND_TAG);
                break;
            case R.id.ib_player_share:
                shareBook();
                break;
        }
    }

    /**
     * Builds the two pages in a fixed order, detail page at 0 and chapter list at 1; other methods
     * reach the list by index 1, and the two dots match this order.
     */
    private void initResFragments() {
        dots = new ArrayList<View>();
        dots.add(findViewById(R.id.v_dot0));
        dots.add(findViewById(R.id.v_dot1));

        resFragments = new ArrayList<MusicFragment>();
        MusicPlayDetailFragment playDetailFragment = new MusicPlayDetailFragment(mBookInfo.getBookCoverUrl());
        resFragments.add(playDetailFragment);
        // Tapping a chapter records it as the playing position and asks the service to play that
        // chapter, then redraws the track info.
        MusicListFragment musicListFragment = new MusicListFragment(mChapters) {
            @Override
            public void playMedia(int pos) {
                playChapterPos = pos;
                isTheSameBook = true;
                mService.playChapter(pos, 0);
                updateTrackInfo();
            }
        };
        resFragments.add(musicListFragment);
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), resFragments);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        // Keeps the indicator dots in step with the shown page.
        mViewPager.setOnPageChangeListener(new MyPageChangeListener());
    }

    /**
     * Serves the given fragments by position, so page count equals the list size.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {
        private List<MusicFragment> resFragments;
        public MyPagerAdapter(FragmentManager fm, List<MusicFragment> list) {
            super(fm);
            resFragments = list;
        }
        @Override
        public Fragment getItem(int i) {
            return resFragments.get(i);
        }
        @Override
        public int getCount() {
            return resFragments.size();
        }
    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0 to match setCurrentItem(0), so the first change clears the right dot.
         */
        private int oldPosition = 0;
        public void onPageSelected(int position) {
            currentPagerItem = position;
            dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
            dots.get(position).setBackgroundResource(R.drawable.dot_focused);
            oldPosition = position;
        }
        public void onPageScrollStateChanged(int arg0) {}
        public void onPageScrolled(int arg0, float arg1, int arg2) {}
    }

    /**
     * Shows media_play while the service reports playing and media_pause otherwise, including when
     * unbound; if the service call throws, the image is left as it was.
     */
    private void setPauseButtonImage() {
        try {
            if (mService != null && mService.isPlaying()) {
                mPauseButton.setBackgroundResource(R.drawable.media_play);
            } else {
                mPauseButton.setBackgroundResource(R.drawable.media_pause);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggles play state. The global current book id is cleared on pause and set to this book on
     * play, then the time and button are redrawn at once rather than at the next tick.
     */
    private void doPauseResume() {
        try {
            if (mService != null) {
                if (mService.isPlaying()) {
                    mService.pause();
                    GloableParams.currentPlayBookID = "";
                } else {
                    mService.play();
                    GloableParams.currentPlayBookID = mBookInfo.getBookId();
                }
                refreshNow();
                setPauseButtonImage();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The caller must make sure mService is not null. After the switch, the service's static
     * chapter index is copied in and the list and track info are redrawn.
     */
    private void prevAndNextAct(boolean isNext,int mTag) {
        //无任务列表：下一曲 上一曲
        if(isNext) {
            mService.next();
        }else {
            mService.previous();
        }
        playChapterPos = MediaPlayerService.currChapterPos;
        resFragments.get(1).refreshView();

        updateTrackInfo();
    }

    /**
     * Removing any pending REFRESH before sending keeps only one redraw queued; nothing is queued
     * once paused is set.
     */
    private void queueNextRefresh(long delay) {
        if (!paused) {
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Each REFRESH redraws and schedules the next one with the delay refreshNow returns, so the
     * loop runs from onCreate until onDestroy.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    long next = refreshNow();
                    queueNextRefresh(next);
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Returns the ms to wait before the next redraw: 500 when unbound or when a service call
     * throws.
     */
    private long refreshNow() {
        if (mService == null)
            return 500;
        try {
            // Picks up chapter changes that did not come through this screen's buttons and redraws
            // the list and title for them.
            if(playChapterPos != MediaPlayerService.currChapterPos) {
                playChapterPos = MediaPlayerService.currChapterPos;
                resFragments.get(1).refreshView();
                updateTrackInfo();
            }
            // During a seek, the override position is shown so the display does not jump back
            // before the service catches up.
            long pos = mPosOverride < 0 ? mService.getPosition() : mPosOverride;
            // Aims the next tick at the next whole second: at pos 12345 this gives 655, waking at
            // 13000 when the shown second changes.
            long remaining = 1000 - (pos % 1000);
            if ((pos >= 0) && (mDuration > 0)) {
                mCurrentTime.setText(MusicUtils.makeTimeString(this, pos / 1000));

                if (mService.isPlaying()) {
                    mCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    // blink the counter
                    int vis = mCurrentTime.getVisibility();
                    mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    // While not playing, visibility flips every 500 ms, so the time blinks about
                    // once a second.
                    remaining = 500;
                }
                // For example, pos 150000 with mDuration 600000 gives progress 250.
                mProgress.setProgress((int) (1000 * pos / mDuration));
            } else {
                // With no position or a zero duration, the time shows dashes and the bar is drawn
                // full.
                mCurrentTime.setText("--:--");
                mProgress.setProgress(1000);
            }
            // return the number of milliseconds until the next full second, so
            // the counter can be updated at just the right time
            setPauseButtonImage();
            return remaining;
        } catch (Exception ignored) {
        }
        return 500;
    }

    /**
     * Registers the single sign-on handlers once in onCreate, before any share panel is opened.
     */
    private void configPlatforms() {
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        addQQQZonePlatform();
        addWXPlatform();
    }

    private void addQQQZonePlatform() {
        String appId = "YOUR_QQ_APP_ID";
        String appKey = "YOUR_QQ_APP_KEY";
        // The same app id and key serve both handlers below.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(MediaPlayerActivity.this, appId, appKey);
        qqSsoHandler.addToSocialSDK();

        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(MediaPlayerActivity.this, appId, appKey);
        qZoneSsoHandler.addToSocialSDK();
    }

    private void addWXPlatform() {
        String appId = "YOUR_WX_APP_ID";
        String appSecret = "YOUR_WX_APP_SECRET";
        UMWXHandler wxHandler = new UMWXHandler(MediaPlayerActivity.this, appId, appSecret);
        wxHandler.addToSocialSDK();

        UMWXHandler wxCircleHandler = new UMWXHandler(MediaPlayerActivity.this, appId, appSecret);
        // This second handler is marked for the circle target that shareBook lists after the first
        // one.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }
    /**
     * Records an analytics event, sets the order of platforms in the panel, and opens it; the
     * share content itself was set in onCreate.
     */
    private void shareBook() {
        MobclickAgent.onEvent(this, ConstantUtil.UMSHARE_EVENTID);

        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE,
                SHARE_MEDIA.SINA);
        mController.openShare(this, false);
    }
}

/*
 * Shows a four-page introduction in a ViewPager, with one dot per page in dot_layout marking the
 * current page. onCreate inflates every page up front and keeps the views in mPageViews, which the
 * adapter attaches and detaches instead of inflating again. The page-change listener and the first
 * showDot(0) call keep the dots in step with the pager. Both the start button on the last page and
 * the skip text open HomeActivity and close this screen.
 */
package com.ixneren.microbookroom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixneren.microbookroom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次启动的引导页：四页介绍图，底部圆点指示当前页；最后一页的开始按钮或“跳过”进入书架。
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	private static final int[] GUIDE_LAYOUTS = { R.layout.guideview01, R.layout.guideview02,
			R.layout.guideview03, R.layout.guideview04 };

	private ViewPager mGuidePages;
	private final List<View> mPageViews = new ArrayList<View>();
	private final List<ImageView> mDots = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
		for (int layout : GUIDE_LAYOUTS) {
			mPageViews.add(inflater.inflate(layout, null));
			ImageView dot = new ImageView(this);
			dot.setPadding(8, 0, 8, 0);
			dotLayout.addView(dot);
			mDots.add(dot);
		}
		// Only the last page's layout is searched for startBtn, so that layout must contain it or
		// findViewById returns null here.
		mPageViews.get(mPageViews.size() - 1).findViewById(R.id.startBtn).setOnClickListener(this);
		findViewById(R.id.tv_skip).setOnClickListener(this);

		mGuidePages = (ViewPager) findViewById(R.id.guidePages);
		mGuidePages.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so an identity check is
				// the match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = mPageViews.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Detaching lets the same kept view be added again when the pager comes back to
				// this position.
				container.removeView((View) object);
			}
		});
		mGuidePages.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// onPageSelected is not fired for the starting page, so the first dot is set by hand.
		showDot(0);
	}

	private void showDot(int position) {
		for (int i = 0; i < mDots.size(); i++) {
			mDots.get(i).setImageResource(i == position ? R.drawable.welcome_point_foc
					: R.drawable.welcome_point_nor);
		}
	}

	@Override
	public void onClick(View v) {
		// 开始按钮和“跳过”都进入书架
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}

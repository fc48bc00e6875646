/*
 * Shows the bookshelf as two MyBookFragment pages in a ViewPager, chosen by two tab labels whose
 * colour and sliding cursor follow the pager. Tab clicks only move the pager; the pager listener
 * then calls selectTab, so taps and swipes share one path. mFragments is filled in onCreate and
 * overwritten in instantiateItem with the instances the FragmentManager actually shows, so the
 * forwarding methods at the end reach attached pages. onCreate and onResume both store this
 * activity in FBReaderApplication.CURRENT_ACTIVITY, and onResume and onPause pair the
 * MobclickAgent page and session calls.
 */
package com.ixneren.microbookroom.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.DownloadInfo;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.umeng.analytics.MobclickAgent;

import org.geometerplus.android.fbreader.FBReaderApplication;

/**
 * 书架：两页，“看书”为电子书（MyBookFragment 类型0），“听书”为有声书（类型1）。
 * DownloadManager 把新加入下载的书和章节数量的变化通过本界面交给对应的页。
 */
public class HomeActivity extends BaseActivity {
	private static final String mTag = "HomeActivity";
	private static final int TAB_LOOK = 0;
	private static final int TAB_LISTEN = 1;

	private ViewPager mPager;
	private TextView mTabLook;
	private TextView mTabListen;
	private ImageView mTabCursor;
	/**
	 * Index 0 holds the reading page (TAB_LOOK) and index 1 the listening page (TAB_LISTEN).
	 */
	private MyBookFragment[] mFragments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		FBReaderApplication.CURRENT_ACTIVITY = this;
		mFragments = new MyBookFragment[] { MyBookFragment.newInstance(TAB_LOOK),
				MyBookFragment.newInstance(TAB_LISTEN) };
		initViews();
		// 启动时检查一次应用更新
		((FBReaderApplication) getApplication()).checkUpdate();
	}

	private void initViews() {
		findViewById(R.id.ib_shadow_open).setOnClickListener(this);
		findViewById(R.id.iv_bookcity_online).setOnClickListener(this);
		mTabLook = (TextView) findViewById(R.id.tv_tab_look);
		mTabListen = (TextView) findViewById(R.id.tv_tab_listen);
		mTabCursor = (ImageView) findViewById(R.id.iv_tab_cursor);
		mTabLook.setOnClickListener(this);
		mTabListen.setOnClickListener(this);
		mPager = (ViewPager) findViewById(R.id.vp_home_pager);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFragments[position];
			}

			@Override
			public int getCount() {
				return mFragments.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// 界面重建时取回的是原来的页，记下实际显示的页
				mFragments[position] = (MyBookFragment) super.instantiateItem(container, position);
				return mFragments[position];
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Example: a cursor 200 px wide, halfway from page 0 to page 1 (position 0, offset
			// 0.5), sits at 100 px.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// 下划线跟随页面滑动
				mTabCursor.setTranslationX((position + positionOffset) * mTabCursor.getWidth());
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		selectTab(TAB_LOOK);
	}

	/**
	 * 选中的标签显示为红色
	 */
	private void selectTab(int position) {
		int redColor = Color.parseColor("#c74949");
		int grayColor = Color.parseColor("#666666");
		mTabLook.setTextColor(position == TAB_LOOK ? redColor : grayColor);
		mTabListen.setTextColor(position == TAB_LISTEN ? redColor : grayColor);
		// Before layout getWidth is 0, so the call from initViews leaves the cursor at 0, which is
		// already right for TAB_LOOK; later calls shift it by one cursor width per tab.
		mTabCursor.setTranslationX(position * mTabCursor.getWidth());
	}

	@Override
	public int getMenuTag() {
		return ConstantUtil.LOCALVIEW_BOOK;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mTag); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		FBReaderApplication.CURRENT_ACTIVITY = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mTag);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_shadow_open:
			sm.toggle();
			break;
		case R.id.iv_bookcity_online:
			Intent intent = new Intent(this, YunActivity.class);
			intent.putExtra("webView", 1);
			startActivity(intent);
			break;
		case R.id.tv_tab_look:
			mPager.setCurrentItem(TAB_LOOK);
			break;
		case R.id.tv_tab_listen:
			mPager.setCurrentItem(TAB_LISTEN);
			break;
		default:
			// Other ids go to BaseActivity's handler.
			super.onClick(v);
			break;
		}
	}

	/**
	 * 新加入下载的书：电子书（类型0、6）交给“看书”页，有声书交给“听书”页
	 */
	public void addDownloadInfo(BookInfo bookInfo) {
		int type = bookInfo.getBookType();
		// Types 0 and 6 go to the reading page; every other type, including 1, goes to the
		// listening page.
		MyBookFragment fragment = mFragments[(type == 0 || type == 6) ? TAB_LOOK : TAB_LISTEN];
		// A page that is not attached yet gets nothing, and the new book is not kept for it later.
		if (fragment.isAdded()) {
			fragment.addDownloadInfo(bookInfo);
		}
	}

	/**
	 * 章节对话框关闭：交给“听书”页移除没有章节的听书
	 */
	@Override
	protected void removeBookInfo(BookInfo bookInfo) {
		mFragments[TAB_LISTEN].removeBookInfo(bookInfo);
	}

	/**
	 * 有声书章节数量变化，交给“听书”页
	 */
	public void onChapterNumberChanged(DownloadInfo downloadInfo) {
		// Only the listening page receives chapter counts, and only while it is attached.
		MyBookFragment fragment = mFragments[TAB_LISTEN];
		if (fragment.isAdded()) {
			fragment.onChapterNumberChanged(downloadInfo);
		}
	}
}

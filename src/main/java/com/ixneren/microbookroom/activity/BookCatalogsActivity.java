/*
 * Full-screen, two-page screen for one book: page 0 is BookCatalogsFragment and page 1 is
 * BookMarksFragment. initData builds both pages from the intent extras (currentBookType,
 * mFileName, bookID, the FBReader book extra and mBookInfo). initData must run before initView,
 * because the pager adapter reads mFragments. Swiping and the two tab buttons both end in
 * selectTab, which swaps the tab background and text colours. The back button finishes the
 * activity, and onResume applies the stored orientation option before resuming.
 */
package com.ixneren.microbookroom.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.fragment.BookCatalogsFragment;
import com.ixneren.microbookroom.fragment.BookMarksFragment;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.OrientationUtil;
import org.geometerplus.android.fbreader.api.FBReaderIntents;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.library.ZLibrary;

public class BookCatalogsActivity extends FragmentActivity {

	@SuppressWarnings("unused")
	private final String mTag = "BookCatalogsActivity";

	private ViewPager mPager;

	private List<Fragment> mFragments;

	private RelativeLayout ll_dir_tabs_menu;
	private Button ib_tab_button_left;
	private Button ib_tab_button_right;
	private ImageButton ib_list_back;
	/**
	 * Page indexes shared by the pager calls and the selectTab switch; they must match the order
	 * of mFragments.
	 */
	private final int LEFT_PAGER_TAG = 0;
	private final int RIGHT_PAGER_TAG = 1;

	private MPagerAdapter mAdapter;
	private int currentBookType;
	private Book bookExtra;
	private BookInfo mBookInfo;

	private String bookID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built anew in initData and take their data through their constructors, so
		// the saved ones are not restored.
		super.onCreate(null);
		// =====设置全屏======
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hides the status bar so the screen is full screen; this is set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_directory);
		// initData fills mFragments first, because the adapter created in initView reads it.
		initData();
		initView();
	}

	protected void initView() {

		mPager = (ViewPager) findViewById(R.id.vp_dir_home_pager);
		mAdapter = new MPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		ib_list_back = (ImageButton) findViewById(R.id.ib_list_back);
		ib_list_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ll_dir_tabs_menu = (RelativeLayout) findViewById(R.id.ll_dir_tabs_menu);


		ib_tab_button_left = (Button) findViewById(R.id.ib_tab_button_left);
		ib_tab_button_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager reports onPageSelected only when the page actually changes. The
				// explicit selectTab call also recolours the tabs when the user taps the tab
				// already shown.
				mPager.setCurrentItem(LEFT_PAGER_TAG);
				selectTab(LEFT_PAGER_TAG);
			}
		});


        ib_tab_button_right = (Button) findViewById(R.id.ib_tab_button_right);
		ib_tab_button_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(RIGHT_PAGER_TAG);
				selectTab(RIGHT_PAGER_TAG);
            }
        });

		// The first page is shown without a page-selected event, so the left tab is highlighted
		// here.
		selectTab(LEFT_PAGER_TAG);

	}

	private void initData() {

		// getExtras() returns null for an intent with no extras, so the starting intent must carry
		// them.
		currentBookType = getIntent().getExtras().getInt("currentBookType");
		String mFileName = getIntent().getExtras().getString("mFileName");
		bookID = getIntent().getExtras().getString("bookID");
		bookExtra = FBReaderIntents.getBookExtra(getIntent());
		mBookInfo = (BookInfo) getIntent().getSerializableExtra("mBookInfo");
		
		mFragments = new ArrayList<Fragment>();
		// Each page gets its data through its constructor, in page order: catalog first, then
		// bookmarks.
		mFragments.add(new BookCatalogsFragment(bookExtra, currentBookType,
				mFileName,mBookInfo));
		mFragments.add(new BookMarksFragment(bookExtra, currentBookType,
				mFileName, bookID));


	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int index) {
			Fragment f = mFragments.get(index);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}



	/**
	 * Hands out the prebuilt fragment instances from mFragments, so the page count is that list's
	 * size, here two.
	 */
	public class MPagerAdapter extends FragmentPagerAdapter {
		public MPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}
	}

	// 设置标签页的背景色
	private void selectTab(int currentCursor) {
		
		int btnFocusColor = Color.parseColor("#c74949");
		// The ARGB value has alpha 00, so an unselected tab background is fully transparent.
		int btnNorColor = Color.parseColor("#00000000");
		int fontBtnFocusColor = Color.parseColor("#ffffff");

		// The casts require both button backgrounds to be GradientDrawables; setColor changes
		// their fill directly.
		GradientDrawable mGradDrawLeft = (GradientDrawable) ib_tab_button_left.getBackground();
		GradientDrawable mGradDrawRight =  (GradientDrawable) ib_tab_button_right.getBackground();

		// The selected tab gets the focus fill with white text, and the other tab takes the focus
		// colour as its text on a transparent fill. Any other index changes nothing.
		switch (currentCursor) {
		case LEFT_PAGER_TAG:// 目录页被选中
			mGradDrawLeft.setColor(btnFocusColor);
			mGradDrawRight.setColor(btnNorColor);
			ib_tab_button_left.setTextColor(fontBtnFocusColor);
			ib_tab_button_right.setTextColor(btnFocusColor);

			break;

		case RIGHT_PAGER_TAG:// 书签页被选中

			mGradDrawLeft.setColor(btnNorColor);
			mGradDrawRight.setColor(btnFocusColor);
			ib_tab_button_left.setTextColor(btnFocusColor);
			ib_tab_button_right.setTextColor(fontBtnFocusColor);
			break;
		default: 
			break;
		}

	}

	@Override
	protected void onResume() {
		// The orientation is applied before super.onResume so the screen resumes in the chosen
		// orientation.
		String prOrientation = ZLibrary.Instance().getOrientationOption()
				.getValue();// 切换横竖屏
		OrientationUtil.setOrientation(this, prOrientation);
		super.onResume();
	}

}

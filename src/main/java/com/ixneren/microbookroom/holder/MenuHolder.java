/*
 * Builds and drives the sliding side menu. initView inflates the menu layout, binds the three item
 * TextViews plus the user name and version labels, and registers this holder as the click listener
 * for the items. A click maps the view id to a ConstantUtil mark, openMenuItem starts the matching
 * activity, and the menu is then toggled. refreshMenu restyles the items so only the one for the
 * given mark shows its focus icon and red text. A leftward drag on the menu view closes it.
 */
package com.ixneren.microbookroom.holder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.activity.HomeActivity;
import com.ixneren.microbookroom.activity.PersonalActivity;
import com.ixneren.microbookroom.activity.YunActivity;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.PackageUtils;
import com.ixneren.microbookroom.utils.SharedPreferenceUtil;
import com.ixneren.microbookroom.utils.UIUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 侧滑菜单容器
 *
 */
public class MenuHolder extends BaseHolder implements OnClickListener {

	private TextView mUserNameTv, mMyBookShelfTv, mOnlineBookstoreTv, mPersonalCenterTv,mVersion;

	private Activity mContext;
	private SlidingMenu mSlidingMenu;
	/**
	 * Touch-down position. Only x is compared on later moves; y is stored but not read here.
	 */
	private float x;
	private float y;

	public MenuHolder(Activity context, SlidingMenu slidingMenu) {
		this.mContext = context;
		this.mSlidingMenu = slidingMenu;
		// Shows the string stored under this key, or "-1" when nothing is stored.
		String userName = new SharedPreferenceUtil(mContext).getData(
				"njminlib", "-1");
		// Relies on initView having already bound mUserNameTv; if the base class has not inflated
		// the view yet, this throws NullPointerException.
		mUserNameTv.setText(userName);
	}

	@Override
	protected View initView() {
		View view = UIUtils.inflate(R.layout.menu_list);
		
		// 向左滑动超过35像素时收起菜单
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// The move is compared with the down position, not with the previous move. For
					// example, down at x=200 and a move to x=160 gives 40 > 35, so the open menu
					// closes with animation. A rightward move gives a negative difference and does
					// nothing.
					if(x - event.getX() > 35 && mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
							mSlidingMenu.toggle(true);
					}
					break;
				}
				// Returning true for the down event makes the following move events come to this
				// listener.
				return true;
			}
		});
		mMyBookShelfTv = (TextView) view.findViewById(R.id.tv_my_book_loacal);
		mOnlineBookstoreTv = (TextView) view
				.findViewById(R.id.tv_my_book_yun);
		mPersonalCenterTv = (TextView) view
				.findViewById(R.id.tv_user_individual_center);
		mVersion = (TextView) view.findViewById(R.id.tv_version);
		
		mUserNameTv = (TextView) view.findViewById(R.id.tv_username);
		
		mVersion.setText("V  " + PackageUtils.getVersionName());
		
		setListeners();
		return view;
	}

	private void setListeners() {
		//为控件设置监听
		mMyBookShelfTv.setOnClickListener(this);
		mOnlineBookstoreTv.setOnClickListener(this);
		mPersonalCenterTv.setOnClickListener(this);
		
	}

	@Override
	public void refreshView() {

	}

	public void refreshMenu(int i) {
		//i 用来判断在哪个fragment显示菜单
		//判断显示哪个fragment，并将该TextView显示红色
		this.highlightMenu(i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_my_book_loacal:
			openMenuItem(ConstantUtil.LOCALVIEW_BOOK);
			break;
		case R.id.tv_my_book_yun:
			openMenuItem(ConstantUtil.WEBVIEW_ONLINEBOOKSTORE);
			break;
		case R.id.tv_user_individual_center:
			openMenuItem(ConstantUtil.WEBVIEW_PERSONALCENTER);
			break;
		}
		// Runs after every click, so the menu is toggled even when the clicked id matched no case.
		if (null != mSlidingMenu) {
			mSlidingMenu.toggle();
		}
	}

	private void openMenuItem(int funMark) {
		Intent it = null;
		// Only the two web-based screens get the mark as the "webView" extra; the bookshelf intent
		// carries none.
		switch (funMark) {
		case ConstantUtil.LOCALVIEW_BOOK:
			it = new Intent(UIUtils.getContext(), HomeActivity.class);
			break;
		case ConstantUtil.WEBVIEW_ONLINEBOOKSTORE:
			it = new Intent(UIUtils.getContext(), YunActivity.class);
			it.putExtra("webView", funMark);
			break;
		case ConstantUtil.WEBVIEW_PERSONALCENTER:
			it = new Intent(UIUtils.getContext(), PersonalActivity.class);
			it.putExtra("webView", funMark);
			break;
		}
		// An unknown mark leaves the intent null, so no activity is started.
		if (null != it) {
			UIUtils.startActivity(it);
		}
	}

	private void highlightMenu(int i) {
		// 选中的listItem标记为红色，颜色为 #c74949
		int redColor = Color.parseColor("#c74949");
		// Resetting all three items first leaves at most one highlighted. An unmatched i leaves
		// every item in the white, normal style.
		this.clearMenuFocus();
		switch (i) {
		case ConstantUtil.LOCALVIEW_BOOK:
		
			mMyBookShelfTv.setCompoundDrawablesWithIntrinsicBounds(
					UIUtils.getResources().getDrawable(R.drawable.icon_book_local_focus), null, null,
					null);
			mMyBookShelfTv.setTextColor(redColor);
			break;
		case ConstantUtil.WEBVIEW_ONLINEBOOKSTORE:
		
			mOnlineBookstoreTv.setCompoundDrawablesWithIntrinsicBounds(
					UIUtils.getResources().getDrawable(R.drawable.icon_book_yun_focus), null, null,
					null);
			mOnlineBookstoreTv.setTextColor(redColor);
			break;
		case ConstantUtil.WEBVIEW_PERSONALCENTER:
			
			mPersonalCenterTv.setCompoundDrawablesWithIntrinsicBounds(
					UIUtils.getResources().getDrawable(R.drawable.icon_user_focus), null, null,
					null);
			mPersonalCenterTv.setTextColor(redColor);
			break;
		}
	}

	/**
	 * 未选中菜单样式
	 */
	public void clearMenuFocus() {
		// Runs before every highlight, so it must restore both the icon and the text color of each
		// item.
		int whiteColor = Color.parseColor("#ffffff");

		mMyBookShelfTv.setCompoundDrawablesWithIntrinsicBounds(
				UIUtils.getResources().getDrawable(R.drawable.icon_book_local_nor), null, null,
				null);

		mMyBookShelfTv.setTextColor(whiteColor);
		mOnlineBookstoreTv.setCompoundDrawablesWithIntrinsicBounds(
				UIUtils.getResources().getDrawable(R.drawable.icon_book_yun_nor), null, null,
				null);
		mOnlineBookstoreTv.setTextColor(whiteColor);
		mPersonalCenterTv
				.setCompoundDrawablesWithIntrinsicBounds(
						UIUtils.getResources().getDrawable(R.drawable.icon_user_nor),
						null, null, null);
		mPersonalCenterTv.setTextColor(whiteColor);
	}
}

// Stand-in for the SlidingMenu library's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app),
// which no registry serves: a support-v4 FragmentActivity whose window holds a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The screen's content goes above, the view given to setBehindContentView behind; the sliding
 * menu becomes the window's content with the first setContentView (or after onCreate).
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Attaches even with no behind or above view; the library's onPostCreate throws
		// IllegalStateException unless both setContentView and setBehindContentView were called.
		attach();
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		mSlidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
		attach();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		setContentView(view);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		if (v == null && mSlidingMenu != null) {
			v = (T) mSlidingMenu.findViewById(id);
		}
		return v;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	private void attach() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(mSlidingMenu);
		}
	}
}

/*
 * Builds a row in the constructor via initView and tags its root view with the holder, so adapters
 * can recover the holder from a recycled view.
 */
package com.ixneren.microbookroom.holder;

import android.view.View;

/**
 * 视图容器基类：构造时即填充并绑定视图，子类在refreshView中刷新显示。
 */
public abstract class BaseHolder {

	private View mRootView;

	public BaseHolder() {
		mRootView = initView();
		mRootView.setTag(this);
	}

	protected abstract View initView();

	public abstract void refreshView();

	public View getRootView() {
		return mRootView;
	}
}

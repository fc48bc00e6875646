/*
 * Blank means pointToPosition finds no item under the point where the finger lifts. A disabled
 * grid, or one without a listener, behaves as a plain GridView.
 */
package com.ixneren.microbookroom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 书架网格：手指在没有书的空白处抬起时通知监听者（书架用它退出删除模式）。
 */
public class MyGridView extends GridView {

	/**
	 * 点击到空白位置的监听
	 */
	public interface OnTouchBlankPositionListener {
		void onTouchBlankPosition();
	}

	/**
	 * Null until set; only one listener is kept, and a later call replaces it.
	 */
	private OnTouchBlankPositionListener mTouchBlankPosListener;

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
		mTouchBlankPosListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchBlankPosListener != null && isEnabled()
				&& event.getActionMasked() == MotionEvent.ACTION_UP
				&& pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
			// GridView still receives the ACTION_UP so its own touch handling ends normally; the
			// event is then reported as consumed, whatever super returned.
			super.onTouchEvent(event);
			mTouchBlankPosListener.onTouchBlankPosition();
			return true;
		}
		return super.onTouchEvent(event);
	}
}

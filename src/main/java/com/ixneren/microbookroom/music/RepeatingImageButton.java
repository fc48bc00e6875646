/*
 * An ImageButton that, once held past the system long-press timeout, calls performClick every 500
 * ms until the touch ends or is cancelled.
 */
package com.ixneren.microbookroom.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * 按住不放时重复触发点击的图片按钮：按下超过长按时间后，每隔一段时间再执行一次点击，松开即停止。
 */
public class RepeatingImageButton extends ImageButton {

	private static final long REPEAT_INTERVAL = 500;

	private final Runnable mRepeater = new Runnable() {
		@Override
		public void run() {
			performClick();
			// Reposts itself, so repeats go on until removeCallbacks on release.
			postDelayed(this, REPEAT_INTERVAL);
		}
	};

	public RepeatingImageButton(Context context) {
		this(context, null);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				postDelayed(mRepeater, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mRepeater);
				break;
		}
		// Normal handling still runs, so a short tap clicks once on release as usual.
		return super.onTouchEvent(event);
	}
}

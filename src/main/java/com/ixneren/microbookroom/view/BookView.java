/*
 * openBook drives a single ViewPropertyAnimator on this view. setLocation should be called first,
 * since otherwise the start offset is measured from (0, 0). reset puts every transform back on end
 * or cancel, so the cover looks normal again on the shelf.
 */
package com.ixneren.microbookroom.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 书架上的书籍封面。openBook() 播放打开书的动画：封面以左边为轴翻开，
 * 同时从 setLocation 记下的窗口位置放大到铺满窗口；动画结束后封面复原。
 */
public class BookView extends ImageView {

	/** 打开动画时长，书架在其后打开阅读界面 */
	public static final int OPEN_DURATION = 800;

	private final int[] mLocation = new int[2];

	public BookView(Context context) {
		super(context);
	}

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 记下封面在窗口中的位置（getLocationInWindow 的结果），打开动画由此出发。
	 */
	public void setLocation(int[] location) {
		mLocation[0] = location[0];
		mLocation[1] = location[1];
	}

	public int[] getLocation() {
		// Returns a copy, so callers cannot change the stored position.
		return new int[] { mLocation[0], mLocation[1] };
	}

	/**
	 * 打开书籍的动画
	 */
	public void openBook() {
		View root = getRootView();
		float scaleX = 1f;
		float scaleY = 1f;
		// The scales make the cover exactly fill the root view: for example, a 200x300 cover in a
		// 1080x1920 root grows by 5.4 and 6.4. A view not yet measured keeps a scale of 1.
		if (getWidth() > 0 && getHeight() > 0 && root != null) {
			scaleX = (float) root.getWidth() / getWidth();
			scaleY = (float) root.getHeight() / getHeight();
		}
		int[] now = new int[2];
		getLocationInWindow(now);
		// A top-left pivot makes the scale grow right and down from that corner, and makes the
		// turn happen about the left edge; ending at translation -now puts that corner at the
		// window origin.
		setPivotX(0);
		setPivotY(0);
		setTranslationX(mLocation[0] - now[0]);
		setTranslationY(mLocation[1] - now[1]);
		bringToFront();
		animate().setDuration(OPEN_DURATION)
				.translationX(-now[0])
				.translationY(-now[1])
				.scaleX(scaleX)
				.scaleY(scaleY)
				.rotationY(-90)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						animate().setListener(null);
						reset();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						reset();
					}
				}).start();
	}

	private void reset() {
		setTranslationX(0);
		setTranslationY(0);
		setScaleX(1f);
		setScaleY(1f);
		setRotationY(0);
	}
}

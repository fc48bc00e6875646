// Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which no
// registry serves: a side menu behind the content that opens and closes.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Holds the menu (behind) and the screen content (above). Opening shows the menu and moves the
 * content aside, leaving the behind offset of the content in sight; closing hides the menu again.
 * The canvas transformers are applied to each part while drawing, with 1 for open and 0 for closed.
 * With TOUCHMODE_FULLSCREEN a rightward drag over the content opens the menu.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/**
	 * Transforms the canvas of the menu or the content while drawing.
	 */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final ImageView mBackground;
	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private CanvasTransformer mBehindTransformer;
	private CanvasTransformer mAboveTransformer;
	private int mMode = LEFT;
	private int mBehindOffset;
	private float mBehindScrollScale = 0.33f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mFadeEnabled = true;
	private float mFadeDegree = 0.33f;
	private boolean mMenuShowing;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBackground = new ImageView(context);
		mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return mBehind.getChildCount() > 0 ? mBehind.getChildAt(0) : null;
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
		}
		mMode = mode;
		layoutMenu();
	}

	public int getMode() {
		return mMode;
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		layoutMenu();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset((int) getContext().getResources().getDimension(resId));
	}

	public int getBehindOffset() {
		return mBehindOffset;
	}

	public void setBehindScrollScale(float scale) {
		if (scale < 0 || scale > 1) {
			throw new IllegalStateException("ScrollScale must be between 0 and 1");
		}
		// The scale is stored but nothing in this stub moves the menu by it, unlike the library,
		// which scrolls the menu at that fraction of the content's scroll.
		mBehindScrollScale = scale;
	}

	public float getBehindScrollScale() {
		return mBehindScrollScale;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return mTouchModeAbove;
	}

	public void setFadeEnabled(boolean enabled) {
		// The fade settings are kept but this stub draws no fade over the menu, unlike the
		// library, which darkens the menu by the degree while it slides.
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		if (degree < 0 || degree > 1) {
			throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
		}
		mFadeDegree = degree;
	}

	/** The picture shown behind both parts, over the view's own background colour. */
	public void setBackgroundImage(int resId) {
		mBackground.setImageResource(resId);
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mBehindTransformer = transformer;
	}

	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		mAboveTransformer = transformer;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		// The animate flag is ignored: the menu appears at once, whereas the library slides it
		// open when animate is true.
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		layoutMenu();
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		mBehind.setVisibility(View.GONE);
		layoutMenu();
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutMenu();
	}

	/** Menu width is the view's width less the behind offset; the content moves by that width. */
	private void layoutMenu() {
		int width = getWidth();
		int menuWidth = Math.max(0, width - mBehindOffset);
		ViewGroup.LayoutParams lp = mBehind.getLayoutParams();
		if (width > 0 && lp != null && lp.width != menuWidth) {
			LayoutParams flp = new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT,
					mMode == LEFT ? android.view.Gravity.LEFT : android.view.Gravity.RIGHT);
			mBehind.setLayoutParams(flp);
		}
		float shift = mMenuShowing ? menuWidth : 0;
		mAbove.setTranslationX(mMode == LEFT ? shift : -shift);
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		CanvasTransformer transformer = child == mBehind ? mBehindTransformer
				: child == mAbove ? mAboveTransformer : null;
		if (transformer == null) {
			return super.drawChild(canvas, child, drawingTime);
		}
		int save = canvas.save();
		// Only 0 or 1 is passed because this stub has no slide in between, unlike the library,
		// which passes the fraction open while the menu moves.
		transformer.transformCanvas(canvas, mMenuShowing ? 1f : 0f);
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			if (mMenuShowing && isOverContent(ev.getX())) {
				// a touch on the content left in sight closes the menu
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mMenuShowing && mTouchModeAbove != TOUCHMODE_NONE && isOpeningDrag(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mMenuShowing && mTouchModeAbove != TOUCHMODE_NONE && isOpeningDrag(ev)) {
				showMenu();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mMenuShowing && isOverContent(ev.getX()) && Math.abs(ev.getX() - mDownX) < mTouchSlop) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isOpeningDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (mMode == RIGHT) {
			dx = -dx;
		}
		if (mTouchModeAbove == TOUCHMODE_MARGIN) {
			float edge = mMode == LEFT ? mDownX : getWidth() - mDownX;
			if (edge > mTouchSlop * 3) {
				return false;
			}
		}
		return dx > mTouchSlop && dx > Math.abs(dy);
	}

	private boolean isOverContent(float x) {
		int menuWidth = Math.max(0, getWidth() - mBehindOffset);
		return mMode == LEFT ? x >= menuWidth : x <= getWidth() - menuWidth;
	}
}

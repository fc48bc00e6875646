/*
 * Reads its look from layout attributes once in the constructor. The fallbacks are grey and green
 * colours, sizes of 15 and 5 pixels, and a max of 100. Each onDraw then draws the ring, the
 * percentage text and the arc, in that order, with one shared Paint. setProgress clamps the value
 * and asks for a redraw from any thread.
 */
package com.ixneren.microbookroom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.microbookroom.R;

/**
 * 圆形进度条：灰色圆环上按进度画出彩色圆弧，可在中间显示百分比。
 * 属性见 R.styleable.RoundProgressBar；style 为 STROKE(0) 画圆弧，FILL(1) 画扇形。
 */
public class RoundProgressBar extends View {

	public static final int STROKE = 0;
	public static final int FILL = 1;

	/**
	 * Reconfigured before every layer, so each block below must set the style, width and colour it
	 * needs; the text block zeroes the stroke width, and the arc block sets it back.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mRoundColor;
	private int mRoundProgressColor;
	private int mTextColor;
	private float mTextSize;
	private float mRoundWidth;
	private int mMax;
	private int mProgress;
	private boolean mTextIsDisplayable;
	private int mStyle;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		mRoundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mTextIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the width is used, so the view is drawn as if square. The ring is inset by half its
		// stroke so it stays inside the view: for example, width 100 and roundWidth 10 give a
		// centre of 50 and a radius of 45.
		float centre = getWidth() / 2f;
		float radius = centre - mRoundWidth / 2;

		// 外层圆环
		mPaint.setColor(mRoundColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		canvas.drawCircle(centre, centre, radius, mPaint);

		// 百分比文字
		int percent = (int) (mProgress * 100f / mMax);
		if (mTextIsDisplayable && percent != 0 && mStyle == STROKE) {
			mPaint.setStrokeWidth(0);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			String text = percent + "%";
			float textWidth = mPaint.measureText(text);
			canvas.drawText(text, centre - textWidth / 2, centre + mTextSize / 2, mPaint);
		}

		// 进度圆弧
		mPaint.setStrokeWidth(mRoundWidth);
		mPaint.setColor(mRoundProgressColor);
		mOval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		// The arc starts at -90 degrees, the top, and runs clockwise: for example, 25 of 100
		// sweeps 90 degrees to the right-hand side.
		float sweep = 360f * mProgress / mMax;
		if (mStyle == STROKE) {
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(mOval, -90, sweep, false, mPaint);
		} else if (mProgress != 0) {
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawArc(mOval, -90, sweep, true, mPaint);
		}
	}

	public synchronized int getMax() {
		return mMax;
	}

	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		mMax = max;
	}

	public synchronized int getProgress() {
		return mProgress;
	}

	/**
	 * 设置进度，超出 [0, max] 的值取边界；可在非UI线程调用。
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > mMax) {
			progress = mMax;
		}
		mProgress = progress;
		postInvalidate();
	}
}

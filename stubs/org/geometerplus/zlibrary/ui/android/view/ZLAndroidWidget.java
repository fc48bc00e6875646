/*
 * Stand-in for the e-book engine's Android view widget and renderer (replacing ZLAndroidWidget and
 * the engine's text painting): draws the text view's page, paragraph by paragraph, in the colours
 * and line spacing of the view options. A tap on the left third turns back a page, on the right
 * third forward, and in the middle runs the menu action.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.geometerplus.fbreader.fbreader.ActionCode;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.view.ZLTextView;

public class ZLAndroidWidget extends View implements ZLViewWidget, ZLTextView.Measurer {
	private FBReaderApp myReader;
	private final TextPaint myPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private final SparseIntArray myHeights = new SparseIntArray();
	private final int myMargin;

	public ZLAndroidWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		myMargin = (int) (12 * context.getResources().getDisplayMetrics().density);
		setFocusable(true);
	}

	public void setReader(FBReaderApp reader) {
		myReader = reader;
		reader.getTextView().setMeasurer(this);
	}

	@Override
	public void repaint() {
		invalidate();
	}

	private int textWidth() {
		return Math.max(getWidth() - 2 * myMargin, 1);
	}

	private StaticLayout layout(String text) {
		float spacing = myReader.ViewOptions.getTextStyleCollection().getBaseStyle().getLineSpacePercent() / 100f;
		myPaint.setTextSize(myReader.ViewOptions.getTextStyleCollection().getBaseStyle().FontSizeOption.getValue()
				* getResources().getDisplayMetrics().scaledDensity);
		return new StaticLayout(text, myPaint, textWidth(), Layout.Alignment.ALIGN_NORMAL, spacing, 0, false);
	}

	@Override
	public int getPageHeight() {
		return getHeight() - 2 * myMargin;
	}

	@Override
	public int getParagraphHeight(int index) {
		int h = myHeights.get(index, -1);
		if (h < 0) {
			h = layout(myReader.getTextView().getParagraphs().get(index)).getHeight() + myMargin / 2;
			myHeights.put(index, h);
		}
		return h;
	}

	@Override
	public void clearCaches() {
		myHeights.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		myHeights.clear();
		if (myReader != null) {
			myReader.onViewChanged();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (myReader == null) {
			return;
		}
		int[] colors = myReader.ViewOptions.getColors();
		canvas.drawColor(colors[0]);
		myPaint.setColor(colors[1]);
		ZLTextView view = myReader.getTextView();
		List<String> paragraphs = view.getParagraphs();
		int start = view.getStartCursor().getParagraphCursor().Index;
		int end = view.getEndIndex();
		int y = myMargin;
		for (int i = start; i < end && i < paragraphs.size(); i++) {
			canvas.save();
			canvas.translate(myMargin, y);
			layout(paragraphs.get(i)).draw(canvas);
			canvas.restore();
			y += getParagraphHeight(i);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && myReader != null) {
			float x = event.getX();
			if (x < getWidth() / 3f) {
				myReader.runAction(ActionCode.TURN_PAGE_BACK);
			} else if (x > getWidth() * 2 / 3f) {
				myReader.runAction(ActionCode.TURN_PAGE_FORWARD);
			} else {
				myReader.runAction(ActionCode.SHOW_MENU);
			}
			return true;
		}
		return true;
	}
}

/*
 * Draws a horizontal bar from the background and progress layers of one layered drawable.
 * setProgress stores a percentage and asks for a redraw. onDraw paints the full background, then
 * clips the canvas so that the progress layer covers only the filled share of the width.
 */
package com.wellato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.wellato.steel.R;

public class Progress extends View {
	Paint _barPaint;
	int _minWidth, _minHeight;
	int _progress;
	
	LayerDrawable _barDraw;
	Drawable _backgroundDraw, _progressDraw;
	
	static final String TAG = "Progress";
	final int MSG = 123;
	final int MIN_WIDTH = 8; // in px
	
	Context _ctx;
	
	public Progress(Context context) {
		super(context);
		
		_ctx = context;
		
		init();
	}
	
	public Progress(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
		
		init();
	}
	
	public Progress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_ctx = context;
		
		init();
	}
	
	public void setProgress(int progress)
	{
		_progress = progress;
		// postInvalidate may be called from threads other than the UI thread.
		postInvalidate();
	}
	
	public int getProgress()
	{
		return _progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = getWidth();
		int h = getHeight();
		
		// At progress 40 on a view 200 pixels wide, right is 40 * 200 / 100 = 80.
		int right = _progress * w / 100;
		
		_backgroundDraw.setBounds(0, 0, w, h);
		_backgroundDraw.draw(canvas);
		
		canvas.clipRect(0, 0, right, h);
		
		_progressDraw.setBounds(0, 0, w, h);
		_progressDraw.draw(canvas);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int bgw = 0, bgh = 0;
		
		Drawable bg = getBackground();
		if(bg != null)
		{
			bgw = bg.getIntrinsicWidth();
			bgh = bg.getIntrinsicHeight();
		}

		// getIntrinsicWidth and getIntrinsicHeight return -1 when there is no intrinsic size, and
		// the 8-pixel floor covers that case too.
		bgw = Math.max(_minWidth, bgw);
		bgh = Math.max(_minHeight, bgh);
		
		bgh = Math.max(bgh, getSuggestedMinimumHeight());
		
		int w = resolveSize(bgw, widthMeasureSpec);
		int h = resolveSize(bgh, heightMeasureSpec);
		
		setMeasuredDimension(w, h);
	}
	
	private void init()
	{
		_progress = 0;
		
		_minWidth = MIN_WIDTH;
		_minHeight = MIN_WIDTH;

		_barDraw = (LayerDrawable) _ctx.getResources().getDrawable(R.drawable.progress_horizontal);
		_backgroundDraw = _barDraw.findDrawableByLayerId(android.R.id.background);
		_progressDraw = _barDraw.findDrawableByLayerId(android.R.id.progress);

		// 10000 is the top of the Drawable level range, so the partial fill comes only from the
		// clip in onDraw.
		_progressDraw.setLevel(10000);
	}
}

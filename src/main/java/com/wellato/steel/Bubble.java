package com.wellato.steel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * This is the bubble on the bottom right or left corner that
 * indicates the loading progress.
 */
public class Bubble extends View {

	/**
	 * Used as the smallest measured width and height, so the view is never smaller than 8 by 8
	 * pixels.
	 */
	final int MIN_WIDTH = 8;

	/**
	 * Set only by setLeftHanded; nothing here clears it again.
	 */
	boolean _left;
	int _minWidth, _minHeight, _progress;
	Paint _barPaint;
	Drawable _backDraw, _proDraw;
	
	public Bubble(Context context) {
		super(context);
		init();
	}

	public Bubble(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Bubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Switch to left sided display. Flips the direction of the
	 * percentage indicator and uses the left handed drawables.
	 */
	public void setLeftHanded() {
		_left = true;
		_backDraw = getContext().getResources().getDrawable(R.drawable.handle_bl);
		_proDraw = getContext().getResources().getDrawable(R.drawable.bubble_progress_left);
	}
	
	/**
	 * Allows the Drawables used by this view to be substituted
	 * with arbitrary drawables.
	 * @param backgroundDrawable the background drawable
	 * @param progressDrawable the Drawable used for filling the handle
	 */
	public void setDrawables(Drawable backgroundDrawable, Drawable progressDrawable) {
		_backDraw = backgroundDrawable;
		_proDraw = progressDrawable;
	}
	
	/**
	 * Sets the percentage of progress to fill the bubble 
	 * @param progress the percentage (0-100) the bubble
	 * should be filled
	 */
	public void setProgress(int progress) {
		_progress = progress;
		postInvalidate();
	}
	
	public int getProgress() {
		return _progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		_backDraw.setBounds(0, 0, w, h);
		_backDraw.draw(canvas);
		// Draw the progress from lower right/left  corner
		// starting from top
		double angle = (Math.PI * _progress) / 200.;
		// The radius is twice the view size so the swept point stays outside the view and the
		// triangle covers its whole corner.
		float xb = (float) w * 2;
		float yb = (float) h * 2;
		// Right-handed example: at progress 0, x = w - 2w = -w and y = h; at 100, x = w and y =
		// -h.
		if (!_left) xb = -xb;
		float x = _left ? 0 : w;
		x += xb * (float) Math.cos(angle); 
		float y = h - yb * (float) Math.sin(angle);
		// Clip the progress draw with a triangle from the bottom
		// edge to a point swept along a quarter circle
		Path p = new Path();
		p.moveTo(w, h);
		p.lineTo(0, h);
		p.lineTo(x, y);
		p.lineTo(w, h);		
		// The progress fill is left out only in a layout editor's preview.
		if (!isInEditMode()) {
			canvas.clipPath(p);
			_proDraw.setBounds(0, 0, w, h);
			_proDraw.draw(canvas);
		}
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int dw = 0;
    	int dh = 0;
    	if (_backDraw != null) {
    		dw = _backDraw.getIntrinsicWidth();
    		dh = _backDraw.getIntrinsicHeight();
    	}
    	// Drawable.getIntrinsicWidth returns -1 when there is no intrinsic size, and the minimum
    	// then takes over.
    	dw = Math.max(_minWidth, dw);
    	dh = Math.max(_minHeight, dh);
		setMeasuredDimension(
				resolveSize(dw, widthMeasureSpec), 
				resolveSize(dh, heightMeasureSpec));
	}

	private void init() {
		_left = false;
		_progress = 0;
		_minWidth = MIN_WIDTH;
		_minHeight = MIN_WIDTH;
		_barPaint = new Paint();
		_barPaint.setARGB(128, 200, 200, 210);
		_barPaint.setAntiAlias(true);
		_barPaint.setStyle(Paint.Style.FILL);	
		_backDraw = getContext().getResources().getDrawable(R.drawable.handle_br);
		_proDraw = getContext().getResources().getDrawable(R.drawable.bubble_progress);
	}

}

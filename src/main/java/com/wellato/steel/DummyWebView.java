/*
 * Draws one window's captured picture and title in a fixed-size view. onMeasure always reports the
 * thumbnail size plus a title strip. onDraw reads the window's thumbnail and title again on every
 * draw, so clearing or refilling them shows on the next redraw.
 */
package com.wellato.steel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

/**
 * Stands in the window selector for a window's web view: draws the thumbnail and title that
 * WindowList.populateSelectorData captured.
 */
public class DummyWebView extends View {

	static final String TAG = "dummyweb";
	static final int TITLE_HEIGHT = 16;

	WindowList.WebWindow _window;
	Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DummyWebView(Context context, WindowList.WebWindow window) {
		super(context);
		_window = window;
		_paint.setTextSize(12);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Both specs are ignored: 120 by 90 plus 16 gives a 120 by 106 view, whatever the parent
		// offers.
		setMeasuredDimension(WindowList.THUMB_WIDTH, WindowList.THUMB_HEIGHT + TITLE_HEIGHT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap thumb = _window.getThumbnail();
		if (thumb != null) {
			canvas.drawBitmap(thumb, 0, 0, null);
		}
		String title = _window.getTitle();
		if (title != null) {
			_paint.setColor(Color.BLACK);
			// The black strip covers everything below the thumbnail, which is the 16-pixel title
			// band.
			canvas.drawRect(0, WindowList.THUMB_HEIGHT, getWidth(), getHeight(), _paint);
			_paint.setColor(Color.WHITE);
			// The baseline sits 4 pixels above the bottom, inside the band, and the text starts 2
			// pixels in from the left.
			canvas.drawText(title, 2, getHeight() - 4, _paint);
		}
	}

	public void printView() {
		Log.i(TAG, "window: " + _window.getTitle() + " thumbnail: " + _window.getThumbnail());
	}
}

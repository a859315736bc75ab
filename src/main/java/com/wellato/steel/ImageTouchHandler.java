package com.wellato.steel;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageTouchHandler implements View.OnTouchListener {
	
	int pressed;
	Drawable image;
	
	public ImageTouchHandler(int rpressed) {
		pressed = rpressed;
	}

	/**
	 * Shows the pressed image on down and restores the saved drawable on up or cancel. Returning
	 * false lets the click listener still fire.
	 */
	public boolean onTouch(View v, MotionEvent evt) {
		ImageView view = (ImageView) v;
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			image =	view.getDrawable();
			view.setImageResource(pressed);
		}
		else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
			view.setImageDrawable(image);
		}
		return false;
	}
}

/*
 * A TextView that acts as a toggle, showing its checked state only through text colour: yellow
 * when checked, light grey otherwise. It overrides isSelected and setSelected to read and write
 * that state, which is how HorizontalListView tracks it. Each change is animated by squashing the
 * text vertically, recolouring, then growing it back.
 */
package com.wellato.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class Checkbox extends TextView {

	final static String TAG = "Checkbox";
	
	final static int MIN_HEIGHT = 42;
	final static long ANIMATION_DELAY = 100;	// ms
	
	/**
	 * Refers to this view from inside the anonymous listener and runnable classes.
	 */
	Checkbox _myself;
	
	boolean _checked = false;
	int _checkedFG = Color.argb(255, 0xff, 0xe1, 0);	// yellow
	int _uncheckedFG = Color.argb(255, 192, 192, 192);	// light grey
	int _checkedBG = Color.argb(255, 0, 0, 1);			// black
	int _uncheckedBG = Color.argb(255, 0, 0, 1);		// black
	
	View.OnClickListener _listener;
	
	private View.OnClickListener _clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			// Shrinks height from 1 to 0.1 about the vertical centre over 100 ms; the delayed
			// runnable then recolours and grows it from 0 back to full height.
			Animation shink = new ScaleAnimation(1, 1, 1, 0.1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
			Animation grow = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
			shink.setDuration(ANIMATION_DELAY);
			grow.setDuration(ANIMATION_DELAY);
			
			_myself.startAnimation(shink);
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					_myself.setVisibility(View.INVISIBLE);
					update();
					_myself.setVisibility(View.VISIBLE);
					_myself.startAnimation(grow);
					_myself._listener.onClick(_myself);
				}
			}, ANIMATION_DELAY);
			
			// Flipped right away, before the delayed runnable runs, so its update() shows the new
			// state and the listener sees it too.
			_checked = !_checked;
		}
	};

	public Checkbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Checkbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Checkbox(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		_myself = this;
		setGravity(Gravity.CENTER_VERTICAL);
		setMinHeight(MIN_HEIGHT);
		update();
	}
	
	private void animateSelection() {
		Animation shink = new ScaleAnimation(1, 1, 1, 0.1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
		Animation grow = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
		shink.setDuration(ANIMATION_DELAY);
		grow.setDuration(ANIMATION_DELAY);
		
		_myself.startAnimation(shink);
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				_myself.setVisibility(View.INVISIBLE);
				update();
				_myself.setVisibility(View.VISIBLE);
				_myself.startAnimation(grow);
			}
		}, ANIMATION_DELAY);
	}
	
	private void update() {
		if (_checked) {
			setTextColor(_checkedFG);
		} else {
			setTextColor(_uncheckedFG);
		}
	}

	@Override
	public boolean isSelected() {
		return _checked;
	}
	
	@Override
	public void setSelected(boolean sel) {
		_checked = sel;
		// Recolours at once, so the delayed update() in the animation finds the colour already
		// set.
		update();
		animateSelection();
	}
}

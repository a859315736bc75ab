/*
 * Lays out children as a normal vertical LinearLayout first. It then measures and places each
 * child with the id subwindow_container a second time, so that it exactly covers the child before
 * it. pageUnder picks those children. Both passes run after the superclass, so the page's final
 * size and position are already known.
 */
package com.wellato.steel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The web host of the main layout: a vertical LinearLayout (the find bar above the page) in which
 * a sub window's container lies over the page before it, at the page's size.
 */
public class WebHost extends LinearLayout {

	public WebHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** the page that the child at i lies over, or null when it is no sub window */
	private View pageUnder(int i) {
		// Index 0 never counts, because there is no earlier child for it to cover.
		return i > 0 && getChildAt(i).getId() == R.id.subwindow_container ? getChildAt(i - 1) : null;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View page = pageUnder(i);
			if (page != null) {
				// EXACTLY specs force the container to the page's measured size, replacing the
				// size the LinearLayout gave it.
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(page.getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(page.getMeasuredHeight(), MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++) {
			View page = pageUnder(i);
			if (page != null) {
				// This reuses the page's final bounds, so the container sits on top of the page
				// rather than below it in the column.
				getChildAt(i).layout(page.getLeft(), page.getTop(), page.getRight(), page.getBottom());
			}
		}
	}
}

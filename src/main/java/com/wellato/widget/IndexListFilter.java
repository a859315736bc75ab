/*
 * Receives the items selected in an IndexListView's index row, or null.
 */
package com.wellato.widget;

public interface IndexListFilter {
	public void filter(Object[] indexes);
}

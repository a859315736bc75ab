package com.wellato.steel;

import android.app.Dialog;

/** Menu shown in a SteelDialog */
public class Menu extends com.wellato.widget.Menu {
	public Menu(Steel ctx) {
		super(ctx);
	}

	/**
	 * Supplies a SteelDialog in the CENTER position in place of a plain Dialog.
	 */
	@Override
	protected Dialog makeDialog() {
		SteelDialog sd = new SteelDialog(_ctx);
		sd.setPosition(SteelDialog.CENTER);
		return sd;
	}
}

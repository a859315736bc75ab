/*
 * Shows a page's JavaScript alert, confirm or prompt in a SteelDialog built from the jsalert
 * layout, and hands the user's answer back through the JsResult it was given. The first
 * constructor hides the text field and answers with confirm or cancel only. The second fills the
 * field with the default value and confirms with the text it holds. Both constructors show the
 * dialog themselves, so building the object is all a caller does.
 */
package com.wellato.steel;

import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class JSDialog {
	
	Steel _main;

	public JSDialog(Steel main, String title, String message, final JsResult result) {
		
		_main = main;
		
		View view = _main.getLayoutInflater().inflate(R.layout.jsalert, null);
		
		TextView tv = (TextView)view.findViewById(R.id.js_title);
		TextView msg = (TextView)view.findViewById(R.id.js_message);
		Button confirm = (Button)view.findViewById(R.id.js_confirm);
		Button cancel = (Button)view.findViewById(R.id.js_cancel);
		
		View input = view.findViewById(R.id.js_input);
		// INVISIBLE, unlike GONE, keeps the field's space, so the dialog has the same size as a
		// prompt.
		input.setVisibility(android.view.View.INVISIBLE);
		
		tv.setText(title);
		msg.setText(message);

		final SteelDialog dia = new SteelDialog(_main);
		dia.setContentView(view);
		
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Each button settles the result before hiding the dialog, since the page stays
				// blocked until the result is settled.
				result.cancel();
				dia.hide();
			}
		});
		
		confirm.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				result.confirm();
				dia.hide();
			}
		});

		dia.show();
	}	
	
	
	public JSDialog(Steel main, String title, String message, String defaultValue, final JsPromptResult result) {
		
		_main = main;
		
		View view = _main.getLayoutInflater().inflate(R.layout.jsalert, null);
		
		TextView tv = (TextView)view.findViewById(R.id.js_title);
		TextView msg = (TextView)view.findViewById(R.id.js_message);
		Button confirm = (Button)view.findViewById(R.id.js_confirm);
		Button cancel = (Button)view.findViewById(R.id.js_cancel);
		
		final EditText input = (EditText)view.findViewById(R.id.js_input);
		input.setText(defaultValue);
		tv.setText(title);
		msg.setText(message);

		final SteelDialog dia = new SteelDialog(_main);
		dia.setContentView(view);
		
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				result.cancel();
				dia.hide();
			}
		});
		
		confirm.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// The text is read when the button is pressed, so the user's edits are returned.
				result.confirm(input.getText().toString());
				dia.hide();
			}
		});

		dia.show();
	}	
}

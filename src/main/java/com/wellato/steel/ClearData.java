/*
 * Shows a confirm screen that, on OK, clears the WebView cache (including disk files), form data
 * and history, then closes. Cancel closes without clearing anything.
 */
package com.wellato.steel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class ClearData extends Activity {

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// The listeners are anonymous classes, so they reach the activity through this final
		// local.
		final ClearData data = this;
		View v = getLayoutInflater().inflate(R.layout.cleardata, null);
		Button cancel = (Button) v.findViewById(R.id.cd_cancel);
		Button ok = (Button) v.findViewById(R.id.cd_ok);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    data.finish();
			}
			
		});
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				data.doClear();
				data.finish();
			}
			
		});
		setContentView(v);
	}
	
	public void doClear() {
		WebView wv = new WebView(this);
		wv.getSettings();
		wv.clearCache(true);
		wv.clearFormData();
		wv.clearHistory();
		wv.destroy();
		// Blocks the calling thread for two seconds before finish() runs. An interrupt is only
		// printed, and the method still returns normally.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
}

package com.velravia.RunTrainer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tells what the pro trainer gives. The pro flag itself comes with the account from the server.
 */
public class MenuProRun extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menuprorun);

		TextView close = (TextView) findViewById(R.id.closeButton);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}

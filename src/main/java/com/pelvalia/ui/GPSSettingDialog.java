/*
 * Modal dialog asking the user to turn on location: OK opens the system location-source settings
 * screen and then dismisses the dialog, and Cancel cancels it. Both buttons are wired in onCreate,
 * after the gps_dialog layout is set.
 */
package com.pelvalia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.pelvalia.R;

public class GPSSettingDialog extends Dialog {
	
	public GPSSettingDialog(Context context) {
		super(context, R.style.AppDialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_dialog);
		Button buttonOK = (Button) findViewById(R.id.gps_button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context context = v.getContext();
				context.startActivity(new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				dismiss();
			}
		});
		Button buttonCancel = (Button) findViewById(R.id.gps_button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		// With cancelable off, the back key cannot close the dialog, so only the two buttons end
		// it.
		setCancelable(false);
	}
}

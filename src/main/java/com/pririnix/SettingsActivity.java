package com.pririnix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/*
 * ---------- Pantalla de configuración
 */
public class SettingsActivity extends AppCompatActivity {

	private Activity mActivity;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		prefs = getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		mActivity = this;

		final TableRow msgTr = findViewById(R.id.keep_msg_days);
		final TableRow vnTr = findViewById(R.id.keep_vn_days);
		final TextView msgTvA = findViewById(R.id.keep_msg_days_a);
		final TextView vnTvA = findViewById(R.id.keep_vn_days_a);

		// Read once for the initial labels. The click handlers re-read the preference, so a dialog
		// opened after a save shows the new value.
		final int prefMsgDays = prefs.getInt("cfg_keep_msg_days", 1);
		final int prefVNDays = prefs.getInt("cfg_keep_vn_days", 1);

		msgTr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int finalPrefMsgDays = prefs.getInt("cfg_keep_msg_days", 1);
				final AppCompatEditText input = new AppCompatEditText(mActivity);
				LinearLayout ll = new LinearLayout(mActivity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				ll.setLayoutParams(lp);
				SharedHelper.setCursorColor(input, Color.parseColor("#075E54"));
				ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor("#075E54"));
				ViewCompat.setBackgroundTintList(input, colorStateList);
				ll.setPadding(50, 0, 50, 0);
				input.setText(String.valueOf(finalPrefMsgDays));
				input.setLayoutParams(lp);
				ll.addView(input);
				new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialogCustom))
						.setTitle(R.string.edit_settings)
						.setMessage(R.string.settings_keep_msg_days)
						.setView(ll)
						.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								int valueMsgDays;
								// The text is checked with tryParseInt first, so non-numeric input
								// shows a toast instead of reaching Integer.parseInt.
								String getInput = input.getText().toString();

								//Comprobar si es numérico
								if (!SharedHelper.tryParseInt(getInput)) {
									Toast.makeText(mActivity, R.string.must_be_numeric, Toast.LENGTH_LONG).show();
									return;
								}

								valueMsgDays = Integer.parseInt(getInput);

								// The accepted range is 1 to 7 days. Values outside it show a
								// toast and leave both the stored preference and the label
								// unchanged.
								if (valueMsgDays >= 1 && valueMsgDays <= 7) {
									int msgIdStr = R.string.day;
									// A value of 1 takes the singular string; 2 to 7 take the
									// plural.
									if (valueMsgDays > 1) {
										msgIdStr = R.string.days;
									}
									String finalStr = getInput + " " + getString(msgIdStr);
									msgTvA.setText(finalStr);

									// apply() saves asynchronously. NotificationService reads this
									// key again on every notification it processes.
									prefs.edit().putInt("cfg_keep_msg_days", valueMsgDays).apply();
								} else {
									Toast.makeText(mActivity, R.string.value_out_of_bounds_17, Toast.LENGTH_LONG).show();
								}
							}
						}).show();
			}
		});
		vnTr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the message dialog, for the voice-note keep period that
				// NotificationService uses when pruning the voice-note folder.
				final int finalPrefVNDays = prefs.getInt("cfg_keep_vn_days", 1);
				final AppCompatEditText input = new AppCompatEditText(mActivity);
				LinearLayout ll = new LinearLayout(mActivity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				ll.setLayoutParams(lp);
				SharedHelper.setCursorColor(input, Color.parseColor("#075E54"));
				ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor("#075E54"));
				ViewCompat.setBackgroundTintList(input, colorStateList);
				ll.setPadding(50, 0, 50, 0);
				input.setText(String.valueOf(finalPrefVNDays));
				input.setLayoutParams(lp);
				ll.addView(input);
				new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialogCustom))
						.setTitle(R.string.edit_settings)
						.setMessage(R.string.settings_keep_vn_days)
						.setView(ll)
						.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								int valueVNDays;
								String getInput = input.getText().toString();

								//Comprobar si es numérico
								if (!SharedHelper.tryParseInt(getInput)) {
									Toast.makeText(mActivity, R.string.must_be_numeric, Toast.LENGTH_LONG).show();
									return;
								}

								valueVNDays = Integer.parseInt(getInput);

								if (valueVNDays >= 1 && valueVNDays <= 7) {
									int vnIdStr = R.string.day;
									if (valueVNDays > 1) {
										vnIdStr = R.string.days;
									}
									String finalStr = getInput + " " + getString(vnIdStr);
									vnTvA.setText(finalStr);
									prefs.edit().putInt("cfg_keep_vn_days", valueVNDays).apply();
								} else {
									Toast.makeText(mActivity, R.string.value_out_of_bounds_17, Toast.LENGTH_LONG).show();
								}
							}
						}).show();
			}
		});

		// Same singular/plural rule as in the dialogs, applied to the stored values when the
		// screen opens.
		int msgIdStr = R.string.day;
		if (prefMsgDays > 1) {
			msgIdStr = R.string.days;
		}
		String msgTmpStr;
		String vnTmpStr;

		int vnIdStr = R.string.day;
		if (prefVNDays > 1) {
			vnIdStr = R.string.days;
		}
		msgTmpStr = prefMsgDays + " " + getString(msgIdStr);
		vnTmpStr = prefVNDays + " " + getString(vnIdStr);
		msgTvA.setText(msgTmpStr);
		vnTvA.setText(vnTmpStr);
	}

	@Override
	public void onBackPressed() {
		// Returns by starting MainActivity and finishing this activity, with a slide animation,
		// rather than relying on the back stack.
		Intent intent = new Intent(mActivity, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		finish();
	}

}

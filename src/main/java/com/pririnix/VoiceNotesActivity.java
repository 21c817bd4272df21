package com.pririnix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import top.oply.opuslib.OpusPlayer;

/*
 * ---------- Reproducir las Notas de Voz
 */
public class VoiceNotesActivity extends AppCompatActivity {

	private Activity mActivity;
	private Context mContext;
	private TextView noNewVN;
	private TableLayout tab;

	//Reproducir notas de voz
	private OpusPlayer opusPlayer;
	private TextView playingTitle;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_notes);

		mActivity = this;
		mContext = getApplicationContext();

		noNewVN = findViewById(R.id.noNewVN);
		tab = findViewById(R.id.tab);
		final ScrollView scroll = findViewById(R.id.scroll);
		final Button clearBtn = findViewById(R.id.clearBtn);
		//Reproducir notas de voz
		opusPlayer = OpusPlayer.getInstance();

		// Rows are added here, before the scroll below is posted, so the scroll sees them.
		initializeVNFiles();

		// Posted so the scroll runs after the rows are laid out; scrolling to the bottom shows the
		// last row added.
		scroll.post(new Runnable() {
			@Override
			public void run() {
				scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialogCustom))
						.setTitle(R.string.clear_all)
						.setMessage(R.string.clear_all_vn_dialog)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Clears the rows and the files together and then shows the
								// empty-list message.
								tab.removeAllViews();
								removeVNFiles();
								noNewVN.setVisibility(View.VISIBLE);
							}
						})
						.setNegativeButton(android.R.string.no, null).show();
			}
		});
	}

	//Cargar los archivos existentes de la lista al inicio
	private void initializeVNFiles() {
		// Only .opus files with "PTT" in the name get a row. The id counts only those rows, so
		// background colours alternate among the rows actually shown.
		File[] files = SharedHelper.getDirList(Constants.VN_FOLDER);
		if (files != null && files.length > 0) {
			int id = 0;
			for (File file : files) {
				if (SharedHelper.getFileExt(file.getName()).equalsIgnoreCase("opus")) {
					//WhatsApp Notas de voz
					if (file.getName().contains("PTT")) {
						addTableRow(id, file, file.getName().replace(".opus", ""), String.valueOf(file.lastModified()));
						id++;
					}
				}
			}
			if (id == 0) {
				noNewVN.setVisibility(View.VISIBLE);
			}
		} else {
			noNewVN.setVisibility(View.VISIBLE);
		}
	}

	private void removeVNFiles() {
		// Deletes every file in the folder, not only the ones listed.
		File[] files = SharedHelper.getDirList(Constants.VN_FOLDER);
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	//Agregar cada nueva fila
	// # de id            Localización fichero     Nombre de fichero      Fecha de modificación en milisegundos
	private void addTableRow(int id, final File file, String title, String date) {
		// date is a millisecond timestamp passed as a string, here the file's lastModified. It is
		// shown as day/month and time in the device locale.
		final SimpleDateFormat df = new SimpleDateFormat("dd/MM, HH:mm", Locale.getDefault());
		String	dateStr = df.format(Long.parseLong(date));

		TableRow tr = new TableRow(mContext);
		TableRow.LayoutParams trParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(trParams);

		LinearLayout pll = new LinearLayout(mContext);
		pll.setOrientation(LinearLayout.VERTICAL);

		pll.setPadding(15, 0, 0, 0);

		//Alternar el color de fondo de las filas
		if (id % 2 == 0) {
			tr.setBackgroundColor(Color.WHITE);
		} else {
			tr.setBackgroundColor(Color.parseColor("#F5F5F5"));
		}

		final TextView tvTitle = new TextView(mContext);
		final TextView tvDate =  new TextView(mContext);

		tvTitle.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
		tvDate.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));

		tvTitle.setTextSize(15);
		tvDate.setTextSize(10);
		tvTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		tvDate.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		tvTitle.setPadding(25, 20, 25, 20);
		tvDate.setPadding(0, 0, 25, 20);
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_black_24dp,0,0,0);
		tvTitle.setCompoundDrawablePadding(20);
		tvTitle.setTextColor(Color.parseColor("#0B0719"));
		tvDate.setTextColor(Color.DKGRAY);

		//Duración de la nota de voz
		Uri uri = Uri.fromFile(file);
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(getApplicationContext(),uri);
		String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			mmr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (durationStr == null) {
			durationStr = "";
		} else {
			// Metadata duration is in milliseconds. Integer division truncates, and anything under
			// one second is shown as 1. Example: 2500 ms gives 2 with R.string.seconds; 400 ms
			// gives 1 with R.string.second.
			int duration = (Integer.parseInt(durationStr) / 1000);
			int msgIdStr;
			if (duration == 0) {
				duration = 1;
			}
			msgIdStr = R.string.seconds;
			if (duration == 1) {
				msgIdStr = R.string.second;
			}
			durationStr = duration + " " + getString(msgIdStr) + " - ";
		}

		//Html.fromHtml con flags sólo está disponible desde Android N
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tvTitle.setText(Html.fromHtml("<b>" + title + "</b>", Html.FROM_HTML_MODE_LEGACY));
			tvDate.setText(Html.fromHtml(durationStr + "<i>" +dateStr+"</i>", Html.FROM_HTML_MODE_LEGACY));
		} else {
			tvTitle.setText(Html.fromHtml("<b>" + title + "</b>"));
			tvDate.setText(Html.fromHtml(durationStr + dateStr));
		}

		pll.addView(tvTitle);
		pll.addView(tvDate);

		tr.addView(pll);

		tr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking any row while audio is playing only stops it; the next click starts
				// playback.
				if (opusPlayer.isWorking()) {
					opusPlayer.stop();
					playingTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_black_24dp,0,0,0);
				} else {
					// Before playback starts, every row's icon is set back to play, so only the
					// newly started row shows the stop icon.
					int tabChildCount = tab.getChildCount();
					for (int i = 0; i < tabChildCount; i++) {
						View curChild = tab.getChildAt(i);
						if (v instanceof TableRow) {
							TableRow currentRow = (TableRow) curChild;
							LinearLayout currentLinearLayout = (LinearLayout) currentRow.getChildAt(0);
							TextView currentText1 = (TextView) currentLinearLayout.getChildAt(0);
							currentText1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_black_24dp,
									0,0,0);
						}
					}
					opusPlayer.play(file.getPath());
					playingTitle = tvTitle;
					// No completion callback is registered here, so the play icon is restored
					// after a delay derived from getDuration.
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_black_24dp,0,0,0);
						}
					}, opusPlayer.getDuration() * 1300L);
					tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_black_24dp,0,0,0);
				}
			}
		});
		tab.addView(tr);
	}

	@Override
	public void onBackPressed() {
		//Parar un audio
		if (opusPlayer.isWorking()) {
			opusPlayer.stop();
		}
		// Playback is stopped before leaving. MainActivity is started explicitly and this activity
		// is finished.
		Intent intent = new Intent(mActivity, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		finish();
	}



	@Override
	protected void onPause() {
		super.onPause();
		//Parar un audio
		if (opusPlayer.isWorking()) {
			// Stops playback when the activity pauses, so audio does not keep playing while this
			// screen is not in front.
			opusPlayer.stop();
		}
	}
}

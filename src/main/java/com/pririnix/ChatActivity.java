package com.pririnix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows every stored message for one chat title, given in the "title" extra, and appends messages
 * that arrive over the local "Msg" broadcast while the screen is open.
 */
public class ChatActivity extends AppCompatActivity {

    private Activity mActivity;
    private Context mContext;
    private TableLayout tab;
    private ScrollView scroll;
    private String intentName;
    private static final int WRITE_REQUEST_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Set the activity and the context, then initialize the elements
        mActivity = this;
        // Rows are built with the application context, while dialogs and permission requests need
        // mActivity.
        mContext = getApplicationContext();
        tab = findViewById(R.id.tab);
        scroll = findViewById(R.id.scroll);

        // Register the onNotice BroadcastReceiver to be able to add incoming messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));

        // Just got other needed elements and adding all the stored messages
        DatabaseHandler db = new DatabaseHandler(this);
        // Callers must pass "title": it filters the stored messages, and onNotice calls
        // equalsIgnoreCase on it for every broadcast.
        intentName = getIntent().getStringExtra("title");
        setTitle("Unnotify - " + intentName);
        for (Message message : db.getAllMessages(intentName))
            addTableRow(message.getId(), message.getBody(), message.getDate());

        // Make sure to keep the ScrollView focused on the elements
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Builds one message bubble. time is epoch millis as a decimal string, and Long.valueOf throws
     * on null or non-numeric input. For example, "86400000" in a UTC zone shows as "02/01, 00:00",
     * with no year.
     */
    private void addTableRow(final int id, String text, String time) {
        // Get the correct date and putting up the TextViews;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM, HH:mm", Locale.getDefault());
        final String date = df.format(Long.valueOf(time));
        final TableRow tr = new TableRow(mContext);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        final LinearLayout pll = new LinearLayout(mContext);
        pll.setOrientation(LinearLayout.VERTICAL);
        pll.setPadding(20, 0, 20, 0);
        tr.setPadding(0, 0, 0, 15);
        // Padding is set again for every row, which has no further effect after the first call.
        tab.setPadding(0, 15, 0, 0);

        // Use two different graphics to differentiate the chat messages
        if (id % 2 == 0) {
            pll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.balloon_outgoing_normal));
        } else {
            pll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.balloon_outgoing_normal));
        }

        // Creating and format all the TextViews
        final TextView tvBody = new TextView(mContext);
        final TextView tvDate = new TextView(mContext);
        tvBody.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
        tvDate.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
        tvBody.setTextSize(15);
        tvDate.setTextSize(10);
        tvDate.setGravity(Gravity.END);
        tvBody.setPadding(25, 20, 40, 0);
        tvDate.setPadding(0, 0, 40, 20);
        tvBody.setTextColor(Color.parseColor("#0B0719"));
        tvDate.setTextColor(Color.DKGRAY);
        // Check Android API for String format
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Message text is parsed as HTML, so a "<" or "&" in it is read as markup.
            tvBody.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            tvDate.setText(Html.fromHtml("<i>" + date + "</i>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvBody.setText(Html.fromHtml(text));
            tvDate.setText(Html.fromHtml(date));
        }
        pll.addView(tvBody);
        pll.addView(tvDate);

        // When clicking a row (a message) it will ask you for the permission to write on files,
        // then if you push on Yes it will take a screenshot of this row.
        tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, a click only asks for it. Nothing resumes the
                // screenshot afterwards, so the user taps the row again after granting.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST_CODE);
                } else {
                    // The row keeps this highlight while the dialog is open. Both buttons restore
                    // the bubble, and setCancelable(false) makes sure one of them runs, so the
                    // highlight cannot stay.
                    pll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.balloon_incoming_normal));

                    new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialogCustom))
                            .setTitle(R.string.take_screenshot)
                            .setCancelable(false)
                            .setMessage(R.string.take_screenshot_dialog)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Only this row's view is captured, not the whole
                                            // screen.
                                            FilesHandler.takeScreenshot(mContext, tr);
                                            if (id % 2 == 0) {
                                                pll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.balloon_outgoing_normal));
                                            } else {
                                                pll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.balloon_outgoing_normal));
                                            }
                                        }
                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (id % 2 == 0) {
                                                pll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.balloon_outgoing_normal));
                                            } else {
                                                pll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.balloon_outgoing_normal));
                                            }
                                        }
                                    }).show();
                }
            }
        });

        tr.addView(pll);

        // Check if we are at the bottom of the scroll and put up the row
        boolean scrollDown = false;
        // The bottom check must run before addView. Once the row is added the content is taller,
        // canScrollVertically(1) turns true, and a user who was reading at the bottom would stop
        // following new messages.
        if (!scroll.canScrollVertically(1))
            scrollDown = true;
        tab.addView(tr);
        // Check if we need to maintain the scroll down
        if (scrollDown)
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
    }

    /**
     *
     * The BroadcastReceiver that listens for incoming messages to be displayed.
     *
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        // Intercept the deleting and new chat notifications
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "id" defaults to 0. Broadcasts for every chat share the "Msg" action, and
            // the title check below drops the ones for other chats.
            int id = intent.getIntExtra("id", 0);
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("text");
            String date = intent.getStringExtra("date");

            // If the received notice is not the right user, ignore it.
            if (intentName.equalsIgnoreCase(title))
                addTableRow(id, body, date);
        }
    };

    /**
     *
     * Result of the permission request response from the user. In case the write permission
     * is denied a warning is shown.
     *
     * @param requestCode Permission request code.
     * @param permissions Permission list.
     * @param grantResults Permission response.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The result is only used to warn. A cancelled request returns empty arrays and shows
            // nothing.
            case WRITE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.write_permission_needed, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // PAID_VERSION is a build constant, so each flavor always inflates the same menu.
        int menuId = BuildConfig.PAID_VERSION ? R.menu.base_pro : R.menu.base;
        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        Intent intent;
        switch (id) {
            case R.id.action_showvn:
                intent = new Intent(mActivity, VoiceNotesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                // finish() keeps this screen off the back stack, so Back on the opened screen does
                // not return here.
                finish();
                break;
            case R.id.action_settings:
                intent = new Intent(mActivity, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity. MainActivity finished itself when it opened this chat, so
        // it has to be started again or Back would leave the app.
        super.onBackPressed();

        Intent intent = new Intent(mActivity, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }
}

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
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Chat list with one row per distinct title showing its latest message, newest on top. Tapping a
 * row opens ChatActivity for that title.
 */
public class MainActivity extends AppCompatActivity {

    private DatabaseHandler db;
    private Activity mActivity;
    private Context mContext;
    private TableLayout tab;
    private TextView noNewMsg;
    private ScrollView scroll;
    private static final int WRITE_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The monitor service is started on every onCreate.
        startService(new Intent(this, NotificationCollectorMonitorService.class));

        mActivity = this;
        mContext = getApplicationContext();

        // Only paid builds ask for storage access at startup.
        if (BuildConfig.PAID_VERSION) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST_CODE);
            }
        }

        // Initialize all the UI elements needed
        tab = findViewById(R.id.tab);
        noNewMsg = findViewById(R.id.noNewMsg);
        Button clearBtn = findViewById(R.id.clearBtn);
        scroll = findViewById(R.id.scroll);

        // Check if the notification service permission is set
        if (!SharedHelper.isNotificationServiceRunning(mContext)) {
            new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialogCustom))
                    .setTitle(R.string.mandatory_operation)
                    .setMessage(R.string.not_perm_dialog)
                    .setPositiveButton(R.string.open_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                                    else
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // finishAndRemoveTask exists from API 21. Older versions fall
                                    // back to finishAffinity, which closes the app's activities.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        finishAndRemoveTask();
                                    else finishAffinity();
                                }
                            }).show();
        }

        // Register the onNotice BroadcastReceiver to be able to add incoming messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Chats"));

        // Just got other needed elements and adding UI elements
        db = new DatabaseHandler(this);
        // Show the text that says that there are no new messages
        if (db.getMessagesCount() == 0)
            noNewMsg.setVisibility(View.VISIBLE);
        // Each row is inserted at index 0, so the last name returned ends up on top.
        for (String name : db.getAllNameDistinct())
            addTableRow(name, db.getLatestMessage(name).getBody(), db.getLatestMessage(name).getDate());

        // Put a listener to activate the clear
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialogCustom))
                        .setTitle(R.string.clear_all)
                        .setMessage(R.string.clear_all_dialog)
                        .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                // Views are cleared first, then every stored message is deleted
                                // one by one, so open chats are also emptied.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    tab.removeAllViews();
                                    for (Message message : db.getAllMessages()) {
                                        db.deleteMessage(message);
                                    }
                                    noNewMsg.setVisibility(View.VISIBLE);
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Scrolls to the top because the newest rows are inserted there.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Builds one chat-list row. Text of 40 characters or more keeps its first 39 and gets "...": a
     * 45-character body becomes 42 characters. The cut is made before HTML parsing, so it can
     * split a tag or an entity.
     */
    private void addTableRow(final String title, String _text, String time) {
        // Get the correct date and putting up the TextViews;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM, HH:mm", Locale.getDefault());
        final String date = df.format(Long.valueOf(time));
        String text = _text;
        if (_text.length() >= 40) {
            text = _text.substring(0, 39) + "...";
        }
        final TableRow tr = new TableRow(mContext);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        LinearLayout pll = new LinearLayout(mContext);
        pll.setOrientation(LinearLayout.VERTICAL);
        pll.setPadding(20, 0, 20, 0);
        tr.setPadding(0, 0, 0, 15);
        // onNotice finds a chat's existing row by this tag. Every child of tab must carry one, or
        // getTag().toString() throws.
        tr.setTag(title);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the row gives press feedback.
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        pll.setBackgroundResource(outValue.resourceId);

        TextView tvTitle = new TextView(mContext);
        TextView tvBody = new TextView(mContext);
        TextView tvDate = new TextView(mContext);

        View line = new View(mContext);
        line.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(Color.LTGRAY);
        line.setAlpha(0.6f);
        tvTitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
        tvBody.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
        tvDate.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
        tvTitle.setTextSize(15);
        tvBody.setTextSize(15);
        tvDate.setTextSize(10);
        tvDate.setGravity(Gravity.END);
        tvTitle.setPadding(25, 20, 25, 0);
        tvBody.setPadding(25, 0, 40, 0);
        tvDate.setPadding(0, 0, 40, 20);
        tvTitle.setTextColor(Color.parseColor("#0B0719"));
        tvBody.setTextColor(Color.parseColor("#777777"));
        tvDate.setTextColor(Color.LTGRAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The title is put into the HTML as it is, so markup in a name is parsed.
            tvTitle.setText(Html.fromHtml("<b>" + title + "</b>", Html.FROM_HTML_MODE_LEGACY));
            tvBody.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            tvDate.setText(Html.fromHtml("<i>" + date + "</i>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml("<b>" + title + "</b>"));
            tvBody.setText(Html.fromHtml(text));
            tvDate.setText(Html.fromHtml(date));
        }

        pll.addView(tvTitle);
        pll.addView(tvBody);
        pll.addView(tvDate);
        pll.addView(line);

        // Just open a new activity passing the name as the title of the chat
        tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ChatActivity.class);
                intent.putExtra("title", title);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                // ChatActivity starts MainActivity again on Back, so finishing here avoids two
                // copies of the list.
                finish();
            }
        });

        tr.addView(pll);

        // Index 0 puts the chat that was updated most recently on top.
        tab.addView(tr, 0);
        boolean scrollUp = false;
        if (!scroll.canScrollVertically(-1))
            scrollUp = true;
        if (scrollUp)
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_UP);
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

            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("text");
            String date = intent.getStringExtra("date");

            // Removing the current chat button, just re-adding them to have them on the top.
            for (int i=0; i<tab.getChildCount(); i++) {
                if (tab.getChildAt(i).getTag().toString().equalsIgnoreCase(title)) {
                    tab.removeView(tab.getChildAt(i));
                    break;
                }
            }
            // An OutOfMemoryError while building the row shows a toast instead of crashing. The
            // placeholder below is still hidden.
            try {
                addTableRow(title, body, date);
            } catch (OutOfMemoryError e) {
                Toast.makeText(mActivity, R.string.out_of_memory_error, Toast.LENGTH_LONG).show();
            }

            // Remove the text that says that there are no new messages
            if (noNewMsg.getVisibility() == View.VISIBLE)
                noNewMsg.setVisibility(View.GONE);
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
            case WRITE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.write_permission_needed_paid, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
                // finish() keeps this screen off the back stack, as with the chat rows.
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
}

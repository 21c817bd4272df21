package com.pririnix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void store(String title, String body, long date) {
        DatabaseHandler db = new DatabaseHandler(getApplication());
        db.addMessage(new Message(title, body, String.valueOf(date)));
        db.close();
    }

    /** Text of the index-th TextView of a chat-list or chat row. */
    static String rowText(View row, int index) {
        return ((TextView) ((LinearLayout) ((TableRow) row).getChildAt(0)).getChildAt(index)).getText().toString();
    }

    private static void sendChats(String title, String text) {
        Intent chats = new Intent("Chats").putExtra("title", title).putExtra("text", text).putExtra("date", "5000");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(chats);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void chatListShowsEachChatWithItsLatestMessageNewestOnTop() {
        store("Ann", "first", 1000);
        store("Bob", "hello", 2000);
        store("Ann", "A message that is longer than forty characters", 3000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TableLayout tab = controller.get().findViewById(R.id.tab);

        assertEquals(2, tab.getChildCount());
        assertEquals("Ann", rowText(tab.getChildAt(0), 0));
        assertEquals("A message that is longer than forty cha...", rowText(tab.getChildAt(0), 1));
        assertEquals("Bob", rowText(tab.getChildAt(1), 0));

        sendChats("Bob", "again");
        assertEquals(2, tab.getChildCount());
        assertEquals("Bob", tab.getChildAt(0).getTag());
        assertEquals("again", rowText(tab.getChildAt(0), 1));

        controller.pause().stop().destroy();
        sendChats("Cy", "after leaving");
        assertEquals(2, tab.getChildCount());
    }

    @Test
    public void emptyListShowsItsTextUntilAChatArrives() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View noNewMsg = activity.findViewById(R.id.noNewMsg);
        assertEquals(View.VISIBLE, noNewMsg.getVisibility());

        sendChats("Cy", "hi");
        assertEquals(View.GONE, noNewMsg.getVisibility());
        assertEquals(1, ((TableLayout) activity.findViewById(R.id.tab)).getChildCount());
    }

    @Test
    public void clearAllDeletesEveryStoredMessage() {
        store("Ann", "one", 1000);
        store("Bob", "two", 2000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.clearBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(0, new DatabaseHandler(activity).getMessagesCount());
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.tab)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noNewMsg).getVisibility());
    }

    @Test
    public void withoutNotificationAccessAPromptOpensItsSettingsOrClosesTheApp() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNotificationAccessThereIsNoPrompt() {
        Settings.Secure.putString(getApplication().getContentResolver(), "enabled_notification_listeners",
                "other.app/other.app.Listener:com.pririnix/com.pririnix.NotificationService");
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void asksForStorageAndWarnsWhenRefused() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        activity.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.write_permission_needed_paid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensVoiceNotesAndSettings() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_showvn));
        assertEquals(VoiceNotesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

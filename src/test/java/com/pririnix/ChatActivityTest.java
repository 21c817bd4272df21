package com.pririnix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static com.pririnix.MainActivityTest.rowText;
import static com.pririnix.MainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static ChatActivity openChat(String title) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(getApplication(), ChatActivity.class)
                .putExtra("title", title)).setup().get();
    }

    private static void sendMsg(String title, String text) {
        Intent msg = new Intent("Msg").putExtra("id", 9).putExtra("title", title).putExtra("text", text).putExtra("date", "5000");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(msg);
        shadowOf(getMainLooper()).idle();
    }

    private static int bubble(View row) {
        return shadowOf(((LinearLayout) ((TableRow) row).getChildAt(0)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void tappingAChatOpensItsMessagesInOrderAndAppendsItsNewOnes() {
        store("Ann", "one", 1000);
        store("Bob", "other", 2000);
        store("Ann", "two", 3000);
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((TableLayout) main.findViewById(R.id.tab)).getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, started).setup();
        ChatActivity chat = controller.get();
        TableLayout tab = chat.findViewById(R.id.tab);
        assertEquals("Unnotify - Ann", chat.getTitle().toString());
        assertEquals(2, tab.getChildCount());
        assertEquals("one", rowText(tab.getChildAt(0), 0));
        assertEquals("two", rowText(tab.getChildAt(1), 0));

        sendMsg("Bob", "not here");
        sendMsg("Ann", "three");
        assertEquals(3, tab.getChildCount());
        assertEquals("three", rowText(tab.getChildAt(2), 0));

        controller.pause().stop().destroy();
        sendMsg("Ann", "after leaving");
        assertEquals(3, tab.getChildCount());
    }

    @Test
    public void tappingAMessageWithoutStorageAsksForItAndWarnsWhenRefused() {
        store("Ann", "one", 1000);
        ChatActivity chat = openChat("Ann");
        ((TableLayout) chat.findViewById(R.id.tab)).getChildAt(0).performClick();
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        chat.onRequestPermissionsResult(99, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(chat.getString(R.string.write_permission_needed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yesSavesAPictureOfTheMessageAndBothButtonsRestoreTheBubble() {
        VoiceNotesActivityTest.empty(Constants.IMG_FOLDER);
        store("Ann", "one", 1000);
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat("Ann");
        View row = ((TableLayout) chat.findViewById(R.id.tab)).getChildAt(0);

        row.performClick();
        assertEquals(R.drawable.balloon_incoming_normal, bubble(row));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.balloon_outgoing_normal, bubble(row));
        File[] images = new File(Constants.IMG_FOLDER).listFiles();
        assertTrue(images == null || images.length == 0);

        row.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.balloon_outgoing_normal, bubble(row));
        images = new File(Constants.IMG_FOLDER).listFiles();
        assertEquals(1, images.length);
        assertTrue(images[0].getName().endsWith(".png") && images[0].length() > 0);
    }

    @Test
    public void menuOpensVoiceNotesAndSettingsAndBackReturnsToTheList() {
        ChatActivity chat = openChat("Ann");
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_showvn));
        assertEquals(VoiceNotesActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        chat = openChat("Ann");
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        chat = openChat("Ann");
        chat.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }
}

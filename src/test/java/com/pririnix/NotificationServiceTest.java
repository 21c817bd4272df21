package com.pririnix;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.pririnix.VoiceNotesActivityTest.oggFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private static final String VOICE_NOTE = "\uD83C\uDFA4 Voice message (0:05)";
    private static final long DAY = Constants.MILLIS_PER_DAY;

    private final NotificationService service = Robolectric.setupService(NotificationService.class);
    private final DatabaseHandler db = new DatabaseHandler(getApplication());
    private final List<Intent> broadcasts = new ArrayList<>();

    {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, new IntentFilter("Msg"));
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, new IntentFilter("Chats"));
    }

    @Before
    public void emptyVoiceNotesFolder() {
        VoiceNotesActivityTest.empty(Constants.VN_FOLDER);
    }

    private void post(String pack, String tag, String title, String text, long when) {
        Notification notification = new Notification();
        notification.when = when;
        notification.extras.putCharSequence("android.title", title);
        notification.extras.putCharSequence("android.text", text);
        service.onNotificationPosted(new StatusBarNotification(pack, pack, 1, tag, 0, 0, notification,
                Process.myUserHandle(), null, when));
        shadowOf(getMainLooper()).idle();
    }

    private void post(String title, String text, long when) {
        post("com.whatsapp", null, title, text, when);
    }

    @Test
    public void aMessageIsStoredAndBroadcast() {
        long now = System.currentTimeMillis();
        post("Ann", "hi there", now);

        Message stored = db.getAllMessages().get(0);
        assertEquals("Ann", stored.getTitle());
        assertEquals("hi there", stored.getBody());
        assertEquals(String.valueOf(now), stored.getDate());
        assertEquals(2, broadcasts.size());
        assertEquals("Msg", broadcasts.get(0).getAction());
        assertEquals(1, broadcasts.get(0).getIntExtra("id", 0));
        assertEquals("Chats", broadcasts.get(1).getAction());
        assertEquals("Ann", broadcasts.get(1).getStringExtra("title"));
        assertEquals("hi there", broadcasts.get(1).getStringExtra("text"));
    }

    @Test
    public void aGroupMessageIsStoredUnderTheGroupWithItsSender() {
        post("com.whatsapp", "1-123456789-1500000000@g.us", "Bob @ Family", "hi", System.currentTimeMillis());
        post("com.whatsapp", null, "Cy @ Club", "no group tag", System.currentTimeMillis());

        List<Message> stored = db.getAllMessages();
        assertEquals("Family", stored.get(0).getTitle());
        assertEquals("Bob: hi", stored.get(0).getBody());
        assertEquals("Cy @ Club", stored.get(1).getTitle());
    }

    @Test
    public void whatIsNotANewMessageIsSkipped() {
        long now = System.currentTimeMillis();
        post("WhatsApp", "2 new messages", now);
        post("Ann", null, now);
        post("Ann", "3 new messages", now);
        post("Ann", "3 new messages today", now);
        post("com.other", null, "Ann", "elsewhere", now);
        post("Ann", "too old", now - 2 * DAY);
        post("Ann", "same", now);
        post("Ann", "Same", now);

        List<Message> stored = db.getAllMessages();
        assertEquals(2, stored.size());
        assertEquals("3 new messages today", stored.get(0).getBody());
        assertEquals("same", stored.get(1).getBody());
    }

    @Test
    public void messagesOlderThanTheKeepPeriodArePruned() {
        long now = System.currentTimeMillis();
        service.getSharedPreferences("com.pririnix", Context.MODE_PRIVATE).edit().putInt("cfg_keep_msg_days", 3).apply();
        db.addMessage(new Message("Ann", "four days ago", String.valueOf(now - 4 * DAY)));
        db.addMessage(new Message("Ann", "two days ago", String.valueOf(now - 2 * DAY)));
        post("Ann", "from yesterday", now - DAY);

        List<Message> stored = db.getAllMessages();
        assertEquals(2, stored.size());
        assertEquals("two days ago", stored.get(0).getBody());
        assertEquals("from yesterday", stored.get(1).getBody());
    }

    @Test
    public void voiceNotesAreCopiedTwoSecondsLaterAndOldCopiesDeleted() throws IOException {
        String media = Environment.getExternalStorageDirectory() + "/WhatsApp/Media/" + Constants.WA_VN_FOLDER;
        long now = System.currentTimeMillis();
        oggFile(media + "/202650", "PTT-1.opus", 1).setLastModified(now - 30000);
        oggFile(media + "/202650", "PTT-2.opus", 1).setLastModified(now - 20000);
        oggFile(media + "/202651", "PTT-3.opus", 1).setLastModified(now - 10000);
        File old = oggFile(Constants.VN_FOLDER, "PTT-0.opus", 1);
        old.setLastModified(now - 2 * DAY);

        post("Ann", VOICE_NOTE, now);
        post("Bob", VOICE_NOTE, now + 1);
        assertFalse(old.exists());
        assertEquals(0, new File(Constants.VN_FOLDER).list().length);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(new HashSet<>(Arrays.asList("PTT-2.opus", "PTT-3.opus")),
                new HashSet<>(Arrays.asList(new File(Constants.VN_FOLDER).list())));

        post("Cy", VOICE_NOTE, now + 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(new File(Constants.VN_FOLDER, "PTT-3.opus").exists());
        assertEquals(2, new File(Constants.VN_FOLDER).list().length);
    }
}

package com.pririnix;

import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static com.pririnix.VoiceNotesActivityTest.oggFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class SharedHelperTest {

    @Test
    public void parsesOnlyWholeNumbers() {
        assertTrue(SharedHelper.tryParseInt("-12"));
        assertFalse(SharedHelper.tryParseInt(""));
        assertFalse(SharedHelper.tryParseInt("1.5"));
        assertFalse(SharedHelper.tryParseInt("99999999999"));
        assertEquals("opus", SharedHelper.getFileExt("PTT-1.b.opus"));
        assertEquals(3 * Constants.MILLIS_PER_DAY, SharedHelper.getMillisFromDays(3));
    }

    @Test
    public void anotherAppsListenerIsNoNotificationAccess() {
        Settings.Secure.putString(getApplication().getContentResolver(), "enabled_notification_listeners",
                "com.pririnix.other/com.pririnix.other.Listener");
        assertFalse(SharedHelper.isNotificationServiceRunning(getApplication()));
    }

    @Test
    public void lastFilesAreTheNewestAcrossSubfoldersOrNullWithoutTheFolder() throws IOException {
        assertNull(SharedHelper.getLastFiles("Missing", 1));
        String media = Environment.getExternalStorageDirectory() + "/WhatsApp/Media/Notes";
        oggFile(media + "/b", "new.opus", 1).setLastModified(30000);
        oggFile(media, "old.opus", 1).setLastModified(10000);
        oggFile(media + "/a", "mid.opus", 1).setLastModified(20000);

        File[] last = SharedHelper.getLastFiles("Notes", 2);
        assertEquals(2, last.length);
        assertEquals("new.opus", last[0].getName());
        assertEquals("mid.opus", last[1].getName());
        assertEquals(3, SharedHelper.getLastFiles("Notes", 5).length);
    }
}

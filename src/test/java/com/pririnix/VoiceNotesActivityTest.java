package com.pririnix;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static com.pririnix.MainActivityTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceNotesActivityTest {

    /**
     * Constants' folders are fixed when the class loads, under the first test's storage, so files
     * of earlier tests stay in them.
     */
    static void empty(String folder) {
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Before
    public void emptyVoiceNotesFolder() {
        empty(Constants.VN_FOLDER);
    }

    /** Writes an Ogg page whose granule position is the given seconds at 48 kHz. */
    static File oggFile(String folder, String name, int seconds) throws IOException {
        new File(folder).mkdirs();
        File file = new File(folder, name);
        byte[] page = new byte[27];
        page[0] = 'O';
        page[1] = 'g';
        page[2] = 'g';
        page[3] = 'S';
        long granule = seconds * 48000L;
        for (int b = 0; b < 8; b++) {
            page[6 + b] = (byte) (granule >> (8 * b));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(page);
        }
        return file;
    }

    private static int icon(View row) {
        TextView title = (TextView) ((LinearLayout) ((TableRow) row).getChildAt(0)).getChildAt(0);
        return shadowOf(title.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void listsTheCopiedVoiceNotesWithTheirDuration() throws IOException {
        for (String name : new String[]{"PTT-20261201-WA0001.opus", "PTT-20261201-WA0002.opus",
                "IMG-20261201-WA0003.opus", "PTT-20261201-WA0004.txt"}) {
            File note = oggFile(Constants.VN_FOLDER, name, 1);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(getApplication(), Uri.fromFile(note)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        }
        VoiceNotesActivity activity = Robolectric.setupActivity(VoiceNotesActivity.class);
        TableLayout tab = activity.findViewById(R.id.tab);

        assertEquals(2, tab.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList("PTT-20261201-WA0001", "PTT-20261201-WA0002")),
                new HashSet<>(Arrays.asList(rowText(tab.getChildAt(0), 0), rowText(tab.getChildAt(1), 0))));
        assertTrue(rowText(tab.getChildAt(0), 1).startsWith("2 seconds - "));
        assertEquals(View.GONE, activity.findViewById(R.id.noNewVN).getVisibility());
    }

    @Test
    public void noVoiceNotesShowsItsText() {
        VoiceNotesActivity activity = Robolectric.setupActivity(VoiceNotesActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noNewVN).getVisibility());
    }

    @Test
    public void tappingPlaysAndStopsAndLeavingStops() throws IOException {
        oggFile(Constants.VN_FOLDER, "PTT-20261201-WA0001.opus", 5);
        ActivityController<VoiceNotesActivity> controller = Robolectric.buildActivity(VoiceNotesActivity.class).setup();
        View row = ((TableLayout) controller.get().findViewById(R.id.tab)).getChildAt(0);
        top.oply.opuslib.OpusPlayer player = top.oply.opuslib.OpusPlayer.getInstance();

        row.performClick();
        assertTrue(player.isWorking());
        assertEquals(R.drawable.ic_stop_black_24dp, icon(row));
        row.performClick();
        assertFalse(player.isWorking());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(row));

        row.performClick();
        controller.pause();
        assertFalse(player.isWorking());

        row.performClick();
        controller.get().onBackPressed();
        assertFalse(player.isWorking());
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearAllDeletesTheVoiceNotes() throws IOException {
        oggFile(Constants.VN_FOLDER, "PTT-20261201-WA0001.opus", 5);
        oggFile(Constants.VN_FOLDER, "other.txt", 5);
        VoiceNotesActivity activity = Robolectric.setupActivity(VoiceNotesActivity.class);
        activity.findViewById(R.id.clearBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(0, new File(Constants.VN_FOLDER).listFiles().length);
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.tab)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noNewVN).getVisibility());
    }
}

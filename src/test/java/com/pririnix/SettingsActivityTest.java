package com.pririnix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
    private final SharedPreferences prefs = activity.getSharedPreferences("com.pririnix", Context.MODE_PRIVATE);

    /** Opens the row's dialog, checks that it shows the stored value, types the value and saves it. */
    private void enter(int rowId, int storedDays, String value) {
        activity.findViewById(rowId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(String.valueOf(storedDays), input.getText().toString());
        input.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void keepMessagesDaysIsSavedWhenANumberFromOneToSeven() {
        assertEquals("1 day", label(R.id.keep_msg_days_a));
        enter(R.id.keep_msg_days, 1, "3");
        assertEquals(3, prefs.getInt("cfg_keep_msg_days", 1));
        assertEquals("3 days", label(R.id.keep_msg_days_a));
        enter(R.id.keep_msg_days, 3, "1");
        assertEquals("1 day", label(R.id.keep_msg_days_a));

        enter(R.id.keep_msg_days, 1, "abc");
        assertEquals(activity.getString(R.string.must_be_numeric), ShadowToast.getTextOfLatestToast());
        enter(R.id.keep_msg_days, 1, "9");
        assertEquals(activity.getString(R.string.value_out_of_bounds_17), ShadowToast.getTextOfLatestToast());
        enter(R.id.keep_msg_days, 1, "0");
        assertEquals(1, prefs.getInt("cfg_keep_msg_days", -1));
        assertEquals("1 day", label(R.id.keep_msg_days_a));
    }

    @Test
    public void keepVoiceNotesDaysIsSavedWhenANumberFromOneToSeven() {
        enter(R.id.keep_vn_days, 1, "7");
        assertEquals(7, prefs.getInt("cfg_keep_vn_days", 1));
        assertEquals("7 days", label(R.id.keep_vn_days_a));
        assertFalse(prefs.contains("cfg_keep_msg_days"));

        enter(R.id.keep_vn_days, 7, "8");
        assertEquals(activity.getString(R.string.value_out_of_bounds_17), ShadowToast.getTextOfLatestToast());
        assertEquals(7, prefs.getInt("cfg_keep_vn_days", 1));
    }

    @Test
    public void backReturnsToTheList() {
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

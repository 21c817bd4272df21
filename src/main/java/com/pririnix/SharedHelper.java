package com.pririnix;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers shared by the screens and NotificationService.
 */
class SharedHelper {

    /**
     * Whether this app is among the enabled notification listeners, i.e. has notification access.
     */
    static boolean isNotificationServiceRunning(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String listener : listeners.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(listener);
                if (component != null && component.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tints the field's text cursor. The cursor drawable can be set from API 29 on; before that the
     * theme's cursor stays.
     */
    static void setCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                cursor = cursor.mutate();
                cursor.setTint(color);
                editText.setTextCursorDrawable(cursor);
            }
        }
    }

    static boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The files of a folder, or null when the folder is missing.
     */
    static File[] getDirList(String folder) {
        return new File(folder).listFiles();
    }

    /**
     * The text after the last dot of a file name.
     */
    static String getFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    static long getMillisFromDays(int days) {
        return days * Constants.MILLIS_PER_DAY;
    }

    /**
     * The count newest files of WhatsApp's media folder folderName and its subfolders, newest
     * first, or null when that folder is missing.
     */
    static File[] getLastFiles(String folderName, int count) {
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/" + folderName);
        if (!folder.isDirectory()) {
            return null;
        }
        List<File> files = new ArrayList<>();
        addFiles(folder.getPath(), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return files.subList(0, Math.min(count, files.size())).toArray(new File[0]);
    }

    private static void addFiles(String folder, List<File> files) {
        File[] children = getDirList(folder);
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    addFiles(child.getPath(), files);
                } else {
                    files.add(child);
                }
            }
        }
    }

    /**
     * Copies the file into the folder, made when missing, under its own name.
     */
    static void saveVNFile(File file, String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(new File(dir, file.getName()))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

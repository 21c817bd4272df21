package com.pririnix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves pictures of the screens' views.
 */
class FilesHandler {

    /**
     * Draws the view into a bitmap and writes it as a new PNG into Constants.IMG_FOLDER, made when
     * missing, then has the media scanner add it to the gallery.
     */
    static void takeScreenshot(Context context, View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(Constants.IMG_FOLDER);
        dir.mkdirs();
        File file = new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }
}

package com.pririnix;

import android.os.Environment;

class Constants {
    static final String PREF_NAME = "com.pririnix";
    // Initialize all the folders.
    static final String WA_VN_FOLDER = "WhatsApp Voice Notes";
    static final String WA_IMG_FOLDER = "WhatsApp Images";
    /**
     * 24 h = 86,400,000 ms.
     */
    static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    /**
     * Paths end in "/" so a file name can be appended directly.
     */
    static final String APP_FOLDER = Environment.getExternalStorageDirectory().toString() + "/Unnotify/";
    static final String VN_FOLDER  = APP_FOLDER + "Voice Notes/";
    static final String IMG_FOLDER = APP_FOLDER + "Images/";
}

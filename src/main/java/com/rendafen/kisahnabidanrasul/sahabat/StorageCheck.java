/*
 * Reads Environment's external storage state afresh on every call and caches nothing.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.os.Environment;

public class StorageCheck {

    /**
     * True when external storage, where the audio files go, is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

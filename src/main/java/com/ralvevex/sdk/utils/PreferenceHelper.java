package com.ralvevex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the SDK kept across launches.
 */
public class PreferenceHelper {
    private static final String PREFS_NAME = "RalvevexPrefs";
    private static final String KEY_FLASH_MODE = "PrefKeyFlashMode";

    private SharedPreferences mPrefs;

    public PreferenceHelper(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 auto, 1 on, 2 off. Auto until a mode is written.
     */
    public int getFlashModePreference() {
        return mPrefs.getInt(KEY_FLASH_MODE, 0);
    }

    public void writeFlashModePreference(int flashMode) {
        mPrefs.edit().putInt(KEY_FLASH_MODE, flashMode).apply();
    }
}

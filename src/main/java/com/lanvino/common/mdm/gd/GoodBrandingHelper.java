/*
 * Reads the asset "good_branding.txt" as lines of key = value and extracts a branding-enabled flag
 * and an accent color. getCustomAccentColor re-reads and re-parses the file on every call and
 * returns the color only when the flag is true, otherwise -1. useCustomBranding just checks that
 * result against -1. Parsed values are stored in fields that are overwritten but never reset, so a
 * value from an earlier parse stays when a later parse finds no matching line.
 */
package com.lanvino.common.mdm.gd;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import com.lanvino.common.util.AndroidLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Used to read and parse a file in the assets folder that decides whether Good branding should be applied.
 */
public class GoodBrandingHelper {
    private static final String LOG_TAG = GoodBrandingHelper.class.getSimpleName();

    private static final String GOOD_BRANDING_FILENAME = "good_branding.txt";
    private static final String CUSTOM_BRANDING = "use.custom.branding";
    private static final String CUSTOM_ACCENT = "custom.accent.color";

    private int mAccentColor;
    private boolean mIsGoodBrandingEnabled;
    private Context mContext;

    public GoodBrandingHelper(Context context) {
        mContext = context;
    }

    /**
     * Sizes the buffer from available() and reads it in one call, decoding with the platform
     * default charset. A missing asset gives an IOException and returns null; an empty asset
     * returns an empty string.
     */
    private String loadTextFromFile(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        String result = null;
        try {
            InputStream inputStream;
            inputStream = assetManager.open(filePath);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int check = inputStream.read(buffer);
            inputStream.close();
            if (check != size) {
                AndroidLog.w(LOG_TAG, "Not all data has been read!");
            }
            result = new String(buffer);
        } catch (IOException ex) {
            AndroidLog.e(LOG_TAG, "Error while reading from asset file.", ex);
        }
        return result;
    }

    private void parseData() {
        String fileContents = loadTextFromFile(mContext, GOOD_BRANDING_FILENAME);
        if (fileContents == null) {
            AndroidLog.e(LOG_TAG, "There is a problem with the branding file. It is either not found or empty");
            return;
        }
        // Lines that are empty or start with '#' are skipped. A key is matched with contains, so
        // it may appear anywhere in the line.
        String[] rows = fileContents.split("\n");
        for (String row : rows) {
            if (row.isEmpty() || row.charAt(0) == '#') {
                continue;
            }
            if (row.contains(CUSTOM_BRANDING)) {
                try {
                    // Boolean.parseBoolean returns false for any text other than "true", ignoring
                    // case, so a malformed value turns branding off without throwing.
                    mIsGoodBrandingEnabled = Boolean.parseBoolean(getValueFromSetting(row));
                } catch (Exception e) {
                    AndroidLog.e(LOG_TAG, "Error while parsing the custom branding flag - no branding will be used for Good screens.", e);
                }
            } else if (row.contains(CUSTOM_ACCENT)) {
                try {
                    // Color.parseColor throws on an unknown format; mAccentColor then keeps its
                    // previous value, which is 0 if it was never set.
                    mAccentColor = Color.parseColor(getValueFromSetting(row));
                } catch (Exception e) {
                    AndroidLog.e(LOG_TAG, "Error while parsing the custom color value - no accent color will be used for Good screens.", e);
                }
            }
        }
    }

    /**
     * Returns everything after the first '=' with all spaces removed. For example,
     * "custom.accent.color = #FF8800" gives "#FF8800", and "use.custom.branding = true" gives
     * "true".
     */
    private String getValueFromSetting(String value) throws Exception {
        int idx = value.indexOf('=');
        if (idx == -1) {
            throw new Exception("No equals sign found - improperly formatted file!");
        }

        return value.substring(idx + 1).replace(" ", "");
    }

    /**
     * Get the accent color value read from the Good Branding file.
     *
     * @return If the custom branding flag inside the file is set to true, it will return the color specified in it. Otherwise, \-1 will be returned.
     */
    public int getCustomAccentColor() {
        parseData();

        // With branding enabled but no valid accent line, this returns 0, so useCustomBranding
        // still reports true.
        return mIsGoodBrandingEnabled ? mAccentColor : -1;
    }

    public boolean useCustomBranding() {
        return getCustomAccentColor() != -1;
    }
}

/*
 * String helpers: get normalizes possibly missing text, and getString reads a whole stream into a
 * String, which getAssetFileAsString uses for app assets.
 */
package a;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class S {

    public static String get(String value, String defVal) {
        if (value != null) {
            value = value.trim();
            if (value.length() > 0) {
                // Text with "null" in any letter case starting within the first six characters,
                // such as "NULL" or "(null)", falls back to defVal. "hello null" has it at index 6
                // and is kept.
                int index = value.toLowerCase().indexOf("null");
                if (index == -1 || index > 5) {
                    return value;
                }
            }
        }
        return defVal;
    }

    public static String get(String value) { return get(value, ""); }

    public static String getString(InputStream is) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int len; (len = is.read(buffer)) != -1;) {
                bos.write(buffer, 0, len);
            }
            // Decoded with the platform default charset. Any read error returns null, and the
            // stream stays open for the caller to close.
            return bos.toString();
        } catch (Exception ignored) { return null; }
    }

    public static String getAssetFileAsString(Activity ctx, String assetFileName) {
        try {
            AssetManager am = ctx.getAssets();
            // try-with-resources closes the asset stream. A missing asset throws, which returns
            // null.
            try (InputStream is = am.open(assetFileName, AssetManager.ACCESS_BUFFER)) {
                return getString(is);
            }
        } catch (Exception ignored) { return null; }
    }
}

package app.event;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Reads a value that a site encoded for this app: Base64, then each byte XORed with the key's
 * bytes in turn (the licence), the same scheme AsyncDownloadTask uses for mp3 data. A value that
 * is not Base64 comes back unchanged.
 */
public class Decoder {

    public static String decode(String value, String key) {
        if (value == null) {
            return null;
        }
        String compact = value.replaceAll("\\s", "");
        if (compact.length() % 4 != 0 || !compact.matches("[A-Za-z0-9+/]*={0,2}")) {
            return value;
        }
        byte[] data = Base64.decode(compact, Base64.DEFAULT);
        if (key != null && key.length() > 0) {
            byte[] keyBytes = key.getBytes();
            for (int i = 0; i < data.length; i++) {
                data[i] ^= keyBytes[i % keyBytes.length];
            }
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

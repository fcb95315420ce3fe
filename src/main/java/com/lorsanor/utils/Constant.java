/*
 * Holds the app's fixed values: server URLs built from one base, public keys chosen by a reply's
 * code, temporary file names, and lookup tables for height, marriage and income filled once in the
 * static block. It also has small wrappers over one private SharedPreferences file for the
 * registration time and the display size. Reads of the display size fall back to the live display
 * metrics until a size has been stored.
 */
package com.lorsanor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Constant {
    /** The server, from the JVM system property lorsanor.server; it ends in '/'. */
    public static final String URL_SERVER = System.getProperty("lorsanor.server", "http://127.0.0.1:8080/");
    /**
     * Each URL is the base followed by a path with no leading slash, so the base must end in '/';
     * a base set without it would run the port straight into "api/". The property is read once,
     * when the class loads, so setting it later has no effect.
     */
    public static final String URL_API = URL_SERVER + "api/";
    public static final String URL_UPLOAD_AVATAR = URL_SERVER + "upload/avatar";
    public static final String URL_UPLOAD_PHOTO = URL_SERVER + "upload/photo";
    public static final String URL_UPLOAD_IDENTITY = URL_SERVER + "upload/identity";

    /** Public halves of the keys the server signs its first handshake reply with; index = its ret_code. */
    public static final String[] RSA_PUBLIC_KEY = {
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCsJ4Xs1YKB/foM0AqiA974OWmp9C5NzTaduwQc600525HNEzVqh/AQVQFIMSIWCDIqUsad3qob7HHbd/rFRH3wmzgFe816k9mHM58Uv5i5uAU1GJHL1IgzWTqwqhiieG4oeDl3bjZsIfJ1ZD34avCwYABYw6cS5uqMWfXKOhN+zQIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDqbo0sLyCJ0K29SVH5BMcby/+brL/HpZT4BcY/lpUmBS1m3u/YXAKVyCRraKvj1GGLQRrGNq1vt6Q0V3u+9PBx8JIBzoE009fpzGkSnuiBz4HhlDNUjRyCRulXdKEXENOiE58X6X0oLDqM3SV+jL8CFKkdPfyTAthpVNlca+3NfQIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDY/Wlayh6tMpyEXfW5a/2dCbCResBckkvZa0jH8KvcG9uPX0MNarxU5kdewQId5z0gcVMwY1UcYvpCivGexGEGsmi+nMnd3aETVUPBph8JFe6JEz1SdhfzOCeq3JYAWKhWoCYj3cXUmmHIPdakAAREUhafOKeeYcgc01ApEHK2HwIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC1p1Knu8bvIJOWjK4WOhZjvOWKH94CtdjujVbm8P8+LZaN6hiigw24RHVRs+DE3abPpJ+S+3Mzy/fPbQyLAt8lSj1cSJUX8xg7RUwTXHHfvX5qsDYK2mSmBpKmNDds9M2OsfxSTfJQiMK0wBmmpbycYhuQ2PiPEiCT8yllgbA99wIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDfFsGfdR8dpWoi8iJUKUhql2VjtjbuMYniVEZwAS6qO/C/Mz57NUJb4ou7Wtub+b85xgRkBYolutaJiItaeD6c6+q1eZsE3qV8wxkD95rvHy35f91sZmFB8sCuOrhPWfL85yjIwZJ3neCC+9OYNtHvKlxEOLnBmrERhUZpiqIstQIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDH4SaJaB9KZqiHKYnTU7gCPQn7oCnMrylwwLdMx2IG39OTngn2qpJnel6MoeumVX0XBt897pa9vtQ+i/Wt6Jx+YRvmI57PKP14spfO/bakjSoAmE3Mu3ec1znHrieDR40yZOBwtyY5y+TVuLIc+tIH5+eTuQDiSijPp4ftTAjpFwIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC14xb3g/BU5el+AdqDGrdCDfSWYsdbSf4DSkGxACh40mMERIrKJsAVHd55P9T2ad8Qwu03Fw2tTCjgHWJTkyUijlEhCk32RV5p64RINQPR15zJBoNbxwlKbaOd0PSeIzkwzlP5PO1uA1fhWwSlDL0Qvqiq/FX+xhwENr3NztkRxwIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQD0oEN9M7ydsN+F2xub9jc91iYkeCiAyOyyG4ZQKb1ltXpvhDAucZygP9IhuQDKUXVklveiQI+pJSpdYa4cPJmq+KeQfuyrCv2XIBegcH8d9Qx65XMuEA2MU3QutIoHUwoDvT9I31JXXnkJ4Hh671/XvdUvz6wL6G4eqBAudeN3KQIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQli6CPWH26Vtt3VDFyiNy55GdmQumuCOF7yWuZp85ZtE1QZoF3MeZtWYkRR62Qt3HyqgC8ewJbY44CuAW/PoVbry94YIKTKn9pMIMGDlgEHSjFLtoE86JFpFd8A0jQeaFZvdMVGBO/6sbfNVWtjQZbv8ebuWA9Z1bYpyslXrmCQIDAQAB",
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAFqS6TCPoUB1knNaa8WWBzGBvRIpf+gZil4NKF3Kt9W7dF9S9sanXF5cUTn6Y4aiV+9/qwKR1teB++AozZbf8SxAPOAdeOqKFMERQzOSVqjr7mdpaw4yqkBBHU1nESKKd5J3RWRhNz97jDnfoLp7gG/7LoPex+8Je0l/nndvyqwIDAQAB"
    };

    public static final String SALT = "lorsanor";
    public static final String NEW_LINE = "\n";
    public static final long DEFAULT_LAST_ONLINE = 0L;
    public static final long DEFAULT_LAST_GET_MSG = 0L;
    public static final String APP_ID = "";

    public static final String TMP_AVATAR_NAME = "tmp_avatar.jpg";
    public static final String CROP_AVATAR_NAME = "crop_avatar.jpg";
    public static final String CROP_AVATAR_NAME2 = "crop_avatar2.jpg";
    public static final String TMP_PHOTO_NAME = "tmp_photo.jpg";
    public static final String TMP_PHOTO_NAME2 = "tmp_photo2.jpg";

    /** Height per position of R.array.height_value: position 0 is "not filled" (-1), then 140..220 cm. */
    public static final int[] HEIGHT_ARRAY = new int[82];
    /**
     * Codes 1 to 3 map to the marriage-status labels shown to users; any other code gets null from
     * get.
     */
    public static final Map<Integer, String> marriageMap = new HashMap<Integer, String>();
    /**
     * Codes 1 to 5 map to income bands in rising order; 0 or 6 gets null.
     */
    public static final Map<Integer, String> incomeMap = new HashMap<Integer, String>();

    static {
        // Position 0 holds -1 so an unfilled height never equals a real one.
        HEIGHT_ARRAY[0] = -1;
        for (int i = 1; i < HEIGHT_ARRAY.length; i++) {
            // Each later position i holds 139 + i: position 1 is 140, 31 is 170 and 81, the last
            // of the 82, is 220.
            HEIGHT_ARRAY[i] = 139 + i;
        }
        marriageMap.put(1, "未婚");
        marriageMap.put(2, "离异");
        marriageMap.put(3, "丧偶");
        incomeMap.put(1, "2000元以下");
        incomeMap.put(2, "2000-5000元");
        incomeMap.put(3, "5000-10000元");
        incomeMap.put(4, "10000-20000元");
        incomeMap.put(5, "20000元以上");
    }

    /**
     * Every setter and getter here goes through this one private file; under a different name they
     * would start from an empty store.
     */
    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE);
    }

    public static void setRegTime(Context context, long time) {
        // commit writes synchronously and returns whether it worked; the result isn't used here.
        getSp(context).edit().putLong("reg_time", time).commit();
    }

    public static void setDispWidthHeight(Context context, int width, int height) {
        // Both values go in one edit, so a reader never sees a new width with an old height.
        getSp(context).edit().putInt("disp_width", width).putInt("disp_height", height).commit();
    }

    public static int getDispWidth(Context context) {
        // Until setDispWidthHeight has run, this is the live width in pixels for the current
        // configuration; after that it is the stored value, even if the screen has rotated since.
        return getSp(context).getInt("disp_width", context.getResources().getDisplayMetrics().widthPixels);
    }

    public static int getDispHeight(Context context) {
        // Same fallback as getDispWidth, applied to the height.
        return getSp(context).getInt("disp_height", context.getResources().getDisplayMetrics().heightPixels);
    }
}

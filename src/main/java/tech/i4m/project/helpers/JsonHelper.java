/*
 * Overloads that put a boolean, int, double or string under a key in a JSONObject and return that
 * same object, so calls can be chained. A failed put is swallowed and leaves the object unchanged.
 */
package tech.i4m.project.helpers;

import android.util.Log;

import org.json.JSONObject;

public class JsonHelper {

    private static boolean logging = false;

    public static JSONObject addJson(JSONObject jsonObj, String title, boolean content) {
        try {
            jsonObj.put(title, content);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at addJson", e);
            }
        }
        return jsonObj;
    }

    public static JSONObject addJson(JSONObject jsonObj, String title, int content) {
        try {
            jsonObj.put(title, content);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at addJson", e);
            }
        }
        return jsonObj;
    }

    public static JSONObject addJson(JSONObject jsonObj, String title, double content) {
        try {
            // JSONObject rejects NaN and infinite doubles with an exception, so such values are
            // dropped without notice.
            jsonObj.put(title, content);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at addJson", e);
            }
        }
        return jsonObj;
    }

    public static JSONObject addJson(JSONObject jsonObj, String title, String content) {
        try {
            // A null string removes any existing mapping for the key instead of storing a value.
            jsonObj.put(title, content);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at addJson", e);
            }
        }
        return jsonObj;
    }

}

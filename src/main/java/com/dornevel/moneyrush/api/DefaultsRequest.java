/*
 * Fetches server defaults with a GET and applies two of them. It runs a version check that may
 * show an update dialog, and it stores the all-in minimum level in a static field. The caller's
 * callback is posted to the UI thread after every outcome: success, request failure or parse
 * failure.
 */
package com.dornevel.moneyrush.api;

import com.dornevel.moneyrush.activity.MainActivity;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONObject;

public class DefaultsRequest {
    private static final String CURRENT_VERSION = "android_current_version";
    private static final String MIN_SUPPORTED_VERSION = "android_min_supported_version";
    
    private static final String ALLIN_MIN_LEVEL_FIELD = "allin_min_level";
    /**
     * Keeps Java's default of 0 until a defaults reply that contains allin_min_level arrives.
     */
    public static int ALLIN_MIN_LEVEL;
    
    public void perform(final MainActivity main, final Runnable callback) {
        AsyncHttpGet get = new AsyncHttpGet(UrlConstants.DEFAULTS);
        AsyncHttpClient.getDefaultInstance().executeJSONObject(get, new AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, final JSONObject jsonResult) {
                if (e==null) {
                    try {
                        if (jsonResult.has(CURRENT_VERSION)) {
                            // Compares integer version codes. For example, with installed 12 and
                            // current 14, a minimum supported of 13 gives an important update and
                            // a minimum of 12 gives an optional one. With installed 14, nothing is
                            // shown.
                            int version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;
                            if (version < jsonResult.getInt(CURRENT_VERSION)) {
                                // If the reply has the current version but no minimum, getInt
                                // throws, the dialog is skipped, and the empty catch swallows the
                                // exception.
                                boolean importantUpdate = version < jsonResult.getInt(MIN_SUPPORTED_VERSION);
                                main.showUpdateDialog(importantUpdate);
                            }
                        }
                        if (jsonResult.has(ALLIN_MIN_LEVEL_FIELD)) {
                            ALLIN_MIN_LEVEL = jsonResult.getInt(ALLIN_MIN_LEVEL_FIELD);
                        }
                    } catch (Exception ex) {}
                }
                // Sits outside the error check so the caller continues even when the defaults
                // could not be loaded.
                main.runOnUiThread(callback);
            }
        });
    }
}

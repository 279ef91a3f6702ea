/*
 * Buys one asset over HTTP. perform posts the asset id and token as JSON to the buy-asset
 * endpoint. On success it adds the server's list of bought asset ids to main.user.boughtAssets and
 * asks the activity to refresh its asset views. Any failure while building the body, sending the
 * request or reading the reply ends in main.showSomeError().
 */
package com.dornevel.moneyrush.api;

import com.dornevel.moneyrush.activity.MainActivity;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyAssetRequest {

    /**
     * Returns at once and delivers the result later through the callback. The token is passed in
     * here, while PurchaseRequest reads it from main.user.
     */
    public void perform(final MainActivity main, final int id, String token) {
        AsyncHttpPost post = new AsyncHttpPost(UrlConstants.BUY_ASSET);
        JSONObject json = new JSONObject();
        try {
            json.put("assetId", id);
            json.put("token", token);
        } catch (final JSONException e) {
            main.showSomeError();
            return;
        }
        post.setBody(new JSONObjectBody(json));
        AsyncHttpClient.getDefaultInstance().executeJSONObject(post, new AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, final JSONObject jsonResult) {
                if (e!=null) {
                    main.showSomeError();
                    return;
                }
                // The reply is applied on the UI thread because it changes main.user and triggers
                // view updates.
                main.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            JSONObject msg = jsonResult.getJSONObject("message");
                            if (msg.has("boughtAssets")) {
                                // boughtAssets arrives as a string that holds a JSON array, so it
                                // is read with getString and parsed again; for example, "[3,7]"
                                // adds 3 and then 7. Whether a repeated id is stored twice depends
                                // on the collection type of boughtAssets.
                                JSONArray assets = new JSONArray(msg.getString("boughtAssets"));
                                for(int i=0;i<assets.length();++i)
                                    main.user.boughtAssets.add(assets.getInt(i));
                            }
                            // Runs even when the reply has no boughtAssets, so the views refresh
                            // after every reply that parses.
                            main.notifyAssets();
                        } catch (JSONException e) {
                            main.showSomeError();
                        }
                    }
                });
            }
        });
    }
}

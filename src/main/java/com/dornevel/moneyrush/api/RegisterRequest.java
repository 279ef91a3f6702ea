/*
 * Logs the user in with their Google identity. perform posts the name, email, Google id, Google
 * token and avatar to the login endpoint. It stores the session token from the reply on main.user,
 * saves it, and tells the activity that login has finished. An error at any step shows the generic
 * error and leaves the stored token unchanged.
 */
package com.dornevel.moneyrush.api;

import com.dornevel.moneyrush.activity.MainActivity;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest {

    public void perform(final MainActivity main, String name, String email, String googleId, String googleToken, String avatar) {
        AsyncHttpPost post = new AsyncHttpPost(UrlConstants.AUTH);
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("email", email);
            json.put("googleId", googleId);
            json.put("googleToken", googleToken);
            json.put("avatar", avatar);
        } catch (JSONException e) {
            main.showSomeError();
            return;
        }
        post.setBody(new JSONObjectBody(json));
        AsyncHttpClient.getDefaultInstance().executeJSONObject(post, new AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject jsonResult) {
                if (e!=null) {
                    main.showSomeError();
                } else {
                    try {
                        // The token is set and saved before onLoginComplete, so code reached from
                        // there can read it from main.user. Unlike the other requests, this
                        // handler runs on the callback's thread instead of being posted to the UI
                        // thread.
                        main.user.token = jsonResult.getJSONObject("message").getString("token");
                        main.user.save(main);
                        main.onLoginComplete();
                    } catch (JSONException e1) {
                        main.showSomeError();
                    }
                }
            }
        });
    }
}

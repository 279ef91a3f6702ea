/*
 * Reports an in-app purchase of coins or crystals to the server. perform posts the user's token
 * and the amount, under a key chosen by isCoins. It then stores the balance from the reply, saves
 * the user and refreshes the profile. Last, it calls the caller's callback with the same isCoins
 * flag. The callback runs only after a reply that parses; every failure goes to
 * main.showSomeError() instead.
 */
package com.dornevel.moneyrush.api;

import com.dornevel.moneyrush.activity.MainActivity;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRequest {
    public interface PurchaseSentToServerCallback {
        /**
         * Receives the currency that was sent, so one listener can handle both kinds of purchase.
         */
        public void onPurchaseSentToServerCallback(boolean isCoins);
    }

    public void perform(final MainActivity main, final boolean isCoins, int amount, final PurchaseSentToServerCallback callback) {
        AsyncHttpPost post = new AsyncHttpPost(UrlConstants.PURCHASE);
        JSONObject json = new JSONObject();
        try {
            json.put("token", main.user.token);
            // The key is either "coins" or "crystals", so the key that is present tells the server
            // the currency. The amount is sent unchanged.
            json.put(isCoins?"coins":"crystals", amount);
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
                main.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            // Only the balance is taken from the reply; the crystal count is not
                            // updated here.
                            main.user.balance = jsonResult.getJSONObject("message").getDouble("balance");
                            main.user.save(main);
                            main.showProfile();
                        } catch (JSONException e) {
                            main.showSomeError();
                            // Returning here stops the callback from running when the reply lacks
                            // message.balance.
                            return;
                        }
                        callback.onPurchaseSentToServerCallback(isCoins);
                    }
                });
            }
        });
    }
}

/*
 * Keeps a websocket session with the game server and turns its messages into updates on the main
 * activity. The constructor connects at once. onCompleted receives the socket, sends the user's
 * token as the first message, then asks for the leaderboard. Each incoming text is posted to the
 * UI thread, and onMessage dispatches it by its action field. When a connection fails or closes,
 * onClose schedules a reconnect after 250 ms unless forceClosed is set or the user is no longer
 * authorized.
 */
package com.dornevel.moneyrush.api;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.dto.Asset;
import com.dornevel.moneyrush.dto.Bet;
import com.dornevel.moneyrush.dto.Point;
import com.dornevel.moneyrush.dto.User;
import com.google.android.gms.games.Games;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Socket implements AsyncHttpClient.WebSocketConnectCallback {

    /**
     * Not assigned in this class. While it is true, onClose does not reconnect.
     */
    public boolean forceClosed;

    /**
     * Called on the first profile message after construction and then dropped, so it fires only
     * once.
     */
    public interface ConnectionRestoredCallback {
        public void onConnectionRestored();
    }

    /**
     * Envelope keys and action names. Each outgoing message is an object with an action string and
     * a message object, and onMessage expects the same shape.
     */
    public static final String MESSAGE = "message";
    public static final String ERROR = "error";
    private static final String POINT = "point";
    private static final String PROFILE = "profile";
    private static final String ASSETS = "assets";
    private static final String ASSET_HISTORY = "asset_history";
    private static final String TOKEN = "token";
    private static final String BET = "bet";
    private static final String SUBSCRIBE = "subscribe";
    public static final String RELOGIN = "relogin";
    public static final String BET_FINISHED = "betFinished";
    public static final String ACTION = "action";
    public static final String ACTIVE_BETS = "active_bets";
    public static final String GET_FAME = "get_fame";
    public static final String LEADERBOARD = "fame";

    private MainActivity main;
    /**
     * Stays null until the first successful connect. openAsset, bet and getLeaderboard call send
     * on it, so they need a connection first.
     */
    private WebSocket socket;
    private ConnectionRestoredCallback connectionRestoredCallback;

    public Socket(MainActivity main, ConnectionRestoredCallback connectionRestoredCallback) {
        this.main = main;
        this.connectionRestoredCallback = connectionRestoredCallback;
        connect();
    }

    private void connect() {
        // The websocket lives on the same host as the HTTP API, encrypted (wss) where the API is
        String ws = UrlConstants.HOST.replaceFirst("^http", "ws") + UrlConstants.SOCKET;
        AsyncHttpClient.getDefaultInstance().websocket(ws, null, this);
        // Shown on every connect, reconnects included; only an assets message hides it again.
        main.showSplash();
    }

    private void onMessage(String s) {
        try {
            JSONObject json = new JSONObject(s);
            // A missing action or message throws JSONException, which the catch at the end reports
            // as a toast.
            String action = json.getString(ACTION);
            JSONObject msg = json.getJSONObject(MESSAGE);
            switch(action) {
                case PROFILE:
                    main.user.balance = msg.getDouble("balance");
                    main.user.crystalCount = msg.getInt("crystalCount");
                    main.user.email = msg.getString("email");
                    main.user.name = msg.getString("name");
                    main.user.hasPurchases = msg.getBoolean("hasPurchases");
                    main.user.currentTurnover = msg.getInt("currentTurnover");
                    main.user.prevLevelTurnover = msg.getInt("prevLevelTurnover");
                    main.user.nextLevelTurnover = msg.getInt("nextLevelTurnover");
                    // As in BuyAssetRequest, boughtAssets is a JSON array encoded inside a string.
                    if (msg.has("boughtAssets")) {
                        JSONArray assets = new JSONArray(msg.getString("boughtAssets"));
                        for(int i=0;i<assets.length();++i)
                            main.user.boughtAssets.add(assets.getInt(i));
                    }
                    int newLevel = msg.getInt("level");
                    // level is null before the first profile, so that first profile only records
                    // the level. A later profile with a different value, such as 4 then 5,
                    // triggers onNewLevel.
                    boolean newLevelToast = main.user.level!=null && main.user.level != newLevel;
                    main.user.level = newLevel;
                    if (newLevelToast) {
                        main.onNewLevel();
                    }
                    main.showProfile();
                    if (connectionRestoredCallback!=null) {
                        connectionRestoredCallback.onConnectionRestored();
                        connectionRestoredCallback = null;
                    }
                    // Scores go to the Google Play Games leaderboards only while the API client is
                    // connected. The balance is rounded to a whole number, so 1234.5 becomes 1235.
                    if (main.getGoogleApiClient() != null && main.getGoogleApiClient().isConnected()) {
                        Games.Leaderboards.submitScore(main.getGoogleApiClient(), main.getString(R.string.leaderboard_level), newLevel);
                        Games.Leaderboards.submitScore(main.getGoogleApiClient(), main.getString(R.string.leaderboard_money), Math.round(main.user.balance));
                    }
                    main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("has_purchases", main.user.hasPurchases).commit();
                break;
                case ASSETS:
                    // dataReady and the hidden splash are set before parsing, so they hold even if
                    // an asset entry then fails to parse. The asset list is replaced, not merged.
                    main.dataReady = true;
                    main.hideSplash();
                    JSONArray assetsJson = msg.getJSONArray("assets");
                    main.assets.clear();
                    for(int i=0;i<assetsJson.length();++i) {
                        Asset asset = new Asset(assetsJson.getJSONObject(i));
                        main.assets.add(asset);
                    }
                    main.notifyAssets();
                break;
                case POINT:
                    Point point = Point.json2point(msg);
                    // Points for other assets are dropped. currentAsset is dereferenced here, so
                    // it must be set before point messages arrive.
                    if (msg.getLong("assetId") == main.currentAsset.id)
                        main.addPoint(point);
                    break;
                case ASSET_HISTORY:
                    // History replaces the graph's data through initGraph, while single point
                    // messages are appended through addPoint.
                    JSONArray pointsJson = msg.getJSONArray("points");
                    List<Point> points = new ArrayList<>();
                    for(int i=0;i<pointsJson.length();++i) {
                        points.add(Point.json2point(pointsJson.getJSONObject(i)));
                    }
                    main.initGraph(points);
                    break;
                case BET_FINISHED:
                    Bet bet = new Bet(msg);
                    main.onBetFinished(bet);
                    // Only wins are submitted, rounded in the same way as the balance.
                    if (bet.status==Bet.WIN && main.getGoogleApiClient()!=null && main.getGoogleApiClient().isConnected()) {
                        Games.Leaderboards.submitScore(main.getGoogleApiClient(), main.getString(R.string.leaderboard_biggest_win), Math.round(bet.resultAmount));
                    }
                    break;
                case LEADERBOARD:
                    // Leaderboard replies are parsed only while the lobby exists; otherwise they
                    // are ignored.
                    if (main.getLobby()!=null) {
                        List<User> users = new ArrayList<>();
                        JSONArray userJson = msg.getJSONArray("users");
                        for (int i=0; i<userJson.length(); ++i) {
                            users.add(new User(userJson.getJSONObject(i)));
                        }
                        main.getLobby().onLeaderboardLoaded(users);
                    }
                    break;
                case ACTIVE_BETS:
                    JSONArray betJson = msg.getJSONArray("bets");
                    main.activeBets.clear();
                    for(int i=0;i<betJson.length(); ++i) {
                        Bet b = new Bet(betJson.getJSONObject(i));
                        // Only bets on the current asset are kept. The drained-balance check below
                        // counts every bet the server sent, so the drained screen appears only
                        // with no open bets on any asset and a balance under 1.0, such as 0.40.
                        if (b.assetId==main.currentAsset.id)
                            main.activeBets.add(b);
                    }
                    if (betJson.length()==0 && main.user.balance < 1.0) {
                        main.showDrainedBalance();
                    }
                    main.notifyActiveBets();
                    break;
                case RELOGIN:
                    // The token is cleared and saved before auth() runs, so the login flow starts
                    // without the rejected token.
                    main.user.token = null;
                    main.user.save(main);
                    main.auth();
                    break;
                case ERROR:
                    Toast.makeText(main, msg.getString(MESSAGE), Toast.LENGTH_LONG).show();
                    break;
                default:
                    // An unknown action shows the first entry of message.message when that entry
                    // is an array. Otherwise getJSONArray throws, and the exception text is shown
                    // as a toast.
                    if (msg.has(MESSAGE))
                        main.showToast(msg.getJSONArray(MESSAGE).getString(0));
            }
        } catch (JSONException e) {
            // Parse errors are shown to the user as raw exception text.
            Toast.makeText(main, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    private void onClose() {
        main.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Reconnect shortly unless the connection was closed on purpose
                if (!forceClosed && main.user.isAuthorized()) {
                    // The no-argument Handler binds to the current thread's looper, which is the
                    // UI thread's here because this code runs inside runOnUiThread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, 250);
                }
            }
        });
    }

    /**
     * If the closed callback fires, onClose still reconnects unless forceClosed is true or the
     * user is unauthorized.
     */
    public void closeConnection() {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void onCompleted(Exception e, WebSocket socket) {
        if (e != null) {
            // A timeout also asks the activity to check connectivity. Every failure then takes the
            // same reconnect path.
            if (e instanceof TimeoutException) {
                main.checkConnection();
            }
            onClose();
            return;
        }
        if (socket == null) {
            onClose();
            return;
        }

        // Replaced on each successful connect, so the send methods always use the newest
        // connection.
        this.socket = socket;

        socket.setStringCallback(new WebSocket.StringCallback() {

            public void onStringAvailable(final String s) {
                // Frames arrive on the library's thread. Dispatch is posted to the UI thread
                // because onMessage touches views and main's lists.
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(s);
                    }
                });
            }
        });
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                onClose();
            }
        });

        try {
            JSONObject json = new JSONObject();
            json.put(ACTION, TOKEN);
            JSONObject message = new JSONObject();
            // The token goes first; later requests on this socket carry no token of their own. It
            // is the value in main.user at connect time.
            message.put(TOKEN, main.user.token);
            json.put(MESSAGE, message);
            socket.send(json.toString());
            // The leaderboard is requested on every connect, reconnects included.
            getLeaderboard();
        } catch (JSONException e1) {
            main.showSomeError();
        }
    }

    /**
     * The subscribe request carries only the asset id; any data that follows is handled in
     * onMessage.
     */
    public void openAsset(long assetId) {
        try {
            JSONObject json = new JSONObject();
            JSONObject msg = new JSONObject();
            msg.put("assetId", assetId);
            json.put(MESSAGE, msg);
            json.put(ACTION, SUBSCRIBE);
            socket.send(json.toString());
        } catch (JSONException e) {
            main.showSomeError();
        }
    }

    /**
     * isPut picks the direction. No result comes back here; any outcome arrives as a later message
     * handled in onMessage.
     */
    public void bet(boolean isPut, int assetId, double strikeRate, double amount) {
        try {
            JSONObject json = new JSONObject();
            JSONObject msg = new JSONObject();
            msg.put("isPut", isPut);
            msg.put("assetId", assetId);
            msg.put("strikeRate", strikeRate);
            msg.put("amount", amount);
            json.put(MESSAGE, msg);
            json.put(ACTION, BET);
            socket.send(json.toString());
        } catch (JSONException e) {
            main.showSomeError();
        }
    }

    public void getLeaderboard() {
        try {
            JSONObject json = new JSONObject();
            JSONObject msg = new JSONObject();
            // Sent with an empty message object, so it keeps the same envelope shape as the other
            // requests.
            json.put(MESSAGE, msg);
            json.put(ACTION, GET_FAME);
            socket.send(json.toString());
        } catch (JSONException e) {
            main.showSomeError();
        }
    }
}

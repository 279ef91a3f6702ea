package com.dornevel.moneyrush.server;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ListenCallback;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the game's server, not the real one: the HTTP routes (defaults, login, purchase,
 * buyAsset) and the websocket route "socket" on one port of 127.0.0.1, with players, rates and
 * bets in memory. It answers exactly the frames the app reads, computed from what it is sent.
 * Rates move a small random step each second; a bet takes its stake at once and settles after the
 * asset's optionDuration. All its state lives on androidasync's server thread.
 */
public class GameServer {

    private static final int HISTORY_POINTS = 120;
    private static final int START_BALANCE = 1000;
    private static final int START_CRYSTALS = 5;
    private static final int LEVEL_TURNOVER = 1000;

    // Settings served by GET defaults.
    public int currentVersion = 1;
    public int minSupportedVersion = 1;
    public int allinMinLevel = 3;

    /** The 16 assets as served (assets.json beside this class); optionDuration is in seconds. */
    public final JSONArray assets;

    private final AsyncServer loop = AsyncServer.getDefault();
    private final AsyncHttpServer http = new AsyncHttpServer();
    private final Random random = new Random();
    private final Map<String, Player> playersByToken = new HashMap<String, Player>();
    private final Map<String, Player> playersByGoogleId = new HashMap<String, Player>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final List<AsyncSocket> connections = new ArrayList<AsyncSocket>();
    private final Map<Integer, List<JSONObject>> history = new HashMap<Integer, List<JSONObject>>();
    private AsyncServerSocket listener;
    private int port;
    private boolean running;

    private static class Player {
        String token;
        String name;
        String email;
        String avatar;
        double balance = START_BALANCE;
        int crystalCount = START_CRYSTALS;
        double turnover;
        boolean hasPurchases;
        List<Integer> boughtAssets = new ArrayList<Integer>();
        List<JSONObject> bets = new ArrayList<JSONObject>();
    }

    private static class Session {
        WebSocket socket;
        Player player;
        int assetId;
    }

    public GameServer() throws IOException, JSONException {
        assets = new JSONArray(read(GameServer.class.getResourceAsStream("assets.json")));
        long now = System.currentTimeMillis();
        for (int i = 0; i < assets.length(); ++i) {
            JSONObject asset = assets.getJSONObject(i);
            List<JSONObject> points = new ArrayList<JSONObject>();
            double rate = asset.getDouble("rate");
            for (int s = HISTORY_POINTS; s > 0; --s) {
                rate = nextRate(rate);
                points.add(point(asset, rate, now - s * 1000L));
            }
            history.put(asset.getInt("id"), points);
        }
        routes();
    }

    /**
     * Listens on 127.0.0.1 only.
     */
    public GameServer start(int port) throws IOException {
        this.port = port;
        running = true;
        final ListenCallback accept = http.getListenCallback();
        listener = loop.listen(InetAddress.getByName("127.0.0.1"), port, new ListenCallback() {
            @Override
            public void onAccepted(AsyncSocket socket) {
                connections.add(socket);
                accept.onAccepted(socket);
            }

            @Override
            public void onListening(AsyncServerSocket socket) {
                accept.onListening(socket);
            }

            @Override
            public void onCompleted(Exception ex) {
                accept.onCompleted(ex);
            }
        });
        loop.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick();
                    loop.postDelayed(this, 1000);
                }
            }
        }, 1000);
        return this;
    }

    /**
     * Stops listening and closes every connection. The loop lets go of the port at its next
     * select, so this returns once the port is free for the server that starts next.
     */
    public void stop() throws InterruptedException {
        loop.run(new Runnable() {
            @Override
            public void run() {
                running = false;
                if (listener != null) {
                    listener.stop();
                }
                closeAll();
                for (AsyncSocket connection : connections) {
                    connection.close();
                }
            }
        });
        for (int wait = 0; wait < 500 && !free(port); ++wait) {
            Thread.sleep(10);
        }
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes every websocket from the server's side, as a restart of the server would.
     */
    public void closeSockets() {
        loop.run(new Runnable() {
            @Override
            public void run() {
                closeAll();
            }
        });
    }

    /**
     * Sends a frame to every socket of the player that holds this token.
     */
    public void push(final String token, final String action, final JSONObject message) {
        loop.run(new Runnable() {
            @Override
            public void run() {
                Player player = playersByToken.get(token);
                if (player != null) {
                    sendToPlayer(player, action, message);
                }
            }
        });
    }

    private void closeAll() {
        for (Session session : new ArrayList<Session>(sessions)) {
            session.socket.close();
        }
        sessions.clear();
    }

    private void routes() {
        http.get("/defaults", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    response.send(new JSONObject()
                            .put("android_current_version", currentVersion)
                            .put("android_min_supported_version", minSupportedVersion)
                            .put("allin_min_level", allinMinLevel));
                } catch (JSONException e) {
                    response.code(500).end();
                }
            }
        });
        http.post("/login", new JsonRoute() {
            @Override
            JSONObject answer(JSONObject body) throws JSONException {
                String googleId = body.getString("googleId");
                Player player = playersByGoogleId.get(googleId);
                if (player == null) {
                    player = new Player();
                    player.token = UUID.randomUUID().toString();
                    playersByGoogleId.put(googleId, player);
                    playersByToken.put(player.token, player);
                }
                player.name = body.optString("name", "Trader");
                player.email = body.optString("email", "");
                player.avatar = body.optString("avatar", "");
                return new JSONObject().put("token", player.token);
            }
        });
        http.post("/purchase", new JsonRoute() {
            @Override
            JSONObject answer(JSONObject body) throws JSONException {
                Player player = player(body);
                player.balance += body.optInt("coins", 0);
                player.crystalCount += body.optInt("crystals", 0);
                player.hasPurchases = true;
                sendProfile(player);
                return new JSONObject().put("balance", player.balance);
            }
        });
        http.post("/buyAsset", new JsonRoute() {
            @Override
            JSONObject answer(JSONObject body) throws JSONException {
                Player player = player(body);
                JSONObject asset = asset(body.getInt("assetId"));
                int price = asset.getInt("crystalCount");
                if (player.crystalCount >= price && !player.boughtAssets.contains(asset.getInt("id"))) {
                    player.crystalCount -= price;
                    player.boughtAssets.add(asset.getInt("id"));
                    sendProfile(player);
                }
                return new JSONObject().put("boughtAssets", new JSONArray(player.boughtAssets).toString());
            }
        });
        http.websocket("/socket", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(WebSocket webSocket, AsyncHttpServerRequest request) {
                final Session session = new Session();
                session.socket = webSocket;
                sessions.add(session);
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        sessions.remove(session);
                    }
                });
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        try {
                            JSONObject frame = new JSONObject(s);
                            onFrame(session, frame.getString("action"), frame.optJSONObject("message"));
                        } catch (JSONException e) {
                            sendError(session, "Bad frame: " + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * A POST route that reads a JSON body and answers {message: ...}, or an error frame.
     */
    private abstract class JsonRoute implements HttpServerRequestCallback {
        abstract JSONObject answer(JSONObject body) throws JSONException;

        @Override
        public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
            try {
                if (!(request.getBody() instanceof JSONObjectBody)) {
                    throw new JSONException("A JSON body is expected");
                }
                response.send(new JSONObject().put("message", answer(((JSONObjectBody) request.getBody()).get())));
            } catch (JSONException e) {
                response.code(400).send(errorFrame(e.getMessage()));
            }
        }
    }

    private void onFrame(Session session, String action, JSONObject message) throws JSONException {
        switch (action) {
            case "token":
                session.player = playersByToken.get(message.optString("token"));
                if (session.player == null) {
                    relogin(session);
                } else {
                    send(session, "profile", profile(session.player));
                    send(session, "assets", new JSONObject().put("assets", assets));
                }
                break;
            case "get_fame":
                send(session, "fame", new JSONObject().put("users", fame()));
                break;
            case "subscribe":
                session.assetId = message.getInt("assetId");
                send(session, "asset_history", new JSONObject().put("points", new JSONArray(history.get(session.assetId))));
                if (session.player != null) {
                    send(session, "active_bets", activeBets(session.player));
                }
                break;
            case "bet":
                if (session.player == null) {
                    relogin(session);
                } else {
                    bet(session.player, message);
                }
                break;
            default:
                sendError(session, "Unknown action " + action);
        }
    }

    private void bet(final Player player, JSONObject message) throws JSONException {
        double amount = message.getDouble("amount");
        final JSONObject asset = asset(message.getInt("assetId"));
        if (amount <= 0 || amount > player.balance) {
            sendToPlayer(player, "error", errorMessage("Insufficient funds"));
            return;
        }
        long now = System.currentTimeMillis();
        final JSONObject bet = new JSONObject()
                .put("assetId", asset.getInt("id"))
                .put("isPut", message.getBoolean("isPut"))
                .put("amount", amount)
                .put("strikeRate", message.getDouble("strikeRate"))
                .put("strikeTime", now)
                .put("expirationTime", now + asset.getInt("optionDuration") * 1000L)
                .put("status", 0);
        player.balance -= amount;
        player.bets.add(bet);
        sendProfile(player);
        sendActiveBets(player);
        loop.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    try {
                        settle(player, asset, bet);
                    } catch (JSONException e) {
                        sendToPlayer(player, "error", errorMessage(e.getMessage()));
                    }
                }
            }
        }, asset.getInt("optionDuration") * 1000L);
    }

    /**
     * A call wins above the strike, a put below; an equal rate is a draw that gives the stake
     * back. A win pays the stake plus its yield.
     */
    private void settle(Player player, JSONObject asset, JSONObject bet) throws JSONException {
        double rate = currentRate(asset.getInt("id"));
        double strike = bet.getDouble("strikeRate");
        double amount = bet.getDouble("amount");
        int status;
        double result;
        if (rate == strike) {
            status = 2;
            result = amount;
        } else if (bet.getBoolean("isPut") == (rate < strike)) {
            status = 1;
            result = amount + amount * asset.getInt("yield") / 100;
        } else {
            status = 3;
            result = 0;
        }
        bet.put("status", status).put("resultAmount", result).put("expirationRate", rate);
        player.bets.remove(bet);
        player.balance += result;
        player.turnover += amount;
        sendToSubscribed(player, "betFinished", bet);
        sendProfile(player);
        sendActiveBets(player);
    }

    private void tick() {
        long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < assets.length(); ++i) {
                JSONObject asset = assets.getJSONObject(i);
                List<JSONObject> points = history.get(asset.getInt("id"));
                JSONObject point = point(asset, nextRate(currentRate(asset.getInt("id"))), now);
                points.add(point);
                if (points.size() > HISTORY_POINTS) {
                    points.remove(0);
                }
                for (Session session : sessions) {
                    if (session.assetId == asset.getInt("id")) {
                        send(session, "point", point);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private double nextRate(double rate) {
        double next = rate + rate * 0.0005 * (random.nextDouble() * 2 - 1);
        return Math.round(next * 100000) / 100000.0;
    }

    private double currentRate(int assetId) throws JSONException {
        List<JSONObject> points = history.get(assetId);
        return points.get(points.size() - 1).getDouble("value");
    }

    private static JSONObject point(JSONObject asset, double rate, long time) {
        try {
            return new JSONObject()
                    .put("assetId", asset.getInt("id"))
                    .put("assetName", asset.getString("name"))
                    .put("value", rate)
                    .put("time", time);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject asset(int id) throws JSONException {
        for (int i = 0; i < assets.length(); ++i) {
            if (assets.getJSONObject(i).getInt("id") == id) {
                return assets.getJSONObject(i);
            }
        }
        throw new JSONException("Unknown asset " + id);
    }

    private Player player(JSONObject body) throws JSONException {
        Player player = playersByToken.get(body.optString("token"));
        if (player == null) {
            throw new JSONException("Unknown token");
        }
        return player;
    }

    /**
     * Level n spans the turnover from 1000 (n-1)^2 to 1000 n^2.
     */
    private JSONObject profile(Player player) throws JSONException {
        int level = (int) Math.sqrt(player.turnover / LEVEL_TURNOVER) + 1;
        return new JSONObject()
                .put("balance", player.balance)
                .put("crystalCount", player.crystalCount)
                .put("email", player.email)
                .put("name", player.name)
                .put("hasPurchases", player.hasPurchases)
                .put("currentTurnover", (int) player.turnover)
                .put("prevLevelTurnover", LEVEL_TURNOVER * (level - 1) * (level - 1))
                .put("nextLevelTurnover", LEVEL_TURNOVER * level * level)
                .put("boughtAssets", new JSONArray(player.boughtAssets).toString())
                .put("level", level);
    }

    private JSONArray fame() throws JSONException {
        List<Player> players = new ArrayList<Player>(playersByToken.values());
        Collections.sort(players, new Comparator<Player>() {
            @Override
            public int compare(Player lhs, Player rhs) {
                return Double.compare(rhs.balance, lhs.balance);
            }
        });
        JSONArray users = new JSONArray();
        for (Player player : players.subList(0, Math.min(100, players.size()))) {
            users.put(new JSONObject().put("name", player.name).put("balance", player.balance).put("avatar", player.avatar));
        }
        return users;
    }

    private JSONObject activeBets(Player player) throws JSONException {
        return new JSONObject().put("bets", new JSONArray(player.bets));
    }

    private void sendActiveBets(Player player) throws JSONException {
        sendToSubscribed(player, "active_bets", activeBets(player));
    }

    /**
     * Only to the sockets that have subscribed to an asset: the app reads active and finished
     * bets against the asset it shows.
     */
    private void sendToSubscribed(Player player, String action, JSONObject message) {
        for (Session session : sessions) {
            if (session.player == player && session.assetId != 0) {
                send(session, action, message);
            }
        }
    }

    private void sendProfile(Player player) throws JSONException {
        sendToPlayer(player, "profile", profile(player));
    }

    private void sendToPlayer(Player player, String action, JSONObject message) {
        for (Session session : sessions) {
            if (session.player == player) {
                send(session, action, message);
            }
        }
    }

    /**
     * The app clears its token on relogin and expects the server to drop the socket.
     */
    private static void relogin(Session session) {
        send(session, "relogin", new JSONObject());
        session.socket.close();
    }

    private void sendError(Session session, String text) {
        send(session, "error", errorMessage(text));
    }

    private static JSONObject errorMessage(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject errorFrame(String text) {
        try {
            return new JSONObject().put("action", "error").put("message", errorMessage(text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(Session session, String action, JSONObject message) {
        try {
            session.socket.send(new JSONObject().put("action", action).put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

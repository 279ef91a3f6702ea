package com.dornevel.moneyrush;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.server.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the app in its host, Robolectric, as Android starts it (the manifest's launcher
 * activity), and does the host's part and no more: the game server stand-in on 127.0.0.1 with the
 * host setting pointed at it, a Google account with a token on the device, and the answers of
 * the device's media player and sound pool. It prints what the lobby shows and saves a screenshot
 * of the window to target/lobby.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static final String HOST_SETTING = "moneyrush.host";
    public static final String TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
    /**
     * Set once, when the class loads, so every caller in the same JVM sees the same port as the
     * host setting.
     */
    public static final int PORT = port();

    public static void main(String[] args) {
        // JUnitCore honours the class's RunWith annotation, so the test gets the Robolectric
        // environment even when run from main.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only if every test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The stand-in server's port on 127.0.0.1, free when first asked for; the host setting points
     * the app at it.
     */
    private static synchronized int port() {
        // A host setting already given, for example with -D on the command line, is kept; a fresh
        // port is chosen only when none is set.
        if (System.getProperty(HOST_SETTING) == null) {
            // Port 0 makes the OS pick a free port. The socket is closed at the end of the try
            // block, so the server can bind that port later.
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty(HOST_SETTING, "http://127.0.0.1:" + socket.getLocalPort() + "/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String host = System.getProperty(HOST_SETTING);
        return Integer.parseInt(host.replaceAll(".*:(\\d+)/?$", "$1"));
    }

    public static GameServer startServer() throws Exception {
        return new GameServer().start(PORT);
    }

    /**
     * Puts a Google account on the device, with the token that sign-in asks for.
     */
    public static void addGoogleAccount(Context context, String name, String token) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(name, "com.google");
        accountManager.addAccountExplicitly(account, null, null);
        // The token is stored with TOKEN_SCOPE as its auth token type. A request for any other
        // type finds no token here.
        accountManager.setAuthToken(account, TOKEN_SCOPE, token);
    }

    /**
     * The device plays any media the app asks for, one second long.
     */
    public static void provideMedia() {
        // The provider is static, so it answers every shadowed MediaPlayer in the process,
        // whatever its data source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The media lasts 1000 ms, with a preparation delay of 0.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    /**
     * Launches the manifest's launcher activity.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest's launcher entry. If there is none, the result
        // is null and the next line fails with a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // its views exist when this returns.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /**
     * The sound pool reports each effect loaded, as a device does once it has decoded them.
     */
    public static void loadSounds(MainActivity main) throws IllegalAccessException {
        // Every field of R.raw is a static int resource id, so getInt(null) reads it without an
        // instance.
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            // menu and game are left out; every other raw id is reported as loaded with success
            // true.
            if (id != R.raw.menu && id != R.raw.game) {
                // main.sounds.pool must already exist, so this can be called only after launch().
                shadowOf(main.sounds.pool).notifyResourceLoaded(id, true);
            }
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds.
     */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Each turn moves the looper clock 10 ms ahead and runs what is due. It then sleeps 10
            // ms of real time so work on other threads, such as server replies, can arrive. The
            // deadline can be overshot by up to one turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static boolean lobbyShown(MainActivity main) {
        // A missing lobby fragment short-circuits to false before getView() is called.
        return main.getLobby() != null && main.getLobby().getView() != null
                && main.findViewById(R.id.splash).getVisibility() == View.GONE;
    }

    @Test
    public void start() throws Exception {
        GameServer server = startServer();
        try {
            // The account is added before launch so it is already on the device when the activity
            // starts.
            addGoogleAccount(RuntimeEnvironment.getApplication(), "trader@example.com", "device-token");
            provideMedia();
            final MainActivity main = (MainActivity) launch().get();
            loadSounds(main);
            // The wait also covers the leaderboard adapter, because print() reads it and would
            // otherwise fail on null.
            waitFor("the lobby and its leaderboard", 20000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return lobbyShown(main)
                            && ((ListView) main.findViewById(R.id.fameListView)).getAdapter() != null;
                }
            });
            print(main);
            screenshot(main, new File("target/lobby.png"));
        } finally {
            // Runs even when launching or waiting throws, so the port is not left bound.
            server.stop();
        }
    }

    private static String text(View parent, int id) {
        // The view must exist and be a TextView; otherwise this throws NullPointerException or
        // ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void print(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        // Leaderboard rows also use R.id.balance, so the top bar balance is searched only under
        // topBar.
        System.out.println("Balance: " + text(main.findViewById(R.id.topBar), R.id.balance)
                + " | " + text(screen, R.id.level) + " | Crystals: " + text(screen, R.id.crystalBalance));
        ViewPager pager = (ViewPager) main.findViewById(R.id.assetGrid);
        int[] tiles = {R.id.asset1, R.id.asset2, R.id.asset3, R.id.asset4, R.id.asset5, R.id.asset6, R.id.asset7, R.id.asset8};
        // Only the pages the pager currently holds as children are printed, and they are numbered
        // by child order.
        for (int p = 0; p < pager.getChildCount(); ++p) {
            View page = pager.getChildAt(p);
            StringBuilder row = new StringBuilder("Page " + (p + 1) + ":");
            for (int tile : tiles) {
                View view = page.findViewById(tile);
                // Each tile prints its lvl text, with ", locked" added when its lock is visible,
                // for example " [3, locked]".
                row.append(" [").append(text(view, R.id.lvl))
                        .append(view.findViewById(R.id.lock).getVisibility() == View.VISIBLE ? ", locked]" : "]");
            }
            System.out.println(row);
        }
        ListAdapter fame = ((ListView) main.findViewById(R.id.fameListView)).getAdapter();
        for (int i = 0; i < fame.getCount(); ++i) {
            // A null convertView makes the adapter inflate a new row for each position.
            View row = fame.getView(i, null, null);
            System.out.println("Leaderboard: " + text(row, R.id.place) + ". " + text(row, R.id.name) + " " + text(row, R.id.balance));
        }
    }

    private static void screenshot(Activity activity, File file) throws IOException {
        View window = activity.getWindow().getDecorView();
        // The window must already be laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The parent directory, target, must exist; otherwise FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}

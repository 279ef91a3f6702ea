package com.dornevel.moneyrush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.fragment.TradeFragment;
import com.dornevel.moneyrush.server.GameServer;
import com.dornevel.moneyrush.view.GraphSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as the launcher does: the server stand-in on 127.0.0.1, the device's media
 * answered, MainActivity launched as the manifest's launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String ACCOUNT = "trader@example.com";

    protected GameServer server;
    protected ActivityController<? extends Activity> controller;
    protected MainActivity main;

    @Before
    public void startHost() throws Exception {
        server = Launcher.startServer();
        Launcher.provideMedia();
    }

    /**
     * The app closes its connection on purpose before the server goes, so it does not reconnect
     * to the next test's server.
     */
    @After
    public void stopHost() throws InterruptedException {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch() throws Exception {
        controller = Launcher.launch();
        main = (MainActivity) controller.get();
        Launcher.loadSounds(main);
        return main;
    }

    /**
     * Signs in with a Google account on the device and waits for the lobby.
     */
    protected MainActivity signIn() throws Exception {
        Launcher.addGoogleAccount(app(), ACCOUNT, "device-token");
        return launchToLobby();
    }

    protected MainActivity launchToLobby() throws Exception {
        launch();
        waitFor("the lobby", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Launcher.lobbyShown(main);
            }
        });
        return main;
    }

    protected void relaunch() throws Exception {
        controller.pause().stop().destroy();
        launchToLobby();
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        Launcher.waitFor(what, 15000, condition);
    }

    /**
     * Runs the main looper for the given time, its clock keeping pace.
     */
    protected void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected View view(int id) {
        return main.getWindow().getDecorView().findViewById(id);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected void waitForText(final View view, final String expected) throws Exception {
        waitFor("text " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(view).equals(expected);
            }
        });
    }

    protected void waitForToast(final String toast) throws Exception {
        waitFor("toast " + toast, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(toast);
            }
        });
    }

    /**
     * The newest dialog of this type that was shown, null if none. Dialogs that close themselves
     * may be closed already: view animations move the looper's clock ahead.
     */
    protected static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; --i) {
            if (type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    protected <T extends Dialog> T waitForDialog(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(type) != null;
            }
        });
        return shown(type);
    }

    protected void click(Dialog dialog, int id) throws InterruptedException {
        dialog.findViewById(id).performClick();
        idle(50);
    }

    protected static boolean hasPoints(GraphSurfaceView graph) {
        try {
            graph.getCurrentRate();
            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Whether a log line of this tag contains the text.
     */
    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the trade room of the lobby's first tile and waits for its graph history.
     */
    protected TradeFragment openTradeRoom() throws Exception {
        main.getLobby().getView().findViewById(R.id.asset1).findViewById(R.id.click).performClick();
        waitFor("the rate history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasPoints(main.getTradeRoom().graphView);
            }
        });
        return main.getTradeRoom();
    }
}

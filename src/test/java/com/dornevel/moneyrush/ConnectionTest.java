package com.dornevel.moneyrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dornevel.moneyrush.api.Socket;
import com.dornevel.moneyrush.view.GraphSurfaceView;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * The connection to the server and the crash reporter.
 */
public class ConnectionTest extends AppTest {

    @Test
    public void socketClosedByServerReconnects() throws Exception {
        signIn();
        assertEquals(16, main.assets.size());
        // Changes the server-side data, so only a fresh fetch after reconnecting can make the app
        // show yield 99.
        server.assets.getJSONObject(0).put("yield", 99);
        server.closeSockets();
        // The new connection sends the token again and gets the assets again, in their place.
        waitFor("the reconnection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.assets.get(0).yield == 99;
            }
        });
        // The count is still 16 rather than 32, which shows the fetched assets replaced the old
        // ones.
        assertEquals(16, main.assets.size());
    }

    @Test
    public void stopClosesOnPurposeAndResumeSubscribesAgain() throws Exception {
        signIn();
        final GraphSurfaceView graph = openTradeRoom().graphView;
        controller.pause().stop();
        // No points means getCurrentRate() threw, so stopping the activity cleared the graph.
        assertTrue(!hasPoints(graph));
        // A second of looper time passes while stopped, and the assets must still all be there
        // afterwards.
        idle(1000);
        assertEquals(16, main.assets.size());

        controller.start().resume();
        waitFor("the graph again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasPoints(graph);
            }
        });
    }

    @Test
    public void timeOutWhileOfflineShowsOfflineToast() throws Exception {
        signIn();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the device reports being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Calls the socket's completion handler directly with a timeout, with no real socket.
        new Socket(main, null).onCompleted(new TimeoutException(), null);
        waitForToast(main.getString(R.string.connection_error));
    }

    @Test
    public void uncaughtExceptionIsReportedAndHandedOnAtNextStart() throws Exception {
        launch();
        // An exception on a thread other than the main one goes to the default uncaught-exception
        // handler.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("worker failed");
            }
        });
        worker.start();
        // join waits until the handler has run, so the report file exists before the count below.
        worker.join();
        final File[] reports = main.getFilesDir().listFiles();
        // Exactly one file in the files directory means a single report was written.
        assertEquals(1, reports.length);

        controller.pause().stop().destroy();
        launch();
        waitFor("the report handed on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The File object from the first launch is kept; the report counts as handed on
                // once that file is gone.
                return !reports[0].exists();
            }
        });
        assertTrue(logged("Crashlytics", "worker failed"));
    }
}

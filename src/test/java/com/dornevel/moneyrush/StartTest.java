/*
 * Covers app start and sign-in against the test server: the splash and server defaults, version
 * checks, registration and the tutorial, sign-in failures, reuse of a stored token, what a session
 * fills in, recovery from a token the server no longer knows, and app-event logging. Server fields
 * are set before launch() so that the first requests already see them. Answers arrive
 * asynchronously and are polled with waitFor, and what the app stored is checked in the prefs and
 * games shared preferences.
 */
package com.dornevel.moneyrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dornevel.moneyrush.api.DefaultsRequest;
import com.dornevel.moneyrush.api.RegisterRequest;
import com.dornevel.moneyrush.dialog.TutorialDialog;
import com.dornevel.moneyrush.dialog.YesNoDialog;
import com.dornevel.moneyrush.dto.User;
import com.dornevel.moneyrush.view.TopBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Start, sign-in, session, app events.
 */
public class StartTest extends AppTest {

    @Test
    public void startShowsSplashAndAsksServerDefaults() throws Exception {
        // Set before launch so the defaults answer carries 7; the wait proves it was copied into
        // the static DefaultsRequest.ALLIN_MIN_LEVEL.
        server.allinMinLevel = 7;
        launch();
        assertEquals(View.VISIBLE, view(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.googleLogin).getVisibility());
        // The blick view must have an animation set while the splash shows.
        assertTrue(view(R.id.blick).getAnimation() != null);
        waitFor("the defaults", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DefaultsRequest.ALLIN_MIN_LEVEL == 7;
            }
        });
    }

    @Test
    public void newerVersionOffersUpdateAndClosesWhenUnsupported() throws Exception {
        // A server version of 2 is newer than the app, so start offers an update, and yes opens
        // the market details page of the package.
        server.currentVersion = 2;
        launch();
        click(waitForDialog(YesNoDialog.class), R.id.yes);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dornevel.moneyrush", store.getDataString());

        // A minimum supported version of 2 makes the app unsupported, so declining the update must
        // finish the activity.
        server.minSupportedVersion = 2;
        // The first activity is torn down before the second launch, so the awaited dialog belongs
        // to the new instance.
        controller.pause().stop().destroy();
        launch();
        click(waitForDialog(YesNoDialog.class), R.id.no);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newPlayerRegistersAndFinishesTutorial() throws Exception {
        signIn();
        // Registration stores the token in prefs, and a User built from the activity must read
        // back the same token.
        String token = main.getSharedPreferences("prefs", 0).getString("token", "");
        assertFalse(token.isEmpty());
        assertEquals(token, new User(main).token);

        TutorialDialog tutorial = waitForDialog(TutorialDialog.class);
        // Three clicks of next end the tutorial, which sets the newbie achievement in games and
        // tutorial_shown in prefs.
        for (int step = 0; step < 3; ++step) {
            click(tutorial, R.id.next);
        }
        assertTrue(main.getSharedPreferences("games", 0).getBoolean(main.getString(R.string.achievement_newbie), false));
        assertTrue(main.getSharedPreferences("prefs", 0).getBoolean("tutorial_shown", false));
    }

    @Test
    public void withoutGoogleAccountSignInShowsErrorDialog() throws Exception {
        // No account is added in this test, so sign-in cannot proceed and an alert asking for
        // sign-in appears.
        launch();
        waitFor("the error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Sign-in required"));
    }

    @Test
    public void signInErrorsShowErrorAndRegisterNoOne() throws Exception {
        // An account whose auth token can't be had.
        AccountManager.get(app()).addAccountExplicitly(new Account(ACCOUNT, "com.google"), null, null);
        launch();
        waitForToast(main.getString(R.string.some_error));
        // Waits a second after the toast, so a late registration would have shown up in
        // isAuthorized.
        idle(1000);
        assertFalse(main.user.isAuthorized());

        // A login answer without a token.
        ShadowToast.reset();
        // The toast record is cleared first, so the toast awaited next must come from this direct
        // register request, not from the failure above.
        new RegisterRequest().perform(main, "trader", ACCOUNT, null, "device-token", null);
        waitForToast(main.getString(R.string.some_error));
        assertFalse(main.user.isAuthorized());
    }

    @Test
    public void knownTokenConnectsWithoutSignIn() throws Exception {
        signIn();
        String token = main.user.token;
        // With the account gone, relaunch can only get the same token from the one stored by the
        // first sign-in.
        AccountManager.get(app()).removeAccountExplicitly(new Account(ACCOUNT, "com.google"));
        relaunch();
        assertEquals(token, main.user.token);
    }

    @Test
    public void sessionFillsTopBarLobbyAndLeaderboard() throws Exception {
        signIn();
        TopBar topBar = (TopBar) view(R.id.topBar);
        // A new player starts with $1000, level 1 and 5 crystals, and the session loads 16 assets.
        waitForText(topBar.findViewById(R.id.balance), "$1000");
        assertEquals("Level 1", text(view(R.id.level)));
        assertEquals("5", text(view(R.id.crystalBalance)));
        assertEquals(16, main.assets.size());
        // The leaderboard holds only this player, so its single row must show this player's name
        // and balance.
        waitFor("the leaderboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) view(R.id.fameListView)).getCount() == 1;
            }
        });
        // The row is built straight from the adapter, so it can be checked without the list being
        // laid out.
        View row = ((ListView) view(R.id.fameListView)).getAdapter().getView(0, null, null);
        assertEquals("trader", text(row.findViewById(R.id.name)));
        assertEquals("$1000", text(row.findViewById(R.id.balance)));
    }

    @Test
    public void unknownTokenSignsInAgain() throws Exception {
        // A token the server never issued is stored before sign-in; the app must drop it and
        // obtain a fresh one.
        app().getSharedPreferences("prefs", 0).edit().putString("token", "stale").commit();
        signIn();
        assertNotEquals("stale", main.user.token);
        assertFalse(main.user.token.isEmpty());

        // A restart of the server, which forgets tokens, while the lobby shows: the reconnected
        // socket gets relogin, sign-in gives a new token, and the new lobby fills its 16 tiles.
        final String token = main.user.token;
        // A new server replaces the old one and knows no tokens; giving the first asset yield 99
        // marks assets loaded from the new server, so the wait cannot pass on the old lobby.
        server.stop();
        server = Launcher.startServer();
        server.assets.getJSONObject(0).put("yield", 99);
        waitFor("the new lobby", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.user.isAuthorized() && !token.equals(main.user.token) && main.assets.get(0).yield == 99;
            }
        });
        // Lets the rebuilt lobby lay out its pages before the grid is inspected.
        idle(100);
        assertEquals(16, main.assets.size());
        ViewPager pager = (ViewPager) view(R.id.assetGrid);
        assertTrue(Launcher.lobbyShown(main));
        // Both pages of tiles must be filled, checked on page 0's asset1 and page 1's asset8.
        assertEquals(2, pager.getChildCount());
        assertEquals("Level 1", text(pager.getChildAt(0).findViewById(R.id.asset1).findViewById(R.id.lvl)));
        assertFalse(text(pager.getChildAt(1).findViewById(R.id.asset8).findViewById(R.id.lvl)).isEmpty());
    }

    @Test
    public void appEventsFollowResumeAndPause() throws Exception {
        launch();
        // Resume must log activateApp and pause deactivateApp, both checked through the log.
        assertTrue(logged("AppEventsLogger", "activateApp"));
        controller.pause();
        assertTrue(logged("AppEventsLogger", "deactivateApp"));
    }
}

/*
 * Drives the trade room of the first asset after sign-in: the stake stepper, bets placed by button
 * or by main.bet, and how settled bets change the balance, level, dialogs, stored scores and
 * sounds. enterTradeRoom gives that asset a 1-second option duration on the server before sign-in,
 * so bets settle quickly. Sounds are checked through the shadow of main's SoundPool, and
 * server.push sends frames to the signed-in user's token. Most checks poll with waitFor or
 * waitForText because results arrive asynchronously.
 */
package com.dornevel.moneyrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dornevel.moneyrush.api.DefaultsRequest;
import com.dornevel.moneyrush.dialog.AllinDialog;
import com.dornevel.moneyrush.dialog.BigWinDialog;
import com.dornevel.moneyrush.dialog.LvlupDialog;
import com.dornevel.moneyrush.dialog.MoneyDialog;
import com.dornevel.moneyrush.dialog.YesNoDialog;
import com.dornevel.moneyrush.fragment.TradeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.concurrent.Callable;

/**
 * The trade room: graph, stake stepper, bets and what their results bring, music.
 */
public class TradeRoomTest extends AppTest {

    private TradeFragment enterTradeRoom() throws Exception {
        // Must come before signIn so the assets the session loads already carry the 1-second
        // duration, shown as "1 s" in the yield text.
        server.assets.getJSONObject(0).put("optionDuration", 1);
        signIn();
        return openTradeRoom();
    }

    private ShadowSoundPool pool() {
        return shadowOf(main.sounds.pool);
    }

    /**
     * Settled means no open bets and a balance that moved off $1000; a result that left exactly
     * $1000 would never satisfy it.
     */
    private void waitForSettled() throws Exception {
        waitFor("the bets settled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.activeBets.isEmpty() && !text(view(R.id.balance)).equals("$1000");
            }
        });
    }

    @Test
    public void betsAreSentShownAndSettled() throws Exception {
        final TradeFragment trade = enterTradeRoom();
        // Asset 1 pays +70% and its options last 1 second.
        assertEquals("+70% | 1 s", text(view(R.id.yield)));
        view(R.id.call).performClick();
        // A short idle lets the click's sound reach the pool before it is checked.
        idle(20);
        assertTrue(pool().wasResourcePlayed(R.raw.call));
        waitFor("the open bet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.activeBets.size() == 1;
            }
        });
        // The default $100 stake leaves the balance as soon as the bet opens: 1000 − 100 = 900.
        assertEquals("$900", text(view(R.id.balance)));
        assertFalse(main.activeBets.get(0).isPut);

        // A put far above the rate wins.
        main.bet(true, trade.graphView.getCurrentRate() + 1, 10);
        waitForSettled();
        // A $10 win at +70% pays back 17, so the biggest-win score reaches at least 17.
        waitFor("the win", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSharedPreferences("games", 0).getLong(main.getString(R.string.leaderboard_biggest_win), 0) >= 17;
            }
        });
        assertTrue(main.getSharedPreferences("games", 0).getLong(main.getString(R.string.leaderboard_wins_in_a_row), 0) >= 1);
        assertTrue(pool().wasResourcePlayed(R.raw.win) || pool().wasResourcePlayed(R.raw.win_double));

        // A winning call that settles after the app was closed and started again.
        server.assets.getJSONObject(0).put("optionDuration", 5);
        // Rounded so the expected texts are whole dollars: a $100 call shows balance − 100 while
        // open and balance + 70 once paid.
        long balance = Math.round(main.user.balance);
        main.bet(false, trade.graphView.getCurrentRate() - 1, 100);
        waitForText(view(R.id.balance), "$" + (balance - 100));
        // The 5-second option is still open across relaunch, so the new activity must pick up its
        // settlement.
        relaunch();
        waitForText(view(R.id.balance), "$" + (balance + 70));
    }

    @Test
    public void bigWinShowsDialogAndRaisesLevel() throws Exception {
        TradeFragment trade = enterTradeRoom();
        // A $1000 call below the rate wins: 1000 − 1000 + 1700 = $1700, which brings level 2 and
        // the big-win dialog.
        main.bet(false, trade.graphView.getCurrentRate() - 1, 1000);
        waitForDialog(LvlupDialog.class);
        waitForText(view(R.id.level), "Level 2");
        assertEquals("$1700", text(view(R.id.balance)));
        assertTrue(pool().wasResourcePlayed(R.raw.lvlup));
        waitForDialog(BigWinDialog.class);
    }

    @Test
    public void drainedBalanceOffersCoinStore() throws Exception {
        TradeFragment trade = enterTradeRoom();
        // A call with its strike 1000 above the rate loses the whole $1000 balance, and yes on the
        // dialog that follows leads to the coin store.
        main.bet(false, trade.graphView.getCurrentRate() + 1000, 1000);
        click(waitForDialog(YesNoDialog.class), R.id.yes);
        assertEquals("$0", text(view(R.id.balance)));
        assertTrue(pool().wasResourcePlayed(R.raw.lose));
        waitForDialog(MoneyDialog.class);
    }

    @Test
    public void stakeStepsThroughAmountsCappedByBalanceAndLevel() throws Exception {
        // Allows all-in from level 1, set before sign-in so the defaults carry it.
        server.allinMinLevel = 1;
        TradeFragment trade = enterTradeRoom();
        View amount = view(R.id.amount);
        // The stake steps through 10, 50 and 100: less stops at $10, and more stops at $100 below
        // all-in.
        assertEquals("$100", text(amount));
        String[] downs = {"$50", "$10", "$10"};
        for (String expected : downs) {
            view(R.id.less).performClick();
            assertEquals(expected, text(amount));
        }
        String[] ups = {"$50", "$100", "$100"};
        for (String expected : ups) {
            view(R.id.more).performClick();
            assertEquals(expected, text(amount));
        }

        assertTrue(view(R.id.allin).isEnabled());
        // All-in stakes the whole $1000 balance; more keeps it there, and less falls back to $100.
        view(R.id.allin).performClick();
        assertEquals("$1000", text(amount));
        assertNotNull(shown(AllinDialog.class));
        view(R.id.more).performClick();
        assertEquals("$1000", text(amount));
        view(R.id.less).performClick();
        assertEquals("$100", text(amount));

        // An all-in stake falls back to the highest affordable amount once the balance drops.
        view(R.id.allin).performClick();
        // This $100 put leaves $900, below the $1000 all-in stake, and the stake falls back to
        // $100.
        main.bet(true, trade.graphView.getCurrentRate(), 100);
        waitForText(amount, "$100");

        // Raising the all-in level above the player's level 1 and redrawing the profile disables
        // all-in and shows allinYield.
        DefaultsRequest.ALLIN_MIN_LEVEL = 3;
        main.showProfile();
        assertFalse(view(R.id.allin).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.allinYield).getVisibility());
    }

    @Test
    public void framesShowErrorsMessagesAndOnlyThisAssetsBets() throws Exception {
        TradeFragment trade = enterTradeRoom();
        // A zero stake and a stake above the $1000 balance give different insufficient-funds
        // toasts.
        main.bet(true, trade.graphView.getCurrentRate(), 0);
        waitForToast("Insufficient funds. Please increase your balance");
        main.bet(true, trade.graphView.getCurrentRate(), 5000);
        waitForToast("Insufficient funds");

        // The message array of a notice frame is shown as a toast.
        server.push(main.user.token, "notice", new JSONObject().put("message", new JSONArray().put("Welcome back")));
        waitForToast("Welcome back");

        // Of the two pushed bets only the one for assetId 1, the open room's asset, must be kept,
        // so one bet of 50 remains.
        JSONArray bets = new JSONArray()
                .put(new JSONObject().put("assetId", 2).put("amount", 10))
                .put(new JSONObject().put("assetId", 1).put("amount", 50));
        server.push(main.user.token, "active_bets", new JSONObject().put("bets", bets));
        waitFor("the active bets", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.activeBets.size() == 1;
            }
        });
        assertEquals(50, main.activeBets.get(0).amount, 0);
    }

    @Test
    public void musicFollowsScreenAndBetsPlayEffects() throws Exception {
        signIn();
        // Menu music plays in the lobby and changes to game music in the trade room.
        assertEquals("MENU", main.getMusic());
        assertTrue(main.player.isPlaying());
        openTradeRoom();
        assertEquals("GAME", main.getMusic());
        assertTrue(main.player.isPlaying());
        view(R.id.put).performClick();
        idle(20);
        // The put button plays its own effect, as call did in the first test.
        assertTrue(pool().wasResourcePlayed(R.raw.put));
    }
}

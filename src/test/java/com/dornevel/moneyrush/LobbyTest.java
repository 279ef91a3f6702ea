/*
 * Exercises the lobby after sign-in against the test server: the asset grid's tiles and their lock
 * rule, crystal purchases of tiles, leaving the trade room, and the Games screens and scores.
 * Every test calls signIn first and then drives views or main's state directly. A tile's lock
 * state is read from the visibility of its lock view through tile() and locked(), so the tile
 * tests share those two helpers. Answers from the server arrive asynchronously, so results are
 * polled with waitFor rather than asserted right after a click.
 */
package com.dornevel.moneyrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dornevel.moneyrush.dialog.CrystalsDialog;
import com.dornevel.moneyrush.dialog.YesNoDialog;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * Lobby tiles and their lock rule, back navigation, the Games screens.
 */
public class LobbyTest extends AppTest {

    /**
     * Looks up a tile inside one page of the asset grid; page is an index into the pager's child
     * views, not an adapter position, so it relies on that page being attached as a child.
     */
    private View tile(int page, int tile) {
        ViewPager pager = (ViewPager) view(R.id.assetGrid);
        return pager.getChildAt(page).findViewById(tile);
    }

    /**
     * A tile counts as locked only while its lock overlay is VISIBLE; INVISIBLE and GONE both read
     * as unlocked.
     */
    private static boolean locked(View tile) {
        return tile.findViewById(R.id.lock).getVisibility() == View.VISIBLE;
    }

    @Test
    public void lockedTileIsBoughtWithCrystalsAndOpensTradeRoom() throws Exception {
        signIn();
        // The grid has two pages, so a tile id such as asset1 exists once on page 0 and once on
        // page 1.
        assertEquals(2, ((ViewPager) view(R.id.assetGrid)).getAdapter().getCount());
        final View tile5 = tile(0, R.id.asset5);
        assertEquals(true, locked(tile5));
        assertEquals("Level 2", text(tile5.findViewById(R.id.lvl)));
        // A new player is level 1 with 5 crystals, so asset 5 is locked by level and costs exactly
        // the whole crystal balance: 5 − 5 leaves 0.
        assertEquals("get for 5", text(tile5.findViewById(R.id.cost)));

        // A locked tile asks for confirmation first; only the yes answer spends the crystals.
        tile5.findViewById(R.id.click).performClick();
        click(waitForDialog(YesNoDialog.class), R.id.yes);
        // The tile is fetched again on each poll instead of reusing tile5, so the check reads
        // whatever view the grid shows after the update.
        waitFor("the tile unlocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !locked(tile(0, R.id.asset5));
            }
        });
        waitForText(view(R.id.crystalBalance), "0");

        // Once unlocked, the same tile opens the trade room for asset 5 instead of a purchase
        // dialog.
        tile(0, R.id.asset5).findViewById(R.id.click).performClick();
        assertNotNull(main.getTradeRoom());
        assertEquals(5, main.currentAsset.id);
    }

    @Test
    public void lockedTileWithoutEnoughCrystalsOpensCrystalStore() throws Exception {
        signIn();
        // Asset 7 costs more than the starting 5 crystals, so the click opens the crystal store
        // instead of the yes/no dialog.
        tile(0, R.id.asset7).findViewById(R.id.click).performClick();
        waitForDialog(CrystalsDialog.class);
    }

    @Test
    public void tileLocksBelowItsLevelUnlessBought() throws Exception {
        signIn();
        // Level and bought assets are changed directly on the user, so notifyAssets must be called
        // for the grid to redraw, and idle(50) lets that redraw run before the lock checks.
        main.user.level = 3;
        main.user.boughtAssets.add(10);
        main.notifyAssets();
        idle(50);
        // Asset 7, locked at level 1, opens at level 3; page 1's asset1 stays locked, while page
        // 1's asset2 opens.
        assertEquals(false, locked(tile(0, R.id.asset7)));
        assertEquals(true, locked(tile(1, R.id.asset1)));
        assertEquals(false, locked(tile(1, R.id.asset2)));
        // Asset 1 has minLevel 1, so it opens the trade room directly.
        tile(0, R.id.asset1).findViewById(R.id.click).performClick();
        assertEquals(1, main.currentAsset.id);
        assertEquals(1, main.currentAsset.minLevel);
    }

    @Test
    public void backLeavesTradeRoomAndRefreshesLeaderboard() throws Exception {
        signIn();
        final ListView fame = (ListView) view(R.id.fameListView);
        // Waits for the first leaderboard so that the adapter saved as before is a real one.
        waitFor("the leaderboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fame.getAdapter() != null;
            }
        });
        // Runs twice: pass 0 leaves through the lobby button, pass 1 through the back key, and
        // both must reach the same end state.
        for (int way = 0; way < 2; ++way) {
            openTradeRoom();
            // While the trade room shows, the lobby button is visible and settings is hidden;
            // leaving swaps the two.
            assertEquals(View.VISIBLE, view(R.id.lobby).getVisibility());
            assertEquals(View.GONE, view(R.id.settings).getVisibility());
            if (way == 0) {
                view(R.id.lobby).performClick();
            } else {
                main.onBackPressed();
            }
            assertSame(null, main.getTradeRoom());
            assertEquals(View.GONE, view(R.id.lobby).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.settings).getVisibility());
            // Leaving fetches the leaderboard again; it counts as refreshed only when a new
            // adapter instance replaces this one.
            final ListAdapter before = ((ListView) view(R.id.fameListView)).getAdapter();
            waitFor("the leaderboard refreshed", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ListAdapter now = ((ListView) view(R.id.fameListView)).getAdapter();
                    return now != null && now != before;
                }
            });
            assertNotSame(before, ((ListView) view(R.id.fameListView)).getAdapter());
        }
    }

    @Test
    public void gamesButtonsOpenGamesScreensAndProfileSubmitsScores() throws Exception {
        signIn();
        // Robolectric records started activities instead of running them, so each button is
        // checked by the action of the next recorded intent.
        view(R.id.achievements).performClick();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(main).getNextStartedActivity().getAction());
        // top100 sits inside the lobby fragment's view and opens the same leaderboards screen as
        // the leaderboards button.
        main.getLobby().getView().findViewById(R.id.top100).performClick();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(main).getNextStartedActivity().getAction());
        view(R.id.leaderboards).performClick();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(main).getNextStartedActivity().getAction());

        // Scores are read back from the games preferences: money 1000 and level 1, a new player's
        // starting values.
        waitFor("the scores", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSharedPreferences("games", 0).getLong(main.getString(R.string.leaderboard_money), 0) == 1000;
            }
        });
        assertEquals(1, main.getSharedPreferences("games", 0).getLong(main.getString(R.string.leaderboard_level), 0));
    }
}

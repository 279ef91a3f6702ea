/*
 * Writes last_enter and days_in_a_row into the "prefs" preferences, relaunches, and checks the new
 * streak count. It also checks whether last_enter was rewritten and whether a DailyBonusDialog
 * appeared.
 */
package com.dornevel.moneyrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dornevel.moneyrush.dialog.DailyBonusDialog;

import org.junit.Test;

/**
 * The daily bonus: the day since the last entry decides.
 */
public class DailyBonusTest extends AppTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L suffix makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private SharedPreferences prefs() {
        return app().getSharedPreferences("prefs", 0);
    }

    private void lastEntered(long ago, int days) {
        // commit() writes at once, so the next launch reads these values.
        prefs().edit().putLong("last_enter", System.currentTimeMillis() - ago).putInt("days_in_a_row", days).commit();
    }

    @Test
    public void nextDayEntryGrantsStreakBonus() throws Exception {
        signIn();
        // The last entry was 1.5 days ago with a streak of 1, and the relaunch must raise the
        // streak to 2.
        lastEntered(DAY + DAY / 2, 1);
        relaunch();
        assertEquals(2, prefs().getInt("days_in_a_row", 0));
        waitForDialog(DailyBonusDialog.class);
        waitForText(view(R.id.balance), "$1200");
        waitForToast(main.getString(R.string.coins_received));
    }

    @Test
    public void sameDayTwoDaysAndStreakEndGiveNoBonus() throws Exception {
        launch();
        // A first launch with no account still writes last_enter.
        long first = prefs().getLong("last_enter", -1);
        assertTrue(first > 0);

        // The cases are: half a day ago with streak 3, which stays 3; just over two days ago with
        // 3, which drops to 0; and just over one day ago with 5, which also drops to 0.
        long[] agos = {DAY / 2, 2 * DAY + 1, DAY + 1};
        int[] daysBefore = {3, 3, 5};
        int[] daysAfter = {3, 0, 0};
        for (int i = 0; i < agos.length; ++i) {
            lastEntered(agos[i], daysBefore[i]);
            long before = prefs().getLong("last_enter", -1);
            controller.pause().stop().destroy();
            launch();
            assertEquals(daysAfter[i], prefs().getInt("days_in_a_row", -1));
            // last_enter stays the same only in the same-day case; every other case rewrites it.
            assertEquals(i == 0, prefs().getLong("last_enter", -1) == before);
            // shown() searches every dialog shown during the test, so no bonus dialog may appear
            // in any case.
            assertNull(shown(DailyBonusDialog.class));
        }
    }
}

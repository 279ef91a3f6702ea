/*
 * Builds an Asset and a Bet straight from JSON text, without starting the app, and checks the
 * fields they read.
 */
package com.dornevel.moneyrush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornevel.moneyrush.dto.Asset;
import com.dornevel.moneyrush.dto.Bet;

import org.json.JSONObject;
import org.junit.Test;

/**
 * What the app reads from the server's frames.
 */
public class DtoTest {

    @Test
    public void assetReadsAmountsFromTextAndMapsItsIcon() throws Exception {
        // The keys are unquoted, and amounts is a string that holds an array, which Asset must
        // parse into an int array.
        JSONObject json = new JSONObject("{id:8,name:Gold,minLevel:3,crystalCount:8,yield:80,optionDuration:45,amounts:'[10,50,100,250]'}");
        Asset asset = new Asset(json);
        assertArrayEquals(new int[]{10, 50, 100, 250}, asset.amounts);
        assertEquals(R.drawable.gold, asset.getDrawable());
        // Changing the id after construction changes the drawable, so getDrawable() reads id when
        // it is called.
        asset.id = 17;
        assertEquals(R.drawable.eurusd, asset.getDrawable());
    }

    @Test
    public void betFallsBackToZeroForMissingFields() throws Exception {
        // status and resultAmount are missing from the JSON.
        Bet bet = new Bet(new JSONObject("{amount:50,isPut:true,assetId:3}"));
        assertEquals(50, bet.amount, 0);
        // A missing status reads as Bet.IN_PROGRESS.
        assertEquals(Bet.IN_PROGRESS, (int) bet.status);
        assertEquals(0, bet.resultAmount, 0);
        assertEquals(3L, (long) bet.assetId);
        assertTrue(bet.isPut);
    }
}

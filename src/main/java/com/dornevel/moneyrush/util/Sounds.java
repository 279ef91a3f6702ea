/*
 * Loads the game's sound effects into one SoundPool and plays them by sample id on the thread that
 * built the object. The caller constructs it, then calls prepare with a listener, which starts
 * loading every effect and stores each returned id in a public field. onLoadComplete counts
 * finished loads and fires the listener once the count reaches MAX_SOUNDS. play and playDelayed
 * post through the shared Handler so playback runs on that Handler's thread, immediately or after
 * a delay in milliseconds.
 */
package com.dornevel.moneyrush.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.dornevel.moneyrush.R;

public class Sounds implements SoundPool.OnLoadCompleteListener {
	
	/**
	 * Must equal the number of pool.load calls in prepare (sixteen), or onReady fires early or
	 * never.
	 */
	private int MAX_SOUNDS = 16;
	public SoundPool pool;
	private Handler handler;
	
	private int loaded = 0;
	
	private Context context;
	
	public int WIN;
	public int WIN2;
	public int WIN3;
	public int WIN5;
	public int WIN8;
	public int WIN10;
	public int WIN15;
	public int LOSE;
	public int AWESOME;
	public int WOW;
	public int AMAZING;
	public int COIN;
	public int PUT;
	public int CALL;
	public int PURCHASE;
	public int LVLUP;
	
	private ReadyListener listener;
	
	public Sounds(Context context) {
		this.context = context;
		// Binds to the constructing thread's Looper, so construction must happen on a thread that
		// has one, such as the UI thread.
		this.handler = new Handler();
		
		((Activity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Allows at most 10 samples to sound at once on the music stream.
		this.pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		this.pool.setOnLoadCompleteListener(this);
	}
	
	public Sounds prepare(ReadyListener listener) {
		
		this.listener = listener;
		
		WIN = pool.load(context, R.raw.win, 1);
		WIN2 = pool.load(context, R.raw.win_double, 1);
		WIN3 = pool.load(context, R.raw.win_triple, 1);
		WIN5 = pool.load(context, R.raw.win_five, 1);
		WIN8 = pool.load(context, R.raw.win_eight, 1);
		WIN10 = pool.load(context, R.raw.win_ten, 1);
		WIN15 = pool.load(context, R.raw.win_max, 1);
		LOSE = pool.load(context, R.raw.lose, 1);
		
		WOW = pool.load(context, R.raw.wow, 1);
		AWESOME = pool.load(context, R.raw.awesome, 1);
		AMAZING = pool.load(context, R.raw.amazing, 1);
		
		COIN = pool.load(context, R.raw.coins, 1);
		PUT = pool.load(context, R.raw.put, 1);
		CALL = pool.load(context, R.raw.call, 1);
		
		PURCHASE = pool.load(context, R.raw.purchase, 1);
		
		LVLUP = pool.load(context, R.raw.lvlup, 1);
		
		return this;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Every completion callback counts, whatever its status.
		loaded++;
		if (loaded >= MAX_SOUNDS) {
			loaded();
		}
	}
	
	private void loaded() {
		if (listener != null) {
			listener.onReady();
		}
	}
	
	public void play(final int id) {
		 handler.post(new Runnable() {
			 @Override
			 public void run() {
				 // Full left and right volume, priority 1, no looping, normal playback rate.
				 pool.play(id, 1, 1, 1, 0, 1);
			 }
		 });
	}
	
	public void playDelayed(final int id, final long delay) {
		 handler.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 pool.play(id, 1, 1, 1, 0, 1);
			 }
		 }, delay);
	}
	
	public interface ReadyListener {
		public void onReady();
	}

}

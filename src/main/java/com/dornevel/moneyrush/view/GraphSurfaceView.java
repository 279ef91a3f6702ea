package com.dornevel.moneyrush.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.dto.Bet;
import com.dornevel.moneyrush.dto.Point;

import java.util.List;

/**
 * The trade room's rate graph. Its GraphDrawingThread keeps the points and draws them; the drawing
 * loop runs while the surface exists and is run again when the surface comes back.
 */
public class GraphSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public Bitmap background;

	private final MainActivity main;
	private final GraphDrawingThread drawingThread;
	private Thread loop;

	public GraphSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only a MainActivity context works here, as for the other views of the app.
		this.main = (MainActivity) context;
		background = BitmapFactory.decodeResource(getResources(), R.drawable.graph_background);
		drawingThread = new GraphDrawingThread(main, this, getHolder());
		getHolder().addCallback(this);
	}

	public MainActivity getMain() {
		return main;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A thread runs once, so each surface gets a new one running the drawing loop, which keeps
		// its points.
		drawingThread.setRunning(true);
		loop = new Thread(drawingThread);
		loop.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		drawingThread.setRunning(false);
		try {
			loop.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void addPoint(Point point) {
		drawingThread.addPoint(point);
	}

	public void initGraph(List<Point> points) {
		drawingThread.initGraph(points);
	}

	public void setActiveBets(List<Bet> activeBets) {
		drawingThread.setActiveBets(activeBets);
	}

	public void onBetFinished(Bet bet) {
		drawingThread.onBetFinished(bet);
	}

	public double getCurrentRate() {
		return drawingThread.getCurrentRate();
	}

	public void clear() {
		drawingThread.clear();
	}
}

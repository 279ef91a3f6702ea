/*
 * Holds the drawing state of one sprite animated on a surface: bitmap, paint, position, scale,
 * start offset, end flag and a keyed parameter map. Setters return the object so a sprite can be
 * configured in one chained expression. On each update() the object passes itself to its
 * SurfaceAnimationCallback, which can read and change any of these values, including marking the
 * animation ended.
 */
package com.dornevel.moneyrush.view;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.dornevel.moneyrush.view.gridview.SurfaceAnimationCallback;

import java.util.HashMap;

public class SurfaceAnimation{
	
	private long startOffset;
	
	/**
	 * Starts at 0 until setScale is called.
	 */
	private float scale;
	
	private float x,y;
	
	private Bitmap bitmap;
	
	private Paint paint;
	
	private boolean ignoreOffset = false;
	
	private boolean isEnded = false;
	
	private SurfaceAnimationCallback callback;
	
	/**
	 * Free per-animation storage that callbacks use to keep their own state between updates.
	 */
	private HashMap<String, Object> params = new HashMap<>();
	
	public SurfaceAnimation(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public boolean isEnded() {
		return isEnded;
	}
	
	public void setEnded(boolean isEnded) {
		this.isEnded = isEnded;
	}
	
	public boolean isIgnoreOffset() {
		return ignoreOffset;
	}
	
	public void setIgnoreOffset(boolean ignoreOffset) {
		this.ignoreOffset = ignoreOffset;
	}
	
	public SurfaceAnimation setStartOffset(long offset) {
		this.startOffset = offset;
		return this;
	}
	
	public long getStartOffset() {
		return startOffset;
	}
	
	public float getScale() {
		return scale;
	}
	
	public SurfaceAnimation setScale(float scale) {
		this.scale = scale;
		return this;
	}
	
	public float getX() {
		return x;
	}
	
	public SurfaceAnimation setX(float x) {
		this.x = x;
		return this;
	}
	
	public float getY() {
		return y;
	}
	
	public SurfaceAnimation setY(float y) {
		this.y = y;
		return this;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public SurfaceAnimation setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}
	
	public Paint getPaint() {
		return paint;
	}
	
	public SurfaceAnimation setPaint(Paint paint) {
		this.paint = paint;
		return this;
	}
	
	public SurfaceAnimation setParameter(String key, Object value) {
		this.params.put(key, value);
		return this;
	}
	
	public Object getParameter(String key) {
		// Returns null both for a missing key and for a stored null; use hasParameter to tell them
		// apart.
		return this.params.get(key);
	}
	
	public boolean hasParameter(String key) {
		return this.params.containsKey(key);
	}
	
	public SurfaceAnimation setCallback(SurfaceAnimationCallback callback) {
		this.callback = callback;
		return this;
	}
	
	public void update() {
		// Without a callback, update leaves the animation unchanged.
		if (callback != null) {
			callback.onUpdate(this);
		}
	}

}

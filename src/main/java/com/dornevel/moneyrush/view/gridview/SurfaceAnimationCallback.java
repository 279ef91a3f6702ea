/*
 * Hook that SurfaceAnimation calls on each update to advance itself.
 */
package com.dornevel.moneyrush.view.gridview;

import com.dornevel.moneyrush.view.SurfaceAnimation;

public interface SurfaceAnimationCallback {
	
	public void onUpdate(SurfaceAnimation animation);
	
}

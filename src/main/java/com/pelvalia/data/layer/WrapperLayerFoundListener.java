/*
 * Wraps a layer-found listener with doBefore and doAfter hooks, which are empty by default, so
 * that subclasses can run code around the wrapped call.
 */
package com.pelvalia.data.layer;

public abstract class WrapperLayerFoundListener implements LayerManager.LayerFoundListener {

	private LayerManager.LayerFoundListener listener;
	
	public WrapperLayerFoundListener(final LayerManager.LayerFoundListener listener) {
		setListener(listener);
	}
	
	public boolean onLayerFound(final Layer20 ... layers) {
		doBefore(layers);
		// With no wrapped listener, the call reports true.
		boolean finished = true;
		
		if (listener!=null) {
			finished = listener.onLayerFound(layers);
		}
		doAfter(layers);
		return finished;
	}

	protected void doBefore(Layer20 ... layers) {
		
	}
	protected void doAfter(Layer20 ... layers) {
		
	}

	public void setListener(LayerManager.LayerFoundListener listener) {
		this.listener = listener;
	}
	
	public LayerManager.LayerFoundListener getListener() {
		return listener;
	}
}

package com.pelvalia;

import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.ui.OnDestroyInformer;
import com.pelvalia.ui.OnDestroyListener;

import java.util.ArrayList;

public class DestroyInformerHelper extends BaseLocalyticsActivity implements OnDestroyInformer {

	private ArrayList<OnDestroyListener> destroyListeners;

	/**
	 * Creates a new DestroyInformerHelper with an empty list of OnDestroyListeners.
	 */
	public DestroyInformerHelper() {
		destroyListeners = new ArrayList<OnDestroyListener>();
	}

	public void registerOnDestroyListener(OnDestroyListener listener) {
		synchronized (destroyListeners) {
			destroyListeners.add(listener);
		}
	}

	public void unregisterOnDestroyListener(OnDestroyListener listener) {
		synchronized (destroyListeners) {
			destroyListeners.remove(listener);
		}
	}

	/**
	 * In addition to the superclass operations, this informs all OnDestroyListeners.
	 */
	@Override
	protected void onDestroy() {
		synchronized (destroyListeners) {
			informDestroyListeners();
		}
		super.onDestroy();
	}

	/**
	 * Informs all OnDestroyListeners that the destroy is imminent.
	 */
	private void informDestroyListeners() {
		// The lock is held for the whole loop. A destroyingEvent() that registers or unregisters a
		// listener on this thread would change the list mid-iteration.
		synchronized (destroyListeners) {
			for (OnDestroyListener listener : destroyListeners) {
				listener.destroyingEvent();
			}
		}
	}

}

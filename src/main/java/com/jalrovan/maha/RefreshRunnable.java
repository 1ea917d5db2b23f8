package com.jalrovan.maha;

final class RefreshRunnable implements Runnable {
	final RefreshCallback callback;
	
	RefreshRunnable(RefreshCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void run() {
		// Calls update and then refresh on the callback, in that order.
		callback.update();
		callback.refresh();
	}
}

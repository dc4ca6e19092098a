/*
 * Sends a shop screen payment on its own thread.
 */
package app.game2;

final class WorkerThread extends Thread {
	private final ShopScreen owner;

	WorkerThread(ShopScreen shopScreen) {
		owner = shopScreen;
	}

	public final void run() {
		ShopScreen.sendPayment(owner);
	}
}

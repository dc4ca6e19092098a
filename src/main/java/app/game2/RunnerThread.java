/*
 * Runs ShopScreen.sendPayment for its owner on a separate thread.
 */
package app.game2;

final class RunnerThread extends Thread {
	private final ShopScreen owner;

	RunnerThread(ShopScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		ShopScreen.sendPayment(owner);
	}
}

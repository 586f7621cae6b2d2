/**
 * Paid options. purchased[0] unlocks the paid revive option; it is never set without a paid
 * purchase.
 */
public final class Billing {
	public static boolean[] purchased = new boolean[1];

	/**
	 * Runs the purchase of id on its own thread; CounterThread records the outcome in Request.
	 */
	public static void startPurchase(byte id, boolean flag) {
		Request.index = id;
		new CounterThread().start();
	}
}

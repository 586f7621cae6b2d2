/**
 * State of the purchase request that CounterThread runs.
 */
public final class Request {
	public static int index;
	static boolean pending;
	static boolean failed;
	static boolean succeeded;
	/**
	 * Paid purchases so far, per request index.
	 */
	private static int[] counts = new int[8];

	/**
	 * Asks the operator's billing service whether request id was paid.
	 */
	public static boolean execute(int id) {
		return BillingService.instance.charge(id);
	}

	public static void setPending(boolean b) {
		pending = b;
	}

	public static void setFailed(boolean b) {
		failed = b;
	}

	public static void setSucceeded(boolean b) {
		succeeded = b;
	}

	public static int[] getCounts() {
		return counts;
	}
}

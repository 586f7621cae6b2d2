/**
 * Stand-in for the operator's SMS billing service, which cannot be had here. It is not the
 * game's own code: it only answers whether a purchase was paid, and it always answers
 * "not paid".
 */
public class BillingService {
	public static BillingService instance = new BillingService();

	public boolean charge(int index) {
		return false;
	}
}

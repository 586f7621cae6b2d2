/**
 * Runs Request.execute for Request.index on its own thread, marking the request pending, then
 * either succeeded with its count incremented or failed.
 */
final class CounterThread extends Thread {
	
	@Override public void run() {
		
		Request.setPending(true);
		if (Request.execute(Request.index)) {
			
			Request.setPending(false);
			Request.setFailed(false);
			Request.setSucceeded(true);
			Request.getCounts()[Request.index]++;
		} else {
			
			Request.setPending(false);
			Request.setSucceeded(false);
			Request.setFailed(true);
		}
	}
}

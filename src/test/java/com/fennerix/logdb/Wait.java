package com.fennerix.logdb;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * LogDB writes on a background thread, so tests poll for a result with a bound instead of
 * sleeping for a fixed time.
 */
class Wait
{
	
	static void until(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 20 seconds. fail throws, which ends the loop, and the condition is
		// checked again after each 20 ms sleep.
		long end = System.currentTimeMillis() + 20000;
		while ( !condition.call() ) {
			if ( System.currentTimeMillis() > end ) fail("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
	
	/**
	 * The messages of the events stored before the timestamp, in id order.
	 */
	static List<String> messages(LogDB db, long timestamp) throws Exception {
		List<String> messages = new ArrayList<String>();
		for ( LogEvent event : db.getBefore(timestamp).values() ) {
			// Every stored event, header included, must be a LogEventV1 or a LogEventV2, which
			// extends it; anything else fails the cast.
			messages.add(((LogEventV1) event).getMessage());
		}
		return messages;
	}

}

/*
 * Checks that events appended to a store are committed between the "LogDB logging started" header
 * and the "LogDB logging stopped" footer in two cases: close() is called directly, or a separate
 * JVM returns from main without closing. For the second case the test starts a child JVM that runs
 * this class's own main with the store path. It waits for that JVM to end, then reopens the file
 * and checks the first seven messages.
 */
package com.fennerix.logdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogDBCloseTest
{
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * The program run in a child JVM: it appends and returns from main without close().
	 */
	public static void main(String[] args) throws Exception {
		// No close() follows, so the test expects the events and the footer to be written when the
		// child JVM ends.
		append(LogDB.init(new File(args[0])));
	}
	
	private static void append(LogDB db) {
		for ( int i = 0; i < 5; i++ ) {
			db.append(new LogEventV1(System.currentTimeMillis(), (byte) 1, "main", "app.Main", "run", "", "event " + i));
		}
	}
	
	/**
	 * Reopens the store and checks that the appended events, then the footer, were committed.
	 */
	private static void assertStored(File file) throws Exception {
		// The store is opened with the constructor, not init. It is closed in finally so that a
		// failed assertion still releases the file.
		LogDB db = new LogDB(file);
		try {
			// Only the first seven messages are compared, so anything stored after the footer does
			// not affect the check. The bound of now plus one takes in every event stamped up to
			// now.
			List<String> messages = Wait.messages(db, System.currentTimeMillis() + 1);
			assertEquals(Arrays.asList("LogDB logging started", "event 0", "event 1", "event 2", "event 3", "event 4",
				"LogDB logging stopped"), messages.subList(0, 7));
		} finally {
			db.close();
		}
	}
	
	@Test
	public void closeWritesWhatWasAppendedThenTheFooter() throws Exception {
		File file = new File(tmp.newFolder("logs"), "logdb");
		LogDB db = LogDB.init(file);
		append(db);
		db.close();
		assertTrue(db.isClosed());
		// After close, the test expects getBefore to return null rather than an empty map.
		assertNull(db.getBefore(System.currentTimeMillis()));
		assertStored(file);
	}
	
	@Test
	public void aProgramThatReturnsWithoutCloseEndsAndIsClosedByTheHook() throws Exception {
		File file = new File(tmp.newFolder("logs"), "logdb");
		// The child uses the same java binary and class path and runs this class's main. Its
		// output goes to a file, so a full pipe cannot stall it.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), LogDBCloseTest.class.getName(), file.getPath())
			.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "child.log")).start();
		// A false result from waitFor means the child was still running after 60 seconds.
		assertTrue("the child JVM did not end", child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
		assertStored(file);
	}

}

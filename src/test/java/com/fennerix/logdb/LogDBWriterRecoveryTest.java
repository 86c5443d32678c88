package com.fennerix.logdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogDBWriterRecoveryTest
{
	
	// Held here so the logger, and the handler on it, are not collected.
	private static final Logger logger = Logger.getLogger("com.fennerix.logdb");
	/**
	 * The handler may be called from the writer thread, hence a concurrent list.
	 */
	private static final List<String> logged = new CopyOnWriteArrayList<String>();
	static {
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
	}
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Before
	public void forgetWhatWasLogged() {
		// The handler is static and shared by both tests, so each test counts from zero.
		logged.clear();
	}
	
	// A null thread name makes the event fail when MapDB serializes it, which kills the writer.
	private static LogEventV1 bad() {
		return new LogEventV1(System.currentTimeMillis(), (byte) 1, null, "app.Main", "run", "", "bad");
	}
	
	private static long count(String message) {
		return logged.stream().filter(message::equals).count();
	}
	
	@Test
	public void failingRunsInARowWipeTheFilesOnceThenCloseForGood() throws Exception {
		LogDB db = LogDB.init(new File(tmp.newFolder("logs"), "logdb"));
		// Each writer dies on the first bad event it takes, and an append after that replaces it.
		Wait.until("logging to close", () -> {
			db.append(bad());
			return db.isClosed();
		});
		// The files are wiped once, after the first run of errors. The next run closes the store
		// for good, with no second wipe.
		assertEquals(1, count("Reached maximum consecutive write errors, wiping DB files"));
		assertEquals(1, count("Reached maximum consecutive write errors after wiping files, closed MapDB for good"));
	}
	
	@Test
	public void aReplacedWriterStoresTheGoodEventsAfterABadOne() throws Exception {
		// This store is built directly, not through init, so this test closes it itself.
		LogDB db = new LogDB(new File(tmp.newFolder("logs"), "logdb"));
		try {
			db.append(bad());
			// Appends are repeated until one is stored, since only a later append replaces the
			// writer that died on the bad event.
			Wait.until("a good event to be stored", () -> {
				db.append(new LogEventV1(System.currentTimeMillis(), (byte) 1, "main", "app.Main", "run", "", "good"));
				return Wait.messages(db, System.currentTimeMillis() + 1).contains("good");
			});
			// One failure only: the good events that follow do not kill the replacement writer.
			assertEquals(1, count("Exiting writer thread due to MapDB error"));
			assertFalse(db.isClosed());
		} finally {
			db.close();
		}
	}

}

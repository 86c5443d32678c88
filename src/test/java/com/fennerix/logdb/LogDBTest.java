/*
 * The tests share one store in a class-level folder and reach it through init, which returns the
 * same instance until reset. Writes happen on a background thread, so most tests append a final
 * marker event and poll for it with Wait.until before reading with getBefore. The tests cover the
 * header, round trips of V1 and V2 events, the dropping of the store's own logger events,
 * ordering, collisions within one millisecond, pruning, export and reset.
 */
package com.fennerix.logdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of one store opened by LogDB.init; each test uses timestamps of its own, so the
 * events the others leave behind do not disturb it.
 */
public class LogDBTest
{
	
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	
	private static File oldLog;
	private static File file;
	
	@BeforeClass
	public static void createFolders() throws Exception {
		File app = tmp.newFolder("app");
		// log.bin sits in the parent of the logs folder, and initOpensTheStoreAndWritesTheHeader
		// expects init to have deleted it.
		oldLog = new File(app, "log.bin");
		assertTrue(oldLog.createNewFile());
		File logs = new File(app, "logs");
		assertTrue(logs.mkdir());
		file = new File(logs, "logdb");
	}
	
	private static LogEventV1 event(long timestamp, String message) {
		return new LogEventV1(timestamp, (byte) 1, "main", "app.Main", "run", "Main.java:1", message);
	}
	
	@Test
	public void initOpensTheStoreAndWritesTheHeader() throws Exception {
		LogDB db = LogDB.init(file);
		assertSame(db, LogDB.get());
		// A second init with the same file must give back the first instance, not open another.
		assertSame(db, LogDB.init(file));
		assertFalse(db.isClosed());
		assertNull(LogDB.getError());
		assertFalse(oldLog.exists());
		// contains is used rather than an exact list, since other tests may already have stored
		// events.
		assertTrue(Wait.messages(db, System.currentTimeMillis() + 1).contains("LogDB logging started"));
	}
	
	@Test
	public void appendedEventsAreReadBackAsGivenButOwnLoggersAreDropped() throws Exception {
		LogDB db = LogDB.init(file);
		List<LogEventV1> given = Arrays.asList(
			event(1000, "plain"),
			new LogEventV2(1001, (byte) 2, "worker", "app.Job", "call", "Job.java:7", "no trace", null),
			new LogEventV2(1002, (byte) 3, "worker", "app.Job", "call", "Job.java:9", "traced", "java.lang.Error\n\tat app.Job.call"));
		for ( LogEventV1 event : given ) {
			db.append(event);
		}
		// An event whose logger is com.fennerix.logdb.LogDB is expected not to be stored; the
		// assertion at the end checks this.
		db.append(new LogEventV1(1003, (byte) 1, "main", "com.fennerix.logdb.LogDB", "init", "", "own"));
		db.append(event(1004, "last"));
		// "last" is appended after "own", so once it is visible, "own" would also be visible if it
		// had been stored.
		Wait.until("the last event", () -> Wait.messages(db, 1005).contains("last"));
		// The bound 1003 is exclusive, which leaves exactly the three given events. Class and
		// toString are compared, so the V2 event with a null trace must still come back as a V2.
		List<LogEvent> read = new ArrayList<LogEvent>(db.getBefore(1003).values());
		assertEquals(given.size(), read.size());
		for ( int i = 0; i < given.size(); i++ ) {
			assertSame(given.get(i).getClass(), read.get(i).getClass());
			assertEquals(given.get(i).toString(), read.get(i).toString());
		}
		assertFalse(Wait.messages(db, 1005).contains("own"));
	}
	
	@Test
	public void getBeforeGivesEventsStrictlyBeforeInIdOrder() throws Exception {
		LogDB db = LogDB.init(file);
		db.append(event(3000, "a"));
		db.append(event(3000, "b"));
		db.append(event(3001, "c"));
		db.append(event(3002, "d"));
		// The bound 3002 is exclusive, so "d" is left out. The two events at 3000 keep their
		// append order, "a" before "b".
		Wait.until("the last event", () -> Wait.messages(db, 3003).contains("d"));
		List<String> messages = Wait.messages(db, 3002);
		// The list is cut from "a" because events from other tests with earlier timestamps may
		// come before it.
		assertEquals(Arrays.asList("a", "b", "c"), messages.subList(messages.indexOf("a"), messages.size()));
	}
	
	@Test
	public void eventsBeyondSixteenInOneMillisecondOrOutOfOrderOverwriteNone() throws Exception {
		LogDB db = LogDB.init(file);
		List<String> given = new ArrayList<String>();
		// Seventeen events share timestamp 9000, one more than the sixteen in the test name, and
		// "late" goes back to 9000 after 9001. containsAll checks only that no event replaced
		// another, not their order.
		for ( int i = 0; i < 17; i++ ) {
			given.add("same " + i);
			db.append(event(9000, "same " + i));
		}
		given.addAll(Arrays.asList("next", "late"));
		db.append(event(9001, "next"));
		db.append(event(9000, "late"));
		db.append(event(9002, "end"));
		Wait.until("the last event", () -> Wait.messages(db, 9003).contains("end"));
		assertTrue(Wait.messages(db, 9003).containsAll(given));
	}
	
	@Test
	public void pruneRemovesEarlierEventsInOrderWithPendingWrites() throws Exception {
		LogDB db = LogDB.init(file);
		db.append(event(5000, "old"));
		db.append(event(5001, "older"));
		db.append(event(5002, "kept"));
		// The prune runs right after the appends, without waiting, so "old" and "older" must go
		// even while their writes are still pending. 5002 is kept, so the bound is exclusive. The
		// exact list at the end holds because the prune also clears events that other tests left
		// below 5002.
		db.pruneEarlier(5002);
		db.append(event(5003, "after"));
		Wait.until("the event after the prune", () -> Wait.messages(db, 5004).contains("after"));
		assertEquals(Arrays.asList("kept", "after"), Wait.messages(db, 5004));
	}
	
	@Test
	public void writeExportsCountAndEventsAndCutsAnOverlongMessage() throws Exception {
		// The message has 70000 characters, and the export is expected to cut it to 65535.
		char[] longMessage = new char[70000];
		Arrays.fill(longMessage, 'x');
		SortedMap<Long, LogEvent> map = new TreeMap<Long, LogEvent>();
		map.put(1L, event(1, new String(longMessage)));
		map.put(2L, new LogEventV2(2, (byte) 4, "main", "app.Main", "run", "Main.java:2", "boom", "trace"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write returns the number of bytes it put on the stream. The layout read back is an int
		// count of 2, then each event in serializer format, with no bytes left over.
		int written = LogDB.write(map, out);
		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, written);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		assertEquals(2, in.readInt());
		LogEventSerializer serializer = new LogEventSerializer();
		LogEventV1 first = (LogEventV1) serializer.deserialize(in, -1);
		assertEquals(65535, first.getMessage().length());
		assertEquals(map.get(2L).toString(), serializer.deserialize(in, -1).toString());
		assertEquals(0, in.available());
	}
	
	@Test
	public void resetOpensAFreshStoreAtTheSamePath() throws Exception {
		LogDB db = LogDB.init(file);
		db.append(event(7000, "before reset"));
		Wait.until("the event", () -> Wait.messages(db, 7001).contains("before reset"));
		// The fresh store at the same path must hold only its header, so "before reset" is gone.
		LogDB.reset();
		assertTrue(db.isClosed());
		LogDB fresh = LogDB.get();
		assertNotSame(db, fresh);
		assertFalse(fresh.isClosed());
		assertArrayEquals(new Object[] { "LogDB logging started" }, Wait.messages(fresh, System.currentTimeMillis() + 1).toArray());
	}

}

/*
 * Stores log events in an ordered MapDB tree map on disk, keyed by ids derived from timestamps,
 * through one shared instance created by init. Callers pass events to append and prune requests to
 * pruneEarlier, and both only put them on a bounded queue. A single daemon writer thread drains
 * that queue, writes into the map and commits at most every 500 ms. When that thread dies from a
 * MapDB error, the next append closes the store, reopens it (wiping its files after repeated
 * failures) and starts a new writer. getBefore and the static write let callers read a range and
 * export it as a count followed by serialized events.
 */
package com.fennerix.logdb;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOError;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class LogDB
{
	
	/**
	 * Milliseconds; used both as the writer's poll timeout and as the least gap between two
	 * unforced commits.
	 */
	private static final long COMMIT_INTERVAL = 500;
	private static final String OLD_FILENAME = "log.bin";
	private static final String MAP_NAME_V2 = "logv2";
	private static final Logger log = Logger.getLogger(LogDB.class.getName());
	
	/**
	 * Bounded to 1000 items; append and pruneEarlier drop their item instead of blocking once it
	 * is full.
	 */
	private BlockingQueue<LogEvent> writeQueue = new LinkedBlockingQueue<LogEvent>(1000);
	private MapDBWriterThread writerThread = null;
	private int writeErrors = 0;
	/**
	 * Set when the files were wiped after repeated write errors; if failures keep coming after
	 * that, the store stays closed for good.
	 */
	private boolean triedWipe = false;
	/**
	 * Starts true and becomes false only when openDB succeeds; append, getBefore and pruneEarlier
	 * do nothing while it is true.
	 */
	private boolean closed = true;
	private final File file;
	
	private DB db;
	private NavigableMap<Long, LogEvent> map;
	/**
	 * lastTimestamp and idOffset give events from the same millisecond distinct ids; idOffset
	 * counts how many events have already used lastTimestamp.
	 */
	private long lastTimestamp = 0;
	private byte idOffset = 0;
	private boolean queueFullLogged = false;
	
	private static LogDB instance = null;
	/**
	 * Last failure from opening or from a writer thread; it is cleared when init succeeds or a
	 * writer thread starts.
	 */
	private static Throwable error = null;
	private static boolean shutdownHookAdded = false;
	
	public synchronized static LogDB get() {
		return instance;
	}
	
	/**
	 * Opens the store on the first call and returns the same instance on later ones. On failure it
	 * deletes the file's set and retries, then uses the first name from file+"2" to file+"15" that
	 * does not exist; e.g. for log.db with log.db2 present it opens log.db3.
	 */
	public synchronized static LogDB init(File file) throws Exception {
		if ( instance == null ) {
			try {
				instance = newLogDB(file);
			} catch ( Exception e ) {
				log.log(Level.WARNING, "Failed to open MapDB: " + file, e);
				remove(file);
				try {
					instance = newLogDB(file);
					log.log(Level.INFO, "Opened MapDB ok after removing old files");
				} catch ( Exception e2 ) {
					log.log(Level.WARNING, "Failed to open MapDB after trying to remove old files first, trying to find unused filename", e2);
					int i = 2;
					while ( i < 16 ) {
						File file2 = new File(file.getParentFile(), file.getName() + i);
						if ( !file2.exists() ) {
							file = file2;
							break;
						} else {
							i++;
						}
					}
					// i reaches 16 only when every name from file+"2" to file+"15" already exists.
					if ( i >= 16 ) {
						log.log(Level.WARNING, "Failed to find unused filename when trying to recover (logging disabled)");
						throw new Exception("Failed to find unused filename when trying to recover (logging disabled)");
					} else {
						try {
							instance = newLogDB(file);
							log.log(Level.INFO, "Opened MapDB ok after using new file: " + file);
						} catch ( Exception e3 ) {
							log.log(Level.WARNING, "Failed to open MapDB when trying with new unused filename: " + file, e3);
							throw e3;
						}
					}
				}
			}
			error = null;
			// A shutdown hook closes the instance so the writer thread commits before the JVM
			// exits; it is added once, as reset() calls init again.
			if ( !shutdownHookAdded ) {
				shutdownHookAdded = true;
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						if ( instance != null ) instance.close();
					}
				});
			}
		}
		return instance;
	}
	
	/**
	 * Closes the current store, which writes its footer, then deletes its files and opens a fresh
	 * store at the same path; does nothing before init.
	 */
	public synchronized static void reset() throws Exception {
		if ( instance != null ) {
			File file = instance.file;
			instance.close();
			instance = null;
			remove(file);
			LogDB.init(file);
			log.info("Reset log: " + file);
		}
	}
	
	public static Throwable getError() {
		return error;
	}
	
	/**
	 * Rethrows any failure of the constructor as an Exception and records it in error; an IOError
	 * whose cause is an Exception rethrows that cause itself.
	 */
	private synchronized static LogDB newLogDB(File file) throws Exception {
		try {
			return new LogDB(file);
		} catch ( IOError e ) {
			error = e;
			if ( e.getCause() instanceof Exception ) {
				throw (Exception) e.getCause();
			} else {
				throw new IOException("Failed to init LogDB", e);
			}
		} catch ( Error e ) {
			error = e;
			throw new Exception("Failed to init LogDB", e);
		} catch ( Exception e ) {
			error = e;
			throw new Exception("Failed to init LogDB", e);
		}
	}
	
	/**
	 * Deletes every file in the file's directory whose name begins with the file's name, so
	 * suffixed companion files go too. Returns false if any deletion failed, and true when the
	 * directory does not exist.
	 */
	private synchronized static boolean remove(File file) {
		File parent = file.getParentFile();
		if ( !parent.isDirectory() ) return true;
		File[] files = parent.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(file.getName());
			}
		});
		boolean success = true;
		for ( File dbFile : files ) {
			if ( !dbFile.delete() ) {
				log.log(Level.WARNING, "Failed to remove MapDB file: " + dbFile);
				success = false;
			} else {
				log.log(Level.FINE, "Removed MapDB file: " + dbFile);
			}
		}
		return success;
	}
	
	/**
	 * The trial open and close, with transactions disabled, run before the real open. The header
	 * is written and committed before the writer thread starts, so from then on the thread is the
	 * only writer.
	 */
	public LogDB(File file)
	{
		this.file = file;
		// Deletes the files named from log.bin in the directory above the store's directory.
		remove(new File(file.getParentFile().getParentFile(), OLD_FILENAME));
		testOpenAndCloseDB(file);
		openDB(file);
		try {
			writeHeader();
			db.commit();
		} catch ( Throwable t ) {
			// Closes the opened DB so its files are released before init removes and reopens them.
			db.close();
			throw t;
		}
		writerThread = new MapDBWriterThread();
		writerThread.start();
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Never blocks: the event is queued or, when 1000 are waiting, dropped, with one warning for
	 * each run of drops.
	 */
	public void append(LogEvent event) {
		if ( closed ) return;
		if ( event instanceof LogEventV1 ) {
			String logger = ((LogEventV1) event).getLoggerName();
			// Skips events logged from this package so the store's own warnings are not fed back
			// into it.
			if ( logger != null && logger.contains("com.fennerix.logdb") ) return;
		}
		// May close or restart the store, so closed is checked again afterwards.
		checkWriterThread();
		if ( closed ) return;
		if ( !writeQueue.offer(event) ) {
			if ( !queueFullLogged ) {
				log.log(Level.WARNING, "Queue is full, dropping event(s)");
				queueFullLogged = true;
			}
		} else {
			queueFullLogged = false;
		}
	}
	
	/**
	 * Returns a view of the stored entries with ids below timestamp << 4; e.g. timestamp 1000
	 * gives ids under 16000. Returns null when the store is closed.
	 */
	public synchronized SortedMap<Long, LogEvent> getBefore(long timestamp) throws IOException {
		if ( closed ) return null;
		try {
			return map.headMap(timeToId(timestamp));
		} catch ( IOError e ) {
			throw new IOException("Failed to query MapDB", e);
		} catch ( Exception e ) {
			throw new IOException("Failed to query MapDB", e);
		}
	}
	
	/**
	 * The prune goes through the same queue as events, so it runs on the writer thread after
	 * everything queued before it.
	 */
	public void pruneEarlier(long timestamp) {
		if ( closed ) return;
		if ( !writeQueue.offer(new PruneMarker(timestamp)) ) {
			log.log(Level.WARNING, "Queue is full, could not schedule prune");
		}
	}
	
	/**
	 * Stops the writer first, which drains the queue and commits a footer, and only then closes
	 * the DB; a second call returns at once.
	 */
	public synchronized void close() {
		if ( closed ) return;
		closed = true;
		if ( writerThread != null && writerThread.isAlive() ) writerThread.shutdown();
		map = null;
		try {
			db.close();
			log.log(Level.FINE, "Closed MapDB");
		} catch ( IOError e ) {
			log.log(Level.WARNING, "Failed to close MapDB", e);
		} catch ( Exception e ) {
			log.log(Level.WARNING, "Failed to close MapDB", e);
		}
		db = null;
	}
	
	/**
	 * Writes an int count and then, for each event, its version byte and fields; every value must
	 * be a LogEventV1 or a subclass of it. Returns the number of bytes written, e.g. 4 for an
	 * empty map.
	 */
	public static int write(SortedMap<Long, LogEvent> map, OutputStream out) throws IOException {
		LogEventSerializer serializer = new LogEventSerializer();
		DataOutputStream outData = new DataOutputStream(out);
		try {
			outData.writeInt(map.size());
			for ( Map.Entry<Long, LogEvent> e : map.entrySet() ) {
				serializer.serialize(outData, (LogEventV1) e.getValue());
			}
		} catch ( IOError e ) {
			throw new IOException("Failed to read from MapDB", e);
		}
		outData.flush();
		return outData.size();
	}
	
	/**
	 * A dead writer means a MapDB error. The store is closed, and its files are wiped if
	 * writeErrors has passed 3 and no wipe was tried since the last good commit; then it is
	 * reopened with a new writer. If the wipe or the reopen fails, the store stays closed. With no
	 * writer yet, one is started.
	 */
	private synchronized void checkWriterThread() {
		if ( writerThread != null && !writerThread.isAlive() ) {
			log.log(Level.WARNING, "Writer thread not alive, closing MapDB");
			close();
			if ( writeErrors > 3 ) {
				if ( triedWipe ) {
					log.log(Level.SEVERE, "Reached maximum consecutive write errors after wiping files, closed MapDB for good");
					return;
				}
				log.log(Level.SEVERE, "Reached maximum consecutive write errors, wiping DB files");
				triedWipe = true;
				if ( !remove(file) ) return;
			}
			try {
				openDB(file);
			} catch ( IOError e ) {
				error = e;
				log.log(Level.WARNING, "Failed to re-open MapDB", e);
				return;
			}
			writerThread = new MapDBWriterThread();
			writerThread.start();
			log.log(Level.INFO, "Re-opened MapDB and started new writer thread: " + writerThread.getName());
		} else if ( writerThread != null && writerThread.isAlive() ) {
			return;
		} else {
			writerThread = new MapDBWriterThread();
			writerThread.start();
		}
	}
	
	// The low 4 bits of an id hold a sequence offset for events sharing a timestamp
	private long timeToId(long timestamp) {
		// E.g. timestamp 1000 gives id 16000, leaving 16000 to 16015 for events from that
		// millisecond.
		return timestamp << 4;
	}
	
	/**
	 * Swaps in the class loader that loaded LogDB as the context loader while opening, and
	 * restores the previous loader in finally even if opening throws.
	 */
	private void testOpenAndCloseDB(File file) {
		ClassLoader prevClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			DB db = DBMaker.fileDB(file).compressionEnable().transactionDisable().make();
			db.close();
		} finally {
			Thread.currentThread().setContextClassLoader(prevClassLoader);
		}
	}
	
	/**
	 * Reuses the map if the file already holds one by that name. If creating it throws, map stays
	 * null and the DB is closed in finally so its files are released; closed is cleared only on
	 * success.
	 */
	private void openDB(File file) {
		map = null;
		ClassLoader prevClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			db = DBMaker.fileDB(file).compressionEnable().make();
			try {
				map = db.treeMapCreate(MAP_NAME_V2)
					.valueSerializer(new LogEventSerializer())
					.makeOrGet();
			} finally {
				if ( map == null ) {
					db.close();
				}
			}
		} finally {
			Thread.currentThread().setContextClassLoader(prevClassLoader);
		}
		closed = false;
	}
	
	private void writeHeader() {
		write(new LogEventV2(
			System.currentTimeMillis(), 
			(byte) 32, 
			Thread.currentThread().getName(),
			getClass().getName(),
			"<init>",
			"", 
			"LogDB logging started",
			null
		));
	}
	
	private void writeFooter() {
		write(new LogEventV2(
			System.currentTimeMillis(), 
			(byte) 32, 
			Thread.currentThread().getName(),
			getClass().getName(),
			"",
			"", 
			"LogDB logging stopped",
			null
		));
	}
	
	/**
	 * Three events at 1000 get ids 16000, 16001 and 16002. A seventeenth gets 16016, which belongs
	 * to millisecond 1001, so the next event at 1001 moves on to 16017 through the loop below.
	 */
	private void write(LogEvent event) {
		long id = timeToId(event.getTimestamp());
		if ( event.getTimestamp() == lastTimestamp ) {
			idOffset++;
			id += idOffset;
		} else {
			idOffset = 0;
		}
		// An id already taken, by a spilled or an out-of-order event, is skipped so no stored
		// event is overwritten.
		while ( map.containsKey(id) ) id++;
		map.put(id, event);
		lastTimestamp = event.getTimestamp();
	}
	
	private static int threadInitNumber;  
	/**
	 * Numbers writer threads in creation order for their names, e.g. MapDBWriterThread-0.
	 */
	private static synchronized int nextThreadNum() {
		return threadInitNumber++;
	}
	
	/**
	 * A queue item that asks the writer to prune; it is never stored, so it cannot be serialized.
	 */
	private class PruneMarker implements LogEvent {
		final long timestamp;
		public PruneMarker(long timestamp) {
			this.timestamp = timestamp;
		}
		@Override
		public byte version() {
			return 0;
		}
		@Override
		public long getTimestamp() {
			return timestamp;
		}
		@Override
		public void serialize(DataOutput out) throws IOException {
			throw new UnsupportedOperationException();
		}
		@Override
		public void deserialize(DataInput in) throws IOException {
			throw new UnsupportedOperationException();
		}
		
	}
	
	private class MapDBWriterThread extends Thread
	{
		private Logger log = Logger.getLogger(getClass().getName());
		/**
		 * True after writes that have not been committed yet.
		 */
		boolean uncommited = false;
		/**
		 * Set by the closing thread and read by the writer loop, hence volatile.
		 */
		volatile boolean shutdown = false;
		private long lastCommit = 0;
		public MapDBWriterThread() {
			super(MapDBWriterThread.class.getSimpleName()+"-"+LogDB.nextThreadNum());
			setContextClassLoader(LogDB.class.getClassLoader());
			// A daemon writer lets the JVM begin its shutdown, whose hook closes the instance.
			setDaemon(true);
		}
		@Override
		public void run() {
			error = null;
			try {
				writeLoop();
			} catch ( Throwable t ) {
				log.log(Level.SEVERE, "Exiting writer thread due to MapDB error", t);
				error = t;
				// writeErrors counts failed runs in a row; a successful commit resets it, and
				// checkWriterThread wipes the files once it exceeds 3.
				writeErrors++;
			}
		}
		/**
		 * Called by close: waits up to a second for the loop to drain and commit, then interrupts
		 * it and waits one more second.
		 */
		public void shutdown() {
			if ( shutdown ) return;
			shutdown = true;
			try {
				join(1000);
			} catch ( InterruptedException e ) {
				log.log(Level.FINE, "Interrupted while waiting for writer thread to shutdown");
			}
			if ( isAlive() ) {
				log.log(Level.WARNING, "Writer thread still alive after shutdown signal, interrupting it");
				interrupt();
				try {
					join(1000);
				} catch ( InterruptedException e ) {
					log.log(Level.FINE, "Interrupted while waiting for writer thread to shutdown after interrupting it");
				}
			}
		}
		private void writeLoop() {
			while ( !shutdown || !writeQueue.isEmpty() ) {
				LogEvent event = null;
				try {
					// The timeout lets commit run even when no events arrive; an interrupt only
					// ends this wait, and the loop then checks shutdown.
					event = writeQueue.poll(COMMIT_INTERVAL, TimeUnit.MILLISECONDS);
				} catch ( InterruptedException e ) {
				}
				// Once shutdown is set, what is still queued is written before the loop exits to
				// write the footer and force a final commit.
				if ( event != null ) {
					try {
						if ( event instanceof PruneMarker ) {
							prune(((PruneMarker) event).getTimestamp());
						} else {
							LogDB.this.write(event);
							uncommited = true;
						}
					} catch ( IOError e ) {
						// Puts the failed event back at the tail before rethrowing, so the next
						// writer retries it if the queue has room.
						if ( !writeQueue.offer(event) ) {
							log.log(Level.WARNING, "Queue full when trying to re-add event to write queue after failing writing it to MapDB: " + event);
						}
						throw e;
					}
				}
				commit(false);
			}
			writeFooter();
			uncommited = true;
			commit(true);
		}
		/**
		 * Unforced commits wait out COMMIT_INTERVAL: with lastCommit 10000, a call at 10300
		 * returns, and a call at 10600 commits.
		 */
		private void commit(boolean force) {
			if ( !uncommited ) return;
			if ( !force && lastCommit > System.currentTimeMillis() - COMMIT_INTERVAL ) return;
			db.commit();
			lastCommit = System.currentTimeMillis();
			uncommited = false;
			// MapDB serializes records on commit, so only a commit that succeeded shows the
			// writes reached the store.
			writeErrors = 0;
			triedWipe = false;
		}
		/**
		 * Removes ids below timestamp << 4, commits at once and then compacts the file.
		 */
		private void prune(long timestamp) {
			map.headMap(timeToId(timestamp)).clear();
			uncommited = true;
			commit(true);
			db.compact();
		}
	}

}

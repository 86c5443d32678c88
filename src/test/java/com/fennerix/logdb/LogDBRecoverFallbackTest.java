/*
 * Checks how init picks a name when the given one cannot be used. While logdb and logdb2 through
 * logdb15 are all non-empty folders, init throws and LogDB.get() stays null. Once logdb12 is
 * freed, init opens a store there as a plain file, and its first message is the header.
 */
package com.fennerix.logdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogDBRecoverFallbackTest
{
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void aNameThatCannotBeRemovedFallsBackToTheFirstUnusedSuffix() throws Exception {
		File logs = tmp.newFolder("logs");
		// A folder that is not empty can neither be opened by MapDB nor deleted by init.
		assertTrue(new File(logs, "logdb/x").mkdirs());
		// This makes 14 more folders, logdb2 to logdb15, so logdb12 is the lowest suffix freed
		// below.
		for ( int i = 2; i < 16; i++ ) {
			assertTrue(new File(logs, "logdb" + i + "/x").mkdirs());
		}
		File file = new File(logs, "logdb");
		try {
			LogDB.init(file);
			fail("init opened a store with every name taken");
		} catch ( Exception e ) {
			assertNull(LogDB.get());
		}
		// The child goes first because File.delete removes only an empty directory.
		assertTrue(new File(logs, "logdb12/x").delete());
		assertTrue(new File(logs, "logdb12").delete());
		LogDB db = LogDB.init(file);
		assertFalse(db.isClosed());
		assertTrue(new File(logs, "logdb12").isFile());
		assertEquals("LogDB logging started", Wait.messages(db, System.currentTimeMillis() + 1).get(0));
	}

}

/*
 * Fills the store path with 4096 bytes of junk and checks that init still returns an open store.
 */
package com.fennerix.logdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogDBRecoverTest
{
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void aFileMapDBCannotOpenIsDeletedAndMadeAnew() throws Exception {
		File file = new File(tmp.newFolder("logs"), "logdb");
		byte[] junk = new byte[4096];
		Arrays.fill(junk, (byte) 7);
		Files.write(file.toPath(), junk);
		LogDB db = LogDB.init(file);
		assertFalse(db.isClosed());
		// The toArray comparison requires the header to be the only stored event, so nothing of
		// the old content survives.
		assertArrayEquals(new Object[] { "LogDB logging started" }, Wait.messages(db, System.currentTimeMillis() + 1).toArray());
	}

}

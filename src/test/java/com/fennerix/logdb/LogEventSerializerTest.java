/*
 * roundTrip serializes an event to bytes, checks that the first byte equals event.version(), and
 * reads the bytes back with deserialize. V1 events and V2 events, with both null and non-null
 * traces, must come back as the same class with the same toString. A stream holding only the byte
 * 7 must fail with an IOException that names the version.
 */
package com.fennerix.logdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class LogEventSerializerTest
{
	
	private final LogEventSerializer serializer = new LogEventSerializer();
	
	private LogEvent roundTrip(LogEvent event) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serializer.serialize(new DataOutputStream(bytes), event);
		// The leading byte is the version tag, which tells the reader which event class follows.
		assertEquals(event.version(), bytes.toByteArray()[0]);
		return serializer.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), -1);
	}
	
	@Test
	public void versionsOneAndTwoAreReadBack() throws Exception {
		LogEvent[] events = {
			new LogEventV1(1, (byte) 1, "main", "app.Main", "run", "Main.java:1", "one"),
			new LogEventV2(2, (byte) 2, "main", "app.Main", "run", "Main.java:2", "two", null),
			new LogEventV2(3, (byte) 3, "main", "app.Main", "run", "Main.java:3", "three", "trace")
		};
		for ( LogEvent event : events ) {
			LogEvent read = roundTrip(event);
			assertSame(event.getClass(), read.getClass());
			assertEquals(event.toString(), read.toString());
		}
	}
	
	@Test
	public void anUnknownVersionIsAnIOException() throws Exception {
		try {
			// The stream holds nothing after the version byte, and the expected message is the
			// version error, not an end-of-stream error.
			serializer.deserialize(new DataInputStream(new ByteArrayInputStream(new byte[] { 7 })), -1);
			fail("version 7 was read");
		} catch ( IOException e ) {
			assertEquals("Unhandled event version: 7", e.getMessage());
		}
	}

}

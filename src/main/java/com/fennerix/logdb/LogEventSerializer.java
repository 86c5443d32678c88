/*
 * MapDB value serializer for log events: each record is the event's version byte followed by the
 * event's own fields. Reading uses that byte to pick LogEventV1 or LogEventV2 and then lets the
 * event read itself.
 */
package com.fennerix.logdb;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.mapdb.Serializer;

public class LogEventSerializer extends Serializer<LogEvent> implements Serializable
{
	private static final long serialVersionUID = 2;

	@Override
	public void serialize(DataOutput out, LogEvent value) throws IOException {
		out.writeByte(value.version());
		value.serialize(out);
	}

	@Override
	public LogEvent deserialize(DataInput in, int available) throws IOException {
		byte version = in.readByte();
		LogEvent value;
		if ( version == 1 ) {
			value = new LogEventV1();
		} else if ( version == 2 ) {
			value = new LogEventV2();
		} else {
			throw new IOException("Unhandled event version: "+version);
		}
		value.deserialize(in);
		return value;
	}

	public int fixedSize() {
		return -1;
	}

}

/*
 * Version 2 event: a V1 event plus an optional stack trace. The trace is stored after the V1
 * fields as a presence flag followed by the trace, so a null trace reads back as null.
 */
package com.fennerix.logdb;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LogEventV2 extends LogEventV1
{
	String stackTrace;
	
	public LogEventV2(long timestamp, byte level, String threadName,
		String loggerName, String method, String location, String message, String stackTrace) {
		super(timestamp, level, threadName, loggerName, method, location, message);
		this.stackTrace = stackTrace;
	}

	protected LogEventV2() {
		
	}

	public byte version() { return 2; }
	
	public String getStackTrace() {
		return stackTrace;
	}

	@Override
	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);
		// The trace is cut to the writeUTF limit in the same way as the message.
		if ( stackTrace != null ) {
			out.writeBoolean(true);
			writeUTFSafe(stackTrace, out);
		} else {
			out.writeBoolean(false);
		}
	}

	@Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);
		if ( in.readBoolean() ) {
			stackTrace = in.readUTF();
		}
	}

	@Override
	public String toString() {
		if ( stackTrace != null ) {
			return super.toString()+"\n"+stackTrace;
		} else {
			return super.toString();
		}
	}
}

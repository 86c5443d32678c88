/*
 * Version 1 log event: timestamp, level, thread, logger, method, location and message, written in
 * that order with the strings in modified UTF-8, and read back in the same order.
 */
package com.fennerix.logdb;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class LogEventV1 implements LogEvent
{
	long timestamp;
	byte level;
	String threadName;
	String loggerName;
	String method;
	String location;
	String message;
	
	public LogEventV1(long timestamp, byte level, String threadName,
			String loggerName, String method, String location, String message) {
		super();
		this.timestamp = timestamp;
		this.level = level;
		this.threadName = threadName;
		this.loggerName = loggerName;
		this.method = method;
		this.location = location;
		this.message = message;
	}

	protected LogEventV1() {
		
	}

	public byte version() { return 1; }

	public long getTimestamp() {
		return timestamp;
	}
	
	public byte getLevel() {
		return level;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public String getMethod() {
		return method;
	}

	public String getLocation() {
		return location;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return timestamp+" "+level+" "+threadName+" "+loggerName+" "+method+" "+location+" > "+message;
	}

	@Override
	public void serialize(DataOutput out) throws IOException {
		out.writeLong(timestamp);
		out.writeByte(level);
		out.writeUTF(threadName);
		out.writeUTF(loggerName);
		out.writeUTF(method);
		out.writeUTF(location);
		// Only the message goes through writeUTFSafe, so an over-long message is cut while the
		// other strings must fit the writeUTF limit.
		writeUTFSafe(message, out);
	}

	@Override
	public void deserialize(DataInput in) throws IOException {
		timestamp = in.readLong();
		level = in.readByte();
		threadName = in.readUTF();
		loggerName = in.readUTF();
		method = in.readUTF();
		location = in.readUTF();
		message = in.readUTF();
	}
	
	/**
	 * Writes str like writeUTF, but when str exceeds writeUTF's 65535-byte limit it writes the
	 * longest prefix that fits. The fallback counts encoded bytes per char: 1 for 0x0001 to
	 * 0x007F, 3 above 0x07FF, and 2 otherwise, including 0. E.g. 70000 ASCII chars pass the limit
	 * at index 65535, so the first 65535 chars are written.
	 */
	public static void writeUTFSafe(String str, DataOutput out) throws IOException {
		try {
			out.writeUTF(str);
		} catch ( UTFDataFormatException e ) {
			e.printStackTrace();
			int strlen = str.length();
			int utflen = 0;
			for (int i = 0; i < strlen; i++) {
			    int c = str.charAt(i);
			    if ((c >= 0x0001) && (c <= 0x007F)) {
			    	utflen++;
			    } else if (c > 0x07FF) {
			    	utflen += 3;
			    } else {
			    	utflen += 2;
			    }
			    if ( utflen > 65535 ) {
			    	out.writeUTF(str.substring(0, i));
			    	break;
			    }
			}
		}
	}
	
}

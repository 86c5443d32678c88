/*
 * Contract for a stored event: a version number and its own binary write and read.
 */
package com.fennerix.logdb;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface LogEvent
{
	byte version();
	long getTimestamp();
	void serialize(DataOutput out) throws IOException;
	void deserialize(DataInput in) throws IOException;
}

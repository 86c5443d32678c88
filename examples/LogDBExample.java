import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.SortedMap;

import com.fennerix.logdb.LogDB;
import com.fennerix.logdb.LogEvent;
import com.fennerix.logdb.LogEventV1;
import com.fennerix.logdb.LogEventV2;

/**
 * Opens a store at the absolute path given, appends a few events, reads them back, exports
 * them and closes.
 */
public class LogDBExample
{
	
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		// The path needs a parent folder, since getParentFile() is null for a bare name; that is
		// why the path is taken as absolute.
		file.getParentFile().mkdirs();
		LogDB db = LogDB.init(file);
		long now = System.currentTimeMillis();
		db.append(new LogEventV1(now, (byte) 1, "main", "example.App", "main", "App.java:10", "application started"));
		Exception failure = new IllegalStateException("no config");
		StringBuilder trace = new StringBuilder(failure.toString());
		for ( StackTraceElement element : failure.getStackTrace() ) {
			trace.append("\n\tat ").append(element);
		}
		db.append(new LogEventV2(now, (byte) 4, "main", "example.App", "load", "App.java:21", "giving up",
			trace.toString()));
		// The writer thread commits in the background, so wait (with a bound) for both events after
		// the header.
		SortedMap<Long, LogEvent> events = db.getBefore(now + 1);
		// Three counts the header plus both events. After 100 rounds of 50 ms, about five seconds,
		// it stops waiting and prints whatever is stored.
		for ( int i = 0; i < 100 && events.size() < 3; i++ ) {
			Thread.sleep(50);
			events = db.getBefore(now + 1);
		}
		for ( LogEvent event : events.values() ) {
			System.out.println(event);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write returns the number of bytes it exported.
		System.out.println("Exported " + LogDB.write(events, out) + " bytes");
		db.close();
	}

}

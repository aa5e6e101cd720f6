/*
 * Static helpers that write Android log lines and can export the device log. Every formatted log
 * call takes one number from the shared counter sIndex through nextIndex, prefixes it to the
 * message and writes the same line under each tag or class simple name passed. logTime keeps the
 * last timestamp per time id in sTimeMap and appends the time elapsed since that id was last
 * logged. The stack-trace, identity and current-method helpers build a text from the calling
 * thread and forward it to the verbose v overloads. emailLog runs logcat through writeLogToFile,
 * saves the dump to a file and starts a send chooser with that file attached.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, most of them synchronized on the class, so updates to the counter,
 * the time map and the lazily compiled pattern happen one call at a time.
 */
public final class JSALogUtil {
	
	public static final String LOG_MESSAGE_START = "start";
	
	public static final String LOG_MESSAGE_COMPLETE = "complete";
	
	public static final String LOG_MESSAGE_JSON = "json complete";
	
	public static final String LOG_MESSAGE_NETWORK = "network access complete";
	
	public static final String LOG_MESSAGE_DATABASE_INSERT = "database insert complete";
	
	public static final String LOG_MESSAGE_DATABASE_RETRIEVAL = "database retrieval complete";
	
	public static final String LINE_SEPARATOR;
	
	static {
		// Used by writeLogToFile to rejoin logcat output, because BufferedReader.readLine strips
		// each line terminator.
		LINE_SEPARATOR = System.getProperty("line.separator");
	}
	
	/**
	 * Key in sTimeMap shared by every logTime overload that takes no time id or class, so those
	 * calls all measure against one another.
	 */
	private static final String DEFAULT_TIME_ID = "time";
	
	/**
	 * Running count of formatted log calls; one value is shared by all tags written in a single
	 * call, so the same number marks the same event under each tag.
	 */
	private static volatile long sIndex;
	
	/**
	 * Maps a time id to the millisecond timestamp of the last logTime under that id; a missing
	 * entry makes the next logTime print no duration.
	 */
	private static Map<String, Long> sTimeMap;
	
	/**
	 * Compiled on first use inside getCurrentMethodName and reused afterwards.
	 */
	private static Pattern sMethodNamePattern;
	
	/**
	 * Captures the last two dot-separated segments before the opening parenthesis: for
	 * "com.a.Foo.bar(Foo.java:10)" the leftmost match starts at "Foo", so group 1 is "Foo.bar".
	 */
	private static final String METHOD_NAME_PATTERN = "([^.]*\\.[^.]*)\\(";
	
	/**
	 * Extra tag under which every logTime line is also written, so timings from all tags can be
	 * read in one place.
	 */
	private static final String TIME_LOG_TAG = "Time";
	
	static {
		sTimeMap = new HashMap<String, Long>();
	}
	
	/**
	 * Removes the default id, so the next default logTime starts a new interval and prints no
	 * duration.
	 */
	public static synchronized void resetTime() {
		resetTime(DEFAULT_TIME_ID);
	}
	
	/**
	 * Uses the class simple name as the id, matching the key that logTime(Class) uses.
	 */
	public static synchronized void resetTime(Class<?> c) {
		resetTime(c.getSimpleName());
	}
	
	public static synchronized void resetTime(String timeId) {
		sTimeMap.remove(timeId);
	}
	
	/**
	 * The class simple name is both the time id and the output tag, so each class keeps its own
	 * interval.
	 */
	public static synchronized void logTime(Class<?> c) {
		logTime(c.getSimpleName(), null, new String[] { c.getSimpleName() });
	}
	
	public static synchronized void logTime(Class<?> c, Object message) {
		logTime(c.getSimpleName(), message, c.getSimpleName());
	}
	
	/**
	 * Times under the default id and tags output with this class's simple name.
	 */
	public static synchronized void logTime() {
		logTime(DEFAULT_TIME_ID, null, new String[] { JSALogUtil.class.getSimpleName() });
	}
	
	public static synchronized void logTime(Object message) {
		logTime(DEFAULT_TIME_ID, message, JSALogUtil.class.getSimpleName());
	}
	
	/**
	 * The tags only choose where lines go; the interval is still measured on the default id.
	 */
	public static synchronized void logTime(Object message, String ... tags) {
		logTime(DEFAULT_TIME_ID, message, tags);
	}
	
	/**
	 * Reads the previous timestamp and stores the current one before formatting, so the next call
	 * measures from this moment. Example: stored 1000 and now 3500 give 2500 ms, which
	 * JSATimeUtil.humanReadableDuration formats and appends as "loaded (...)". On the first call
	 * for an id there is no duration and the message is left as passed.
	 */
	public static synchronized void logTime(String timeId, Object message, String ... tags) {
		Long oldCurrentTime = sTimeMap.get(timeId);
		long newCurrentTime = System.currentTimeMillis();
		
		sTimeMap.put(timeId, newCurrentTime);
		
		String duration = null;
		
		if (oldCurrentTime != null) {
			duration = JSATimeUtil.humanReadableDuration(newCurrentTime - oldCurrentTime, true);
		}
		
		if (duration != null) {
			// With no message the duration text alone becomes the message.
			if (message == null) {
				message = duration;
			} else {
				message = message + " (" + duration + ")";
			}
		}
		
		// also log under the shared time tag, prefixed with the original tag
		for (String tag : tags) {
			// Each of these i calls draws its own index, and the final call draws one more, so a
			// logTime with n tags uses n + 1 indices.
			i(tag + ": " + message, TIME_LOG_TAG);
		}
		
		// All original tags receive the same line with one shared index.
		i(message, tags);
	}
	
	/**
	 * Level 2 skips getCurrentMethodName's own frame and this method's frame, naming the code that
	 * called logTimeCurrentMethod; the text then goes through the default time id.
	 */
	public static synchronized void logTimeCurrentMethod() {
		logTime(getCurrentMethodName(2) + " : ");
	}
	
	public static synchronized void logTimeCurrentMethod(Object message) {
		logTime(getCurrentMethodName(2) + " : " + message);
	}
	
	public static synchronized void logTimeCurrentMethod(Object message, String ... tags) {
		logTime(getCurrentMethodName(2) + " : " + message, tags);
	}
	
	/**
	 * Passing a Class literal selects the Class varargs overload, so the tag is this class's
	 * simple name.
	 */
	public static synchronized void i(Object message) {
		i(message, JSALogUtil.class);
	}
	
	/**
	 * One index is taken even when tags is empty, in which case nothing is written; a null message
	 * logs the index alone.
	 */
	public static synchronized void i(Object message, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.i(tag, message != null ? index + message : index);
		}
	}
	
	/**
	 * Each class contributes its simple name as the tag.
	 */
	public static synchronized void i(Object message, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.i(current.getSimpleName(), message != null ? index + message : index);
		}
	}
	
	public static synchronized void i(Object message, Throwable tr) {
		i(message, tr, JSALogUtil.class);
	}
	
	/**
	 * The throwable is passed to Log.i for every class, so its stack trace is printed once per
	 * tag.
	 */
	public static synchronized void i(Object message, Throwable tr, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.i(current.getSimpleName(), message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void i(Object message, Throwable tr, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.i(tag, message != null ? index + message : index, tr);
		}
	}
	
	/**
	 * The e, v, d and w groups repeat the i overloads exactly, differing only in the Log level
	 * they call.
	 */
	public static synchronized void e(Object message) {
		e(message, JSALogUtil.class);
	}
	
	public static synchronized void e(Object message, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.e(tag, message != null ? index + message : index);
		}
	}
	
	public static synchronized void e(Object message, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.e(current.getSimpleName(), message != null ? index + message : index);
		}
	}
	
	public static synchronized void e(Object message, Throwable tr) {
		e(message, tr, JSALogUtil.class);
	}
	
	public static synchronized void e(Object message, Throwable tr, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.e(current.getSimpleName(), message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void e(Object message, Throwable tr, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.e(tag, message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void v(Object message) {
		v(message, JSALogUtil.class);
	}
	
	public static synchronized void v(Object message, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.v(tag, message != null ? index + message : index);
		}
	}
	
	public static synchronized void v(Object message, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.v(current.getSimpleName(), message != null ? index + message : index);
		}
	}
	
	public static synchronized void v(Object message, Throwable tr) {
		v(message, tr, JSALogUtil.class);
	}
	
	public static synchronized void v(Object message, Throwable tr, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.v(current.getSimpleName(), message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void v(Object message, Throwable tr, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.v(tag, message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void d(Object message) {
		d(message, JSALogUtil.class);
	}
	
	public static synchronized void d(Object message, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.d(tag, message != null ? index + message : index);
		}
	}
	
	public static synchronized void d(Object message, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.d(current.getSimpleName(), message != null ? index + message : index);
		}
	}
	
	public static synchronized void d(Object message, Throwable tr) {
		d(message, tr, JSALogUtil.class);
	}
	
	public static synchronized void d(Object message, Throwable tr, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.d(current.getSimpleName(), message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void d(Object message, Throwable tr, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.d(tag, message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void w(Object message) {
		w(message, JSALogUtil.class);
	}
	
	public static synchronized void w(Object message, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.w(tag, message != null ? index + message : index);
		}
	}
	
	public static synchronized void w(Object message, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.w(current.getSimpleName(), message != null ? index + message : index);
		}
	}
	
	public static synchronized void w(Object message, Throwable tr) {
		w(message, tr, JSALogUtil.class);
	}
	
	public static synchronized void w(Object message, Throwable tr, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.w(current.getSimpleName(), message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void w(Object message, Throwable tr, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.w(tag, message != null ? index + message : index, tr);
		}
	}
	
	public static synchronized void wtf(Object message) {
		wtf(message, JSALogUtil.class);
	}
	
	/**
	 * Written with Log.w at warning level; the "WTF!! " marker after the index is what sets these
	 * lines apart.
	 */
	public static synchronized void wtf(Object message, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.w(tag, message != null ? index + "WTF!! " + message : index + "WTF!! ");
		}
	}
	
	public static synchronized void wtf(Object message, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.w(current.getSimpleName(), message != null ? index + "WTF!! " + message : index + "WTF!! ");
		}
	}
	
	public static synchronized void wtf(Object message, Throwable tr) {
		wtf(message, tr, JSALogUtil.class);
	}
	
	public static synchronized void wtf(Object message, Throwable tr, Class<?> ... c) {
		String index = nextIndex();
		
		for (Class<?> current : c) {
			Log.w(current.getSimpleName(), message != null ? index + "WTF!! " + message : index + "WTF!! ", tr);
		}
	}
	
	public static synchronized void wtf(Object message, Throwable tr, String ... tags) {
		String index = nextIndex();
		
		for (String tag : tags) {
			Log.w(tag, message != null ? index + "WTF!! " + message : index + "WTF!! ", tr);
		}
	}
	
	public static synchronized void stackTrace() {
		// Drops the first four elements of the current thread's stack array before printing the
		// rest at verbose level.
		v(getStackTrace(null, 4), JSALogUtil.class);
	}
	
	public static synchronized void stackTrace(Object message) {
		v(getStackTrace(message, 4), JSALogUtil.class);
	}
	
	public static synchronized void stackTrace(Object message, String ... tags) {
		v(getStackTrace(message, 4), tags);
	}
	
	public static synchronized void stackTrace(Object message, Class<?> ... c) {
		v(getStackTrace(message, 4), c);
	}
	
	public static synchronized void stackTrace(Object message, Throwable tr) {
		v(getStackTrace(message, 4), tr, JSALogUtil.class);
	}
	
	public static synchronized void stackTrace(Object message, Throwable tr, Class<?> ... c) {
		v(getStackTrace(message, 4), tr, c);
	}
	
	public static synchronized void stackTrace(Object message, Throwable tr, String ... tags) {
		v(getStackTrace(message, 4), tr, tags);
	}
	
	public static synchronized void stackTraceLimit(int limit) {
		// limit is handed to JSAArrayUtil.trim to cap how many frames are printed after the first
		// four are dropped.
		v(getStackTrace(null, 4, limit), JSALogUtil.class);
	}
	
	public static synchronized void stackTraceLimit(int limit, Object message) {
		v(getStackTrace(message, 4, limit), JSALogUtil.class);
	}
	
	public static synchronized void stackTraceLimit(int limit, Object message, String ... tags) {
		v(getStackTrace(message, 4, limit), tags);
	}
	
	public static synchronized void stackTraceLimit(int limit, Object message, Class<?> ... c) {
		v(getStackTrace(message, 4, limit), c);
	}
	
	public static synchronized void stackTraceLimit(int limit, Object message, Throwable tr) {
		v(getStackTrace(message, 4, limit), tr, JSALogUtil.class);
	}
	
	public static synchronized void stackTraceLimt(int limit, Object message, Throwable tr, Class<?> ... c) {
		v(getStackTrace(message, 4, limit), tr, c);
	}
	
	public static synchronized void stackTraceLimit(int limit, Object message, Throwable tr, String ... tags) {
		v(getStackTrace(message, 4, limit), tr, tags);
	}
	
	private static synchronized String getStackTrace(Object message, int startFrom) {
		// Integer.MAX_VALUE as the limit prints every remaining frame.
		return getStackTrace(message, startFrom, Integer.MAX_VALUE);
	}
	
	private static synchronized String getStackTrace(Object message, int startFrom, int limit) {
		List<StackTraceElement> allStackTraceElements = JSAArrayUtil.toArrayList(Thread.currentThread().getStackTrace());
		
		// startFrom is clamped to the list size, so a stack shorter than startFrom yields an empty
		// frame list instead of an index error.
		allStackTraceElements = JSAArrayUtil.subList(allStackTraceElements, Math.min(allStackTraceElements.size(), startFrom), allStackTraceElements.size());
		allStackTraceElements = JSAArrayUtil.trim(allStackTraceElements, limit);
		
		// Result is an optional message line, then "threadId:threadName", then one frame per line,
		// for example "done\n1:main\n<frames>".
		return (message != null ? message + "\n" : "") + Thread.currentThread().getId() + ":" + Thread.currentThread().getName() + "\n"
				+ JSAArrayUtil.join(allStackTraceElements, "\n");
	}
	
	public static synchronized void id(Object object) {
		// Logs the identity hash in brackets, which tells instances apart even when hashCode is
		// overridden; for null, System.identityHashCode returns 0, giving "[0]".
		v(getIdentityMessage(object), JSALogUtil.class);
	}
	
	public static synchronized void id(Object object, Object message) {
		v(getIdentityMessage(object) + " : " + message, JSALogUtil.class);
	}
	
	public static synchronized void id(Object object, Class<?> ... c) {
		v(getIdentityMessage(object), c);
	}
	
	public static synchronized void id(Object object, Object message, Class<?> ... c) {
		v(getIdentityMessage(object) + " : " + message, c);
	}
	
	public static synchronized void id(Object object, String ... tags) {
		v(getIdentityMessage(object), tags);
	}
	
	public static synchronized void id(Object object, Object message, String ... tags) {
		v(getIdentityMessage(object) + " : " + message, tags);
	}
	
	private static String getIdentityMessage(Object object) {
		// Shared by id and currentMethodId so both print an object's identity in the same
		// bracketed form.
		return "[" + System.identityHashCode(object) + "]";
	}
	
	public static synchronized void currentMethod() {
		// Level 2 names the method that called currentMethod, in "Class.method" form.
		v(getCurrentMethodName(2), JSALogUtil.class);
	}
	
	public static synchronized void currentMethod(Object message) {
		v(getCurrentMethodName(2) + " : " + message, JSALogUtil.class);
	}
	
	public static synchronized void currentMethod(Class<?> ... c) {
		v(getCurrentMethodName(2), c);
	}
	
	public static synchronized void currentMethod(Object message, Class<?> ... c) {
		v(getCurrentMethodName(2) + " : " + message, c);
	}
	
	public static synchronized void currentMethod(String ... tags) {
		v(getCurrentMethodName(2), tags);
	}
	
	public static synchronized void currentMethod(Object message, String ... tags) {
		v(getCurrentMethodName(2) + " : " + message, tags);
	}
	
	public static synchronized void currentMethodId(Object object) {
		// Puts the caller's name and the object's identity on one verbose line, with an optional
		// message after " : ".
		v(getCurrentMethodName(2) + " " + getIdentityMessage(object), JSALogUtil.class);
	}
	
	public static synchronized void currentMethodId(Object object, Object message) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(object) + " : " + message, JSALogUtil.class);
	}
	
	public static synchronized void currentMethodId(Object object, Class<?> ... c) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(object), c);
	}
	
	public static synchronized void currentMethodId(Object object, Object message, Class<?> ... c) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(object) + " : " + message, c);
	}
	
	public static synchronized void currentMethodId(Object object, String ... tags) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(object), tags);
	}
	
	public static synchronized void currentMethodId(Object object, Object message, String ... tags) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(object) + " : " + message, tags);
	}
	
	public static String getCurrentMethodName() {
		// Passes level 1 to getCurrentMethodName(int), whose own frame is index 0 of the captured
		// trace.
		return getCurrentMethodName(1);
	}
	
	public static synchronized String getCurrentMethodName(int level) {
		// A new Throwable captures the stack with this method at index 0; a level beyond the stack
		// depth throws ArrayIndexOutOfBoundsException.
		StackTraceElement[] traceElements = new Throwable().getStackTrace();
		String methodName = traceElements[level].toString();
		
		if (sMethodNamePattern == null) {
			sMethodNamePattern = Pattern.compile(METHOD_NAME_PATTERN);
		}
		
		Matcher matcher = sMethodNamePattern.matcher(methodName);
		
		// If the pattern finds nothing, the whole stack element text is returned unchanged.
		if (matcher.find()) {
			methodName = matcher.group(1);
		}
		
		return methodName;
	}
	
	private static synchronized String nextIndex() {
		// "% 4d" adds a leading space for a positive value and pads to width 4, so 7 becomes "[
		// 7] " and 12345 becomes "[ 12345] "; the post-increment makes the first index 0, and
		// Locale.ENGLISH keeps the digits ASCII.
		return String.format(Locale.ENGLISH, "[% 4d] ", sIndex++);
	}
	
	public static boolean emailLog(Context context) {
		// Builds a "temp" folder under the external storage root to hold the dump before it is
		// attached.
		File folder = JSAFileUtil.buildFolderStructureNoException(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
		
		return emailLog(context, folder, null);
	}
	
	public static boolean emailLog(Context context, String recipientEmailAddress) {
		File folder = JSAFileUtil.buildFolderStructureNoException(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
		
		return emailLog(context, folder, recipientEmailAddress);
	}
	
	public static boolean emailLog(Context context, File tempFolder, String recipientEmailAddress) {
		// Defaults to the TIME logcat format with no filter.
		return emailLog(context, tempFolder, recipientEmailAddress, LogcatFormat.TIME, null);
	}
	
	public static boolean emailLog(Context context, File tempFolder, String recipientEmailAddress, LogcatFormat logcatFormat, String[] logcatFilterSpecs) {
		boolean result = true;
		
		try {
			// The dump always goes to logcat.txt inside tempFolder.
			File file = new File(JSAFileUtil.buildPath(tempFolder.getAbsolutePath(), "logcat.txt"));
			
			// Written before the intent is built, so the attached Uri points to a file that
			// already holds the dump.
			writeLogToFile(file);
			
			Uri uri = Uri.fromFile(file);
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			
			emailIntent.setType("*/*");
			
			String subject = context.getPackageName() + " logcat dump";
			
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			// With no recipient, the chosen app is left to ask for one.
			if (recipientEmailAddress != null) {
				String[] to = { recipientEmailAddress };
				emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
			}
			
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Intent chooserIntent = Intent.createChooser(emailIntent, "send email");
			
			// The chooser is started from the given Context, which need not be an Activity;
			// starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooserIntent);
		} catch (Exception e) {
			JSALogUtil.e("error emailing logcat dump", e, JSALogUtil.class);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Only IOException is caught; the IllegalArgumentException for a null file still reaches the
	 * caller.
	 */
	public static boolean writeLogToFileNoException(File file) {
		boolean result = false;
		
		try {
			writeLogToFile(file);
			result = true;
		} catch (IOException e) {
		}
		
		return result;
	}
	
	/**
	 * Same as above, but passes the chosen format and filter specs through to writeLogToFile.
	 */
	public static boolean writeLogToFileNoException(File file, LogcatFormat logcatFormat, String[] logcatFilterSpecs) {
		boolean result = false;
		
		try {
			writeLogToFile(file, logcatFormat, logcatFilterSpecs);
			result = true;
		} catch (IOException e) {
		}
		
		return result;
	}
	
	public static void writeLogToFile(File file) throws IOException {
		writeLogToFile(file, LogcatFormat.TIME, null);
	}
	
	public static void writeLogToFile(File file, LogcatFormat logcatFormat, String[] logcatFilterSpecs) throws IOException {
		// Null file or format is rejected with IllegalArgumentException before any process starts.
		if ((file == null) || (logcatFormat == null)) {
			throw new IllegalArgumentException();
		}
		
		// "-d" makes logcat dump the current buffer and exit, which lets the read loop below reach
		// end of stream; "-v" is followed by the format name.
		List<String> commandList = JSAArrayUtil.toArrayList(new String[] { "logcat", "-d", "-v" });
		
		commandList.add(logcatFormat != null ? logcatFormat.mValue : LogcatFormat.TIME.mValue);
		
		if ((logcatFilterSpecs != null) && (logcatFilterSpecs.length > 0)) {
			// All filter specs are joined with spaces into one command element, for example
			// {"MyTag:V", "*:S"} becomes "MyTag:V *:S".
			commandList.add(JSAArrayUtil.join(logcatFilterSpecs, " "));
		}
		
		Process process = Runtime.getRuntime().exec(JSAArrayUtil.toArray(commandList, String.class));
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		StringBuilder log = new StringBuilder();
		
		// The whole output is buffered in memory and written to the file in one call after the
		// process's stream ends.
		while ((line = br.readLine()) != null) {
			log.append(line).append(LINE_SEPARATOR);
		}
		
		JSAFileUtil.writeFile(file, log.toString());
	}
	
	/**
	 * Each constant carries the format name passed to logcat after "-v".
	 */
	public static enum LogcatFormat {
		BRIEF("brief"), PROCESS("process"), TAG("tag"), THREAD("thread"), RAW("raw"), TIME("time"), THREADTIME("threadtime"), LONG("long");
		
		private final String mValue;
		
		private LogcatFormat(String value) {
			mValue = value;
		}
	}
	
	/**
	 * Priority letters for logcat filter specs of the form "tag:priority", as in "MyTag:E".
	 */
	public static final String LOGCAT_FILTERSPEC_VERBOSE = "V";
	
	public static final String LOGCAT_FILTERSPEC_DEBUG = "D";
	
	public static final String LOGCAT_FILTERSPEC_INFO = "I";
	
	public static final String LOGCAT_FILTERSPEC_WARN = "W";
	
	public static final String LOGCAT_FILTERSPEC_ERROR = "E";
	
	public static final String LOGCAT_FILTERSPEC_FATAL = "F";
	
	public static final String LOGCAT_FILTERSPEC_SILENT = "S";
}

/*
 * Keeps an in-memory text log of the current session while optionally echoing each message to
 * Android logcat, filtered by a numeric log level. The i, two-argument d and e methods print only
 * when the level allows it, but they append a timestamped entry to the shared session string
 * either way. Calling cache saves that string to private preferences, and getLastSessionLog reads
 * the saved copy back between fixed header and footer lines. The log level is set with
 * setLogLevel.
 */
package com.norvario.core.error;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OCVLog {

	public final static int LOG_LEVEL_VERBOSE = 0;
	public final static int LOG_LEVEL_DEBUG = 1;
	public final static int LOG_LEVEL_ERROR = 2;
	public final static int LOG_LEVEL_NONE = 3;
	/**
	 * Left unset it is 0, so everything prints; lower values let more through, since the checks
	 * compare against it with == and <.
	 */
	public static int LOG_LEVEL;

	public static final String WARNING = "OCV - Warning";
	public static final String ADAPTER = "OCV - Adapter";
	public static final String LAYOUT = "OCV - Layout Error";
	public static final String VIEW = "OCV - Generic View";
	public static final String POST = "OCV - POST Error";
	public static final String NETWORK_ERROR = "OCV - Network Error";
	public static final String INFORMATION = "OCV - Information";
	public static final String PARSE = "OCV - Parse Error";
	public static final String TYPE_MISMATCH = "OCV - Type Mismatch";
	public static final String PARSE_WARNING = "OCV - Key not found";
	public static final String BIND_ERROR = "OCV - Generic Bind Error";
	public static final String CACHE = "OCV - Caching Error";
	public static final String CRITICAL_ERROR = "OCV - Critical Error";
	public static final String FATAL_ERROR = "OCV - Fatal Error";
	public static final String MEMORY_WARNING = "OCV - Memory Warning";
	public static final String MEMORY_ERROR = "OCV - Out of Memory";
	public static final String SOCIAL_MEDIA = "OCV - Social Media Error";
	public static final String NO_INTERNET = "OCV - No Internet Connection";
	public static final String CALENDAR = "OCV - Calendar Bind Error";
	public static final String CAMERA = "OCV - Camera Image Error";
	public static final String GALLERY_LOAD = "OCV - Gallery Load Error";
	public static final String LAYOUT_WARNING = "OCV - Layout Warning";
	public static final String ERROR = "OCV - Error";

    // RAW TAGS
    public static final String PUSH = "OCV - Push";
    public static final String MAP = "OCV - Map";
    public static final String FEED = "OCV - Feed";
    public static final String BLOG = "OCV - Blog";
    public static final String SLIDER = "OCV - Slider";
    public static final String TICKER = "OCV - Ticker Tape";
    public static final String WEATHER = "OCV - Weather Widget";

	/**
	 * Grows with every i, two-argument d and e call and is never cleared here, so each cache call
	 * saves everything logged since startup.
	 */
	private static String session = "";
	
	//Set our log level
	public static void setLogLevel(int logLevel){
		OCVLog.LOG_LEVEL = logLevel;
	}

	private static String getCurrentTime(){
		// Uses hh with aa, giving a 12-hour clock with AM/PM, for example "03:07 PM 11/02/24".
		DateFormat dateFormat = new SimpleDateFormat("hh:mm aa MM/dd/yy",
				Locale.ENGLISH);
		Date date = new Date();
		return dateFormat.format(date);
	}

	public static void i(String tag, String message){
		// Info messages reach logcat only at level 0 (verbose).
		if(OCVLog.LOG_LEVEL == LOG_LEVEL_VERBOSE && message != null && !message.isEmpty()){
			Log.i(tag, message);
		}
		// This append happens even when the message was filtered or empty; a null message is
		// written as the text "null".
		session += tag + " @ " + getCurrentTime() + " : " + message + "\n";
	}

	public static void d(String tag, String message){
		// Debug messages print at level 0 or 1.
		if( (OCVLog.LOG_LEVEL < LOG_LEVEL_ERROR) && message != null && !message.isEmpty()){
			Log.d(tag + " @ " + getCurrentTime(), message);
		}
		session += tag + " @ " + getCurrentTime() + " : " + message + "\n";
	}

    // Logs to logcat only, without recording the message in the session log
    public static void d(boolean i, String tag, String message){
        if( (OCVLog.LOG_LEVEL < LOG_LEVEL_ERROR) && message != null && !message.isEmpty()){
            Log.d(tag + " @ " + getCurrentTime(), message);
        }
    }

	public static void e(String tag, String message){
		// Error messages print at levels 0, 1 and 2; only level 3 silences them.
		if( (OCVLog.LOG_LEVEL < LOG_LEVEL_NONE) && message != null && !message.isEmpty()){
			Log.e(tag + " @ " + getCurrentTime(), message);
		}
		session += tag + " @ " + getCurrentTime() + " : " + message + "\n";
	}

	public static void cache(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Replaces any earlier saved log, and apply writes asynchronously.
		prefs.edit().putString("log", session).apply();
	}

	public static String getLastSessionLog(Context context){
		String log = "Start Of Log\n-------------\n";
		try {
			SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Gives "No Log" when nothing was cached yet.
			log += prefs.getString("log", "No Log");
		} catch (Exception e){
			// The failure is recorded in the current session, not in the returned text.
			OCVLog.e(CACHE, "Couldn't load the last session!");
		}
		log+="\n-------------\nEnd Of Log";
		return log;

	}

}

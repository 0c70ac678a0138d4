package com.pelvalia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Parcel;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.pelvalia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Util {
	
	public static enum Units {
		METRIC,
		US
	}
	
	/**
	 * The average radius of the earth.
	 */
	private static final int EARTH_RADIUS = 6371009;
	
	private static final String TAG = Logger.generateTAG(Util.class);
	
	public static Units distanceUnit = Util.Units.METRIC;
	
	
	public static String getDistanceTextLong(int distance) {
		String distanceText;
		if ( distanceUnit == Units.METRIC ) {
			if (distance < 1000) {
				distanceText = distance+"m";
			}
			else if (distance < 10000) {
				// Truncates rather than rounds: 1250 gives "1.2km" and 9999 gives "9.9km".
				distanceText = (distance / 1000)+"."+(distance / 100 % 10)+"km"; // 1.2km
			}
			else {
				distanceText = (distance / 1000)+"km"; // 12km
			}
		}
		else {
			float distanceInMiles = (float)distance / 1609.344f;
			// Below 0.1 mile (about 161 m) the text is in feet: 100 m gives (int)(0.0621*5280) =
			// 328 ft.
			if ( distanceInMiles < 0.1 ) {
				distanceText = ((int)(((float)distanceInMiles)*5280))+"ft";
			}
			else if ( distanceInMiles < 1 ) {
				// Truncated to hundredths, but dint%100 is not zero-padded, so 0.05 to 0.099 miles
				// cannot reach here and 0.10 to 0.99 print as, e.g., "0.75mi". A value like 0.1
				// prints "0.10mi".
				int dint = (int)(100*(float)distanceInMiles);
				distanceText = (dint/100)+"."+(dint%100)+"mi"; // 0.75mi
			}
			else if ( distanceInMiles < 10 ) {
				int dint = (int)(10*(float)distanceInMiles);
				distanceText = (dint/10)+"."+(dint%10)+"mi";// 1.2mi
			}
			else {
				distanceText = ((int)((float)distanceInMiles))+"mi"; // 12mi
			}
		}
		return distanceText;
	}
	
	public static String getDistanceText(int distance) {
		String distanceText;
		if ( distanceUnit == Units.METRIC ) {
			int distanceKM = distance / 1000;				
			if (distanceKM >= 10) {
				distanceText = Integer.toString(distanceKM); // 12 km
			}
			else {
				// Tenths of a kilometre: 1250 m gives 12, printed as "1.2".
				distanceKM = distance / 100;
				distanceText = Integer.toString(distanceKM / 10) + '.' + Integer.toString(distanceKM % 10); // 1.2 km
			}
		}
		else {
			// Uses double division, unlike the float division in getDistanceTextLong. The result
			// is a bare number with no unit suffix; the caller adds the unit.
			int distanceMiles = (int)(distance / 1609.344);				
			if (distanceMiles >= 10) {
				distanceText = Integer.toString(distanceMiles); // 12 mi
			}
			else {
				distanceMiles = (int)(distance / 160.9344);
				distanceText = Integer.toString(distanceMiles / 10) + '.' + Integer.toString(distanceMiles % 10); // 1.2 mi
			}
		}
		return distanceText;
	}
	
	/**
	 * Get the date of Layar's founding in milliseconds
	 */
	public static long getLayarFoundedDateValue() {
		Time date = getTime();
		// Zeroes all fields before they are set. month is 0-based, so 7 means August.
		date.set(0L); // clear out everything
		date.year = 2009;
		date.month = 7;
		date.monthDay = 06;
		date.normalize(true);
		return date.toMillis(true);
	}
	
	
	/**
	 * Create a Time in the default time zone.
	 */
	public static Time getTime() {
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		return new Time(tz.getID());
	}
	
	
	/**
	 * Get the current day without the time fields
	 */
	public static long getNowMidnight() {
		// set up date to today at midnight (time diff 0)
		Time date = getTime();
		date.setToNow();
		// allDay requires hour, minute and second to be zero before normalize, so they are cleared
		// first.
		date.hour = date.minute = date.second = 0;
		date.allDay = true;
		date.normalize(true);
		return date.toMillis(true);
	}
	
	/**
	 * Get the date at midnight without time fields
	 */
	public static long getDateMidnight(long longDate) {
		// set up date to the given day at midnight (time diff 0)
		Time date = getTime();
		date.set(longDate);
		date.hour = date.minute = date.second = 0;
		// Same truncation as getNowMidnight, applied to the day that contains longDate.
		date.allDay = true;
		date.normalize(true);
		return date.toMillis(true);	
	}
	
	
	public static CharSequence formatText(String text, int distance) {
		if ( text == null ) return "";
		return text.replace("%distance%", ""+getDistanceTextLong(distance));
	}
	

	public static String getColorStr(int r) {
		// Masks off alpha and left-pads to six hex digits: 0xFF00FF00 gives "#00ff00".
		String temp = "000000" + Integer.toHexString(r & 0xFFFFFF);
		int i = temp.length();
		return "#" + temp.substring(i - 6);
	}
	
	/**
	 * Take a stream and read a string.
	 * 
	 * Also closes the stream.
	 */
	public static String getInputString(InputStream in)
	throws IOException
	{
		if ( in == null ) {
			return "";
		}
		// Lines are appended without separators, so the line breaks from the stream are dropped.
		// The reader uses the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8*1024);
		String line = null;
		StringBuilder out = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				out.append(line);
			}
		} finally {
			// Closing the underlying stream in finally releases it even when reading fails. The
			// exception still propagates to the caller.
			in.close();
		}
		return out.toString();
	}
	
	
	public static String arrayToString(String[] array) {
		if (array != null) {
			StringBuilder resultBuilder = new StringBuilder();
			int len = array.length;
			for (int i = 0; i < len; ++i)
			{
				resultBuilder.append(array[i]);
				// No separator after the last element. An empty array gives "" and a null array
				// gives null.
				if (i != len - 1) {
					resultBuilder.append(", ");
				}
			}
			String result = resultBuilder.toString();
			return result;
		} else {
			return null;
		}
	}
	
	public static int[] getArrayIds(Context context, int arrayResId) {
		TypedArray resourceArray = context.getResources().obtainTypedArray(arrayResId);
		int len = resourceArray.length();
		int[] resourceIds = new int[len];
		for (int i = 0; i < len; ++i) {
			resourceIds[i]= resourceArray.getResourceId(i, 0);
		}
		// A TypedArray must be recycled after use; the ids have already been copied out. Entries
		// that are not resources come back as 0.
		resourceArray.recycle();
		return resourceIds;
	}
	
	/**
	 * Validate the given string is a proper email address
	 */
	public static boolean validateEmail (String email) {
		// Besides two-letter domains, only the listed generic top-level domains are accepted, in
		// any letter case. A null email throws from matcher().
		String emailPattern = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*" +
				"@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+" +
				"(?:[A-Za-z]{2}|[Cc][Oo][Mm]|[Oo][Rr][Gg]|[Nn][Ee][Tt]" +
				"|[Ee][Dd][Uu]|[Gg][Oo][Vv]|[Mm][Ii][Ll]|[Bb][Ii][Zz]|[Ii][Nn][Ff][Oo]|" +
				"[Mm][Oo][Bb][Ii]|[Nn][Aa][Mm][Ee]|[Aa][Ee][Rr][Oo]|[Aa][Ss][Ii][Aa]|" +
				"[Jj][Oo][Bb][Ss]|[Mm][Uu][Ss][Ee][Uu][Mm])\\b";
		// The pattern is compiled again on every call.
		Pattern	pattern = Pattern.compile(emailPattern);
		return pattern.matcher(email).matches();
	}
	
	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}

	public static void showAlert (int txtId, Context _context) {
		AlertDialog alert = new AlertDialog.Builder(_context)
			.setMessage(txtId)
			.setCancelable(true
			).setPositiveButton(R.string.ok, null
			).create();
		alert.show();
	}
	
	public static void showAlert (Context context, String text, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
			.setMessage(text)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, listener)
			.show();
	}
	
	public static void showAlert(String text, Context context) {
		showAlert(context, text, null);
	}
	
	public static void showAlert(int titleResId, int messageResId, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// -1 means no title
		if (titleResId != -1) {
			builder.setTitle(titleResId);
		}
		builder
	        .setMessage(messageResId)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, null)
	        .show();
	}
	
	public static void showYesNoAlert(Context context, int titleResId, String text, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context) 
			.setTitle(titleResId)
			.setMessage(text)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, listener)
			.setNegativeButton(R.string.no, listener)
			.show();
	}

	public static void showYesNoAlert(Context context, int titleResId, int messageResId, DialogInterface.OnClickListener listener) {
		showYesNoAlert(context, titleResId, context.getString(messageResId), listener);
	}
	
	
	/**
	 * @return 1.5 for high-density screens. @see DisplayMetrics
	 */
	@Deprecated
	public static float getDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.density;
	}
	
	/**
	 * @return <code>true</code> if the given {@link Context} has a high-density screen.
	 */
	@Deprecated
	public static boolean isHighDensity(Context context) {
		return isHighDensity(getDensity(context));
	}
	
	/**
	 * 
	 * @param density of a display
	 * @return <code>true</code> if the given density is high-density.
	 */
	@Deprecated
	public static boolean isHighDensity(float density) {
		// An exact float comparison, so only a density of exactly 1.5 counts as high.
		return density == 1.5;
	}
	
	
	/**
	 * Create a new location that is at the given distance and direction from an originating location.
	 * 
	 * @param from start point
	 * @param trueCourse degrees of the direction in which to move.  In degrees off north (zero is north)
	 * @param distanceInM distance to translate in meters
	 */
	public static Location offsetLocation (Location from, float trueCourse, float distanceInM) {
		double lat = Math.toRadians(from.getLatitude());
		double lon = Math.toRadians(from.getLongitude());
		// Angular distance in radians: 1000 m gives about 1000 / 6371009 ≈ 0.000157 rad.
		double d = distanceInM / EARTH_RADIUS;
		double course = Math.toRadians(trueCourse);
		
		// calculate translated lat
		double newLat = Math.asin( Math.sin(lat)*Math.cos(d) + 
                Math.cos(lat)*Math.sin(d)*Math.cos(course) );
		// Longitude change from the spherical destination formula. atan2 keeps the correct
		// quadrant for any course.
		double dlon = Math.atan2( Math.sin(course)*Math.sin(d)*Math.cos(lat), 
                       Math.cos(d)-Math.sin(lat)*Math.sin(newLat) );
		
		// calculate translated lon
		double newLon = (lon + dlon + Math.PI) % (2*Math.PI) - Math.PI;
		
		Location l = new Location(from.getProvider());
		l.setLatitude(Math.toDegrees(newLat));
		l.setLongitude(Math.toDegrees(newLon));
		l.setAltitude(from.getAltitude());
		return l;
	}
	
	
	public static float getDestinationLatitude(float radius, float distance){
		float m = 6378137; // WGS84 equitorial radius in meters
		float rad = radius;
		float y = distance;

		// Flat-earth approximation: 1000 m adds about 0.00898 degrees.
		return (float) (rad + (180/Math.PI)*(y/m));
	}

	public static float getDestinationLongitude(float radius, float longitude, float distance){
		float m = 6378137; // WGS84 equitorial radius in meters
		float rlo = longitude;
		float x = distance;

		// Dividing by cos(latitude) widens the degree step away from the equator. It grows without
		// bound near the poles.
		return (float) (rlo + (180/Math.PI)*(x/m)/Math.cos(Math.toRadians(radius)));
	}
	
	/**
	 * Disable the start/stop activity animations.
	 */
	public static void disableTransitions(Activity activity) {
        activity.overridePendingTransition(0, 0);
	}
	
	/**
	 * Utility to help decide how the app behaves when posting and editing comment.
	 * @param textLength current text length
	 * @param selectedAction maximum allowed text length
	 * @return false if the text is too long or its length is negative
	 */
	public static boolean allowPostingByText(int textLength,int selectedAction)
	{
		// Accepts a text length from 0 up to and including selectedAction.
		int remaining = selectedAction - textLength;
		if(remaining >= 0 && textLength >= 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Get the Android drawable id given a resource name.
	 * 
	 * @param context A Context to get resources classes
	 * @param resourceName
	 * @return Android drawable id
	 */
	public static int getDrawableId(Context context, String resourceName) {
		Resources resources = context.getResources();
		int identifier = resources.getIdentifier(resourceName, "drawable", context.getPackageName());
		return identifier;
	}
	
	/**
	 * Get the Android string id given a resource name.
	 * 
	 * @param context A Context to get resources classes
	 * @param resourceName
	 * @return Android string id
	 */
	public static int getStringId(Context context, String resourceName) {
		Resources resources = context.getResources();
		int identifier = resources.getIdentifier(resourceName, "string", context.getPackageName());
		return identifier;
	}
	
	public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeByte((byte)(value ? 1 : 0));
    }

    public static boolean readBoolean(Parcel parcel) {
        // Any positive byte reads as true, matching the 1 written by writeBoolean.
        return parcel.readByte() > 0;
    }
    
    
    /**
     * Gets the current time in GMT.
     */
    public static Time getTimeGMT() {
    	Time time = new Time(Time.getCurrentTimezone());
    	time.setToNow();                               // in local timezone
    	// Converts the same instant to GMT. toMillis is the same in any zone.
    	time.switchTimezone("GMT");
    	return time;
    }
    
    /**
     * Get the current time in Unix time.
     */
    public static long getTimeNow() {
    	// Android Time.toMillis() returns the number of milliseconds in UTC, so dividing that by 1000 gives Unix time.
    	return getTimeGMT().toMillis(false) / 1000;
    }
    
}

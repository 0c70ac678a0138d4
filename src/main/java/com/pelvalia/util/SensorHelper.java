/*
 * Keeps one shared object that turns accelerometer, magnetic-field and gyroscope events into a
 * screen-aligned rotation matrix and azimuth, pitch and roll in degrees, and tracks the user's
 * location from the platform providers and from periodic WPS callbacks. Each sensor event goes to
 * SensorInterpreter, and the smoothed or fused matrix it returns is remapped for the display
 * rotation and then for a forward-looking Z axis. Pitch and roll also drive a coarse screen state
 * that rotation listeners receive. Every location fix passes through setNewLocation, which keeps
 * only newer fixes, and then a runnable on the UI thread forwards it to the location listeners.
 * startSensor and stopSensor bracket all of this, and the active flag they set also tells the WPS
 * callbacks whether to keep going.
 */
package com.pelvalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.pelvalia.App;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.ui.RotationChangeInformer;
import com.pelvalia.ui.RotationListener;
import com.fenbetia.wps.RegistrationCallback;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSLocation;
import com.fenbetia.wps.WPSPeriodicLocationCallback;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.XPS;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One object receives sensor events and platform location fixes and also holds the rotation
 * listeners. Its fields are shared by sensor callbacks, location callbacks and the UI-thread
 * runnable, and only the two listener collections are synchronized.
 */
public class SensorHelper implements SensorEventListener, RotationChangeInformer, LocationListener {

    private static final boolean DEBUG_LOCAL = false;

    private static final String TAG = SensorHelper.class.getSimpleName();

    /**
     * Created by the first getInstance call; the context passed to later calls is ignored.
     */
    private static SensorHelper instance;

    public final Display display;

    private static final int FAST_MODE = 0;

    private static final int NORMAL_MODE = 1;

    /**
     * Interval passed to the periodic XPS request, indexed by mode (FAST_MODE 0, NORMAL_MODE 1).
     * Both entries are 5, so the mode currently yields the same value.
     */
    private static final int[] LOCATION_UPDATE_MIN_TIMES = {5, 5};

    private static final double TWO_PI = Math.PI * 2;

    /**
     * Pitch limit in degrees: once a screen state exists, it is only recomputed while the pitch is
     * at or below this value.
     */
    private static final int ROTATION_SENSITIVITY = 60;
    
    private static final int FAKE_MOVE_REFRESH = 1000; //ms
    
    /**
     * Degrees added to both latitude and longitude on each fake step; 0.00001 degrees of latitude
     * is about 1.1 m.
     */
    private static final float FAKE_MOVE_DISTANCE = 0.00001f;
    
    private static String PASSIVE_PROVIDER=null;
    static {
    	// The constant is read through reflection so the class still loads where the field does
    	// not exist; PASSIVE_PROVIDER then stays null and registerForLocationUpdates skips the
    	// passive provider.
    	try {
    		Field f=LocationManager.class.getField("PASSIVE_PROVIDER");
    		if (f!=null) {
    			PASSIVE_PROVIDER=(String) f.get(null);
    		}
    	} catch (Exception e) {
    		Log.w(TAG, "LocationManager.PASSIVE_PROVIDER is not supported");
    	}
    }
    private static Method getRotationMethod=null;
    static {
    	// When the method is absent, getRotationMethod stays null and getDeviceRotation falls back
    	// to Display.getOrientation.
    	try {
    		getRotationMethod=Display.class.getMethod("getRotation");
    	} catch (Exception e) {
    		Log.w(TAG, "Display.getRotation() is not supported");
    	}
    }
    
    

    /**
     * Degrees, rewritten at the end of every onSensorChanged call; getCurrentDirection returns
     * azimuth.
     */
    public float azimuth;
    public float pitch;
    public float roll;

    /**
     * Reset on every sensor event and set only for accelerometer and magnetic-field events.
     */
    private boolean updateAbsoluteRotation = false;

    /**
     * True between startSensor and stopSensor; the WPS callbacks return WPS_STOP once it is false.
     */
    private boolean active;
    private int mode;
    private final SensorManager mSensorManager;

    Profiler.TimeProfile.LocationProfile profiler;

    /**
     * Last location passed to listeners by notifyLocationRunnable, and the reference for the
     * accuracy filter there.
     */
    private Location notifiedLocation = null;

    /**
     * Replaced only by copies (constructor, startSensor, setNewLocation), so later changes to a
     * reused source object such as skyhookLocation do not reach it.
     */
    private Location currentLocation = null;
    
    private boolean hasAccuracy = false;
    
    /**
     * -1 until a fix with accuracy arrives; a fix without accuracy leaves the previous value in
     * place.
     */
    private float currentAccuracy = -1;

    /**
     * Starts at ROTATION_0, so when there is no display the matrix is remapped with unchanged
     * axes.
     */
    private int naturalRotation = Surface.ROTATION_0;

    /** The magnetic declination rotation for the current location. */
    private float[] magneticDeclination = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * When true, getCurrentLocation and getDistance use fixedLocation instead of currentLocation.
     */
    public boolean useFixedLocation;

    public Location fixedLocation;

    final int matrix_size = 16;

    /**
     * All access goes through a synchronized block on this list.
     */
    private List<LocationChangeListener> listeners = new ArrayList<LocationChangeListener>();

    public static interface LocationChangeListener {
        /**
         * method that gets called when the location has changed
         *
         * @param location The newly updated location
         */
        public void locationChanged(Location location);
    }

    /**
     * A set, so registering the same listener twice keeps one entry.
     */
    private final HashSet<RotationListener> mScreenRotationListeners = new HashSet<RotationListener>();

    /**
     * -1 means no state has been computed yet; otherwise one of 0 to 3, set by
     * _isScreenRotationStateChanged.
     */
    private int mScreenState = -1;

    /**
     * Stops registerDeviceWithSkyhook from starting a second registration while one is pending;
     * every callback path clears it.
     */
    private boolean mRegisteringSkyhook;

    private XPS mSkyhookXps;
    /**
     * One object reused for every accepted WPS fix; setNewLocation stores a copy of it.
     */
    private Location skyhookLocation = null;
    private WPSAuthentication mSkyhookAuth;
    private final Context mContext;

    /** Smoothed rotation matrix remapped to the screen rotation. */
    public final float[] Rsmooth = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    final float[] Rraw = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    final float[] Rcorrected = new float[matrix_size];
    /**
     * direction matrix. Used for calculation the orientation.
     */
    public final float[] outR = new float[matrix_size];
    final float[] I = new float[matrix_size];
    /**
     * direction array. Used for calculation the orientation.
     * contains azimuth, pitch and roll
     */
    final float[] values = new float[3];

	private Thread fakeThread;

	private Location fakeLoc = new Location("FAKE");

    /** Work buffer for the fused rotation matrix. */
    private float[] aMag = new float[matrix_size];

    /**
     * 360 / 2π is about 57.2958, so π/2 radians gives 90 degrees.
     */
    private static float radToDeg(float i) {
        return (float) (i * (360 / TWO_PI));
    }

    /**
     * Lazy creation without locking; the first caller's context is the one kept.
     */
    public static SensorHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SensorHelper(context);
        }
        return instance;
    }
    
    /**
     * Scratch target for getDistance; only its latitude and longitude are ever written.
     */
    final private Location mTempLocation = new Location(SensorHelper.class.getSimpleName());

    /**
     * Sets up the SensorManager.
     *
     * @param context The Context used to obtain the system services.
     */
    private SensorHelper(Context context) {
    	mContext=context;
        // The application context is used for the WindowManager, so the display does not depend on
        // the caller's context.
        WindowManager manager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        display = manager.getDefaultDisplay();
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The result is stored in the global flag that startSensor and onSensorChanged read to
        // decide whether to use the gyroscope.
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if (list == null || list.isEmpty()) {
            Log.d(TAG, "gyroscope sensor not avaible");
            MyConfig.IS_GYROSCOPE_AVAIBLE = false;
        } else {
            MyConfig.IS_GYROSCOPE_AVAIBLE = true;
        }
        
        // Seeds currentLocation with a copy of the newest cached fix, so getCurrentLocation can
        // return a value before any update arrives.
        Location loc = getLastKnownLocation();
        if (loc != null) {
            currentLocation = new Location(loc);
            currentAccuracy = currentLocation.getAccuracy();
        }
    }

    /**
     * Registers device for Skyhook's location service asynchronously.
     * On success the username is stored and, if the helper is active,
     * periodic Skyhook location updates are requested.
     */
    private void registerDeviceWithSkyhook() {
        // Only one registration runs at a time; a call made while one is pending does nothing.
        if (!mRegisteringSkyhook) {
            mRegisteringSkyhook = true;

            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if (deviceId == null) {
                // With no device id, the current time in hex is hashed instead, so the username is
                // still 32 hex characters.
                deviceId = Long.toHexString(System.currentTimeMillis());
            }
            final String newUsername = DigestUtils.md5Hex(deviceId);

            // Registration is asynchronous: the method returns at once and the outcome arrives
            // through the callback below.
            mSkyhookXps.registerUser(new WPSAuthentication("SKYHOOK_KEY_PLACEHOLDER", "example-realm"), new WPSAuthentication(newUsername, "example-realm"), new RegistrationCallback() {

                public WPSContinuation handleError(WPSReturnCode error) {
                    // Clearing the flag on error lets a later call try again.
                    mRegisteringSkyhook = false;
                    return WPSContinuation.WPS_CONTINUE;
                }

                public void done() {
                    mRegisteringSkyhook = false;
                }

                public void handleSuccess() {
                    // commit writes the preference synchronously before updates are requested.
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("skyhook.username", newUsername).commit();
                    mSkyhookAuth = new WPSAuthentication(newUsername, "example-realm");
                    // Periodic updates start only if startSensor has run and stopSensor has not;
                    // otherwise only the credentials are kept.
                    if (active) {
                        mSkyhookXps.getXPSLocation(mSkyhookAuth, LOCATION_UPDATE_MIN_TIMES[mode], 50, skyhookLocationListener);
                    }
                    mRegisteringSkyhook = false;
                }
            });
        }
    }
    /**
     * Returns the newest cached fix over all enabled providers, or null when none has one.
     */
    private Location getLastKnownLocation() {
		LocationManager lm=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers=lm.getProviders(true);
		Location bestLocation=null;
		long bestTime=0;
		// The list is walked from the end, and the strict comparison means a fix with time 0 or
		// less is never chosen. On equal times, the provider later in the list wins.
		for (int i=providers.size()-1; i>=0; i--) {
			Location location=lm.getLastKnownLocation(providers.get(i));
			if (location!=null) {
				if (location.getTime()>bestTime) {
					bestLocation=location;
					bestTime=location.getTime();
				}
			}
		}
		return bestLocation;
    }
	/**
	 * Builds a multi-line, tab-separated text of the provider's capabilities for log output.
	 */
	private String debugProviderToString(LocationProvider locationProvider) {
		return locationProvider+"\n"+
				"Name "+locationProvider.getName()+"\n\t"+
				"Accuracy "+locationProvider.getAccuracy()+" \t"+
				"PowerRequirement "+locationProvider.getPowerRequirement()+" \t"+
				"MonetaryCost "+locationProvider.hasMonetaryCost()+"\n\t"+
				"requiresCell "+locationProvider.requiresCell()+" \t"+
				"requiresNetwork "+locationProvider.requiresNetwork() +" \t"+
				"requiresSatellite "+locationProvider.requiresSatellite()+"\n\t"+
				"supportsAltitude "+locationProvider.supportsAltitude() +" \t"+
				"supportsBearing "+locationProvider.supportsBearing()+" \t"+
				"supportsSpeed "+locationProvider.supportsSpeed();
	}
    
	/**
	 * Location update from a LocationManager provider.
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored entirely.
		if (location != null) {
			if (location.hasAccuracy()) {
				hasAccuracy=location.hasAccuracy();
				// The accuracy is recorded even when setNewLocation later rejects the fix as
				// older.
				currentAccuracy=location.getAccuracy();
			} else {
				hasAccuracy=false;
			}
			// Ensure that this location is used for the magnetic field declination.
			GeomagneticField magneticField = new GeomagneticField(
					(float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
					System.currentTimeMillis());
			// The declination in degrees is converted to radians and negated. Its cosine and sine
			// fill the upper-left 2x2 block of the 4x4 identity, giving a rotation about the Z
			// axis. For example, 10 degrees gives -0.1745 rad, so cos is 0.985 and sin is -0.174.
			float declination = -(float) Math.toRadians(magneticField.getDeclination());
			magneticDeclination[0] = (float) Math.cos(declination);
			magneticDeclination[1] = (float) Math.sin(declination);
			magneticDeclination[4] = (float) -Math.sin(declination);
			magneticDeclination[5] = (float) Math.cos(declination);
			// Listeners are notified only when the fix is newer than the stored one, and always
			// through the UI thread.
			if (setNewLocation(location)) {
				App.runOnUiThread(notifyLocationRunnable);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    private final WPSPeriodicLocationCallback skyhookLocationListener = new WPSPeriodicLocationCallback() {

        public WPSContinuation handleError(WPSReturnCode error) {
            // Keeps the periodic request alive only while active, so stopSensor ends it at the
            // next callback.
            return active ? WPSContinuation.WPS_CONTINUE : WPSContinuation.WPS_STOP;
        }

        public void done() {
            // not relevant
        }

        public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
            // Fixes not newer than the current location are dropped before anything is updated.
            if (currentLocation == null || location.getTime() > currentLocation.getTime()) {
                if (skyhookLocation == null) {
                    skyhookLocation = new Location("skyhook");
                }
                skyhookLocation.setLatitude(location.getLatitude());
                skyhookLocation.setLongitude(location.getLongitude());
                // Because skyhookLocation is reused, a fix without altitude keeps the altitude of
                // an earlier one.
                if (location.hasAltitude()) {
                    skyhookLocation.setAltitude(location.getAltitude());
                }
                // A negative HPE means no accuracy, and the previous accuracy values then stay as
                // they are.
                if(location.getHPE()>=0) {
                    skyhookLocation.setAccuracy(location.getHPE());
                    hasAccuracy = true;
                    currentAccuracy= location.getHPE();
                }
                skyhookLocation.setSpeed((float) location.getSpeed());
                skyhookLocation.setBearing((float) location.getBearing());
                skyhookLocation.setTime(location.getTime());
                GeomagneticField magneticField = new GeomagneticField(
                        (float) skyhookLocation.getLatitude(), (float) skyhookLocation.getLongitude(),
                        (float) skyhookLocation.getAltitude(), System.currentTimeMillis());
                // Builds the same Z-axis rotation as onLocationChanged from this fix's
                // declination, without negating the angle.
                float declination = (float) Math.toRadians(magneticField.getDeclination());
                magneticDeclination[0] = (float) Math.cos(declination);
                magneticDeclination[1] = (float) Math.sin(declination);
                magneticDeclination[4] = (float) -Math.sin(declination);
                magneticDeclination[5] = (float) Math.cos(declination);
                if (setNewLocation(skyhookLocation)) {
                    App.runOnUiThread(notifyLocationRunnable);
                }
            }
            // Checked again here so updates stop once stopSensor has cleared active.
            return active ? WPSContinuation.WPS_CONTINUE : WPSContinuation.WPS_STOP;
        }
    };

    private Runnable notifyLocationRunnable = new Runnable() {

        public void run() {
            // Runs on the UI thread; with a fixed location this is fixedLocation rather than the
            // newest fix.
            Location newLocation = getCurrentLocation();
            // A GPS fix is always forwarded; another provider only when it is more accurate than
            // the last one notified (a smaller accuracy value), or nothing was notified yet.
            if (notifiedLocation == null || newLocation.getProvider().equals("gps") || newLocation.getAccuracy() < notifiedLocation.getAccuracy()) {
                notifyLocationListeners(newLocation);
                // Keeps a reference rather than a copy; that is enough because currentLocation is
                // always replaced by a fresh copy, never changed in place.
                notifiedLocation = newLocation;
            }
        }
    };

    /**
     * Loads the fixed location developer settings from the SharedPreferences
     * and initializes the UriHelper.
     */
    public void loadPreferences() {
        // Only developer users can use a fixed location; for everyone else it is switched off.
        if (new UserManager(mContext).isDeveloper()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            useFixedLocation = prefs.getBoolean("prefs.location.fixed", false);

            float lat = 0;
            float lon = 0;
            try {
                // A missing preference gives an empty string, which throws NumberFormatException
                // and turns the fixed location off. If only the longitude fails, fixedLocation
                // keeps its earlier coordinates but is not used.
                lat = Float.parseFloat(prefs.getString("prefs.location.lat", ""));
                lon = Float.parseFloat(prefs.getString("prefs.location.lon", ""));
                if (fixedLocation ==null) {
                    fixedLocation = new Location("FIXED_LOCATION");
                }
                fixedLocation.setLatitude(lat);
                fixedLocation.setLongitude(lon);
            } catch (NumberFormatException e) {
                useFixedLocation = false;
            }
        } else {
            useFixedLocation = false;
        }
        // initialize the uri helper
        UriHelper.initialize(mContext.getApplicationContext());
    }

    /**
     * Registers the SensorManager as a listener of Sensor.TYPE_ACCELEROMETER,
     * Sensor.TYPE_MAGNETIC_FIELD and, if available, Sensor.TYPE_GYROSCOPE,
     * and registers for location updates.
     *
     * @param liveView the current view; the AR view uses the fast mode
     */
    public void startSensor(LayerManager.LayarView liveView) {
        // Does nothing when already started, so repeated calls do not register listeners twice.
        if (!active) {
            // SENSOR_DELAY_GAME is used for every sensor.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            if (MyConfig.IS_GYROSCOPE_AVAIBLE) {
                try {
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
                } catch (NullPointerException e) {
                    Log.e(TAG, "can't register gyro listnere", e);
                }
            }
            // liveView must not be null. mode is read only when WPS updates are requested after
            // registration.
            mode = NORMAL_MODE;
            if (liveView.equals(LayerManager.LayarView.AR)) {
                mode = FAST_MODE;
            }

            // register for location changes
            registerForLocationUpdates();

            // Falls back to the newest cached fix if none was found at construction or since.
            if (currentLocation == null) {
                Location loc = getLastKnownLocation();
                currentLocation = loc != null ? new Location(loc) : null;
            }
            
            // Set last, after all registrations.
            active = true;
        }
    }

	private void registerForLocationUpdates() {
		LocationManager lm=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        
        // Removing first means repeated calls leave one registration per provider.
        unregisterForLocationUpdates(lm);
        
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	// A minimum time and distance of 0 ask for every update the provider produces.
        	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
        			0,
        			0,
        			this);
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        	lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
        			0,
        			0,
        			this);
        }
        // Used only when the static block could resolve the constant.
        if (PASSIVE_PROVIDER!=null) {
	    	if (lm.isProviderEnabled(PASSIVE_PROVIDER)) {
	    		lm.requestLocationUpdates(PASSIVE_PROVIDER,
	    				0,
	    				0,
	    				this);
	    	}
        }
	}
    /**
     * Unregisters from location updates and from all sensors.
     */
    public void stopSensor() {
		// Also removes this listener from every location provider, which takes the place of the
		// platform registrations made in startSensor.
		LocationManager lm=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

		unregisterForLocationUpdates(lm);
        
        // stop managers
        mSensorManager.unregisterListener(this);

        // set flags
        active = false;

    }
    
    private void unregisterForLocationUpdates (LocationManager lm) {
        lm.removeUpdates(this);
    }

    public boolean isGPSEnabled() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Called when sensor values have changed.
     * Accelerometer, magnetic field, gyroscope and light events are handled.
     *
     * @param event The event object.
     */
    public void onSensorChanged(SensorEvent event) {
        // Each event replaces azimuth, pitch and roll, whatever its sensor type.
        Sensor sensor = event.sensor;
        int type = sensor.getType();
        updateAbsoluteRotation = false;
        switch (type) {
            case Sensor.TYPE_LIGHT:
                SensorInterpreter.lightEvent(event);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                SensorInterpreter.accelerometerEvent(event);
                updateAbsoluteRotation = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                SensorInterpreter.magneticFieldEvent(event);
                updateAbsoluteRotation = true;
                break;
            case Sensor.TYPE_GYROSCOPE:
            	if (MyConfig.GYRO_BUG_DEGREES) {
                	// With MyConfig.GYRO_BUG_DEGREES set, the event values are converted from
                	// degrees to radians in place before SensorInterpreter sees them.
                	event.values[0]=(float) Math.toRadians(event.values[0]);
                	event.values[1]=(float) Math.toRadians(event.values[1]);
                	event.values[2]=(float) Math.toRadians(event.values[2]);
                }
                SensorInterpreter.gyroscopeEvent(event);
                break;
            default:
                break;
        }

        // update the smooth values if possible (i.e. if we just got an accelerometer or magnetic field event)
        if (updateAbsoluteRotation) {
            // The magnetic smoothing is recomputed only after an accelerometer or magnetic-field
            // event.
            SensorInterpreter.computeSmoothedRotationMagnetic();
        }
        float[] rotation;
        // get the smoothed rotation
        if (MyConfig.IS_GYROSCOPE_AVAIBLE) {
            // Source priority is gyroscope fusion, then vision fusion, then magnetic smoothing
            // alone; each is given aMag as its work buffer.
            rotation = SensorInterpreter.computeFusedRotationGyro(aMag);
        } else if (MyConfig.VISION_STABILIZATION_ENABLED) {
            rotation = SensorInterpreter.computeFusedRotationVision(aMag);
        } else {
            rotation = SensorInterpreter.getSmoothedRotationMagnetic(aMag);
        }


        // taking care of screen rotation here
        if (display != null) {
			// When there is no display, the last known rotation is kept.
			naturalRotation = getDeviceRotation();
		}
        
		// Remaps the axes to the screen; for ROTATION_90, the new X is the device Y and the new Y
		// is minus the device X. For any other value, Rsmooth keeps its previous contents.
		switch (naturalRotation) {
        	case Surface.ROTATION_0:
        		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Y, Rsmooth);
        		break;
        	case Surface.ROTATION_90:
        		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, Rsmooth);
        		break;
        	case Surface.ROTATION_180:
        		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, Rsmooth);
        		break;
        	case Surface.ROTATION_270:
        		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, Rsmooth);
        		break;
		}

        // use the device's Z axis as the viewing direction
        SensorManager.remapCoordinateSystem(Rsmooth, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);

        // calculating the rotation angles
        SensorManager.getOrientation(outR, values);

        // getOrientation fills values with radians, converted here to degrees.
        azimuth = radToDeg(values[0]);
        pitch = radToDeg(values[1]);
        roll = radToDeg(values[2]);

        // Pitch and roll are truncated to whole degrees before the screen-state check.
        if (_isScreenRotationStateChanged((int) pitch, (int) roll)) {
            notifyScreenRotationListeners();
        }
    }

    /**
     * Called when the accuracy (separate from location value accuracy) of the
     * sensor changes. Not used.
     *
     * @param sensor   The affected sensor.
     * @param accuracy The new accuracy.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * @return The current user location. Maybe null.
     */
    public Location getCurrentLocation() {
        // May return null when no fix is known, or when a fixed location is enabled but was never
        // parsed.
        return useFixedLocation ? fixedLocation : currentLocation;
    }
    
    public boolean hasAccuracy() {
        return hasAccuracy;
    }
    
    public float getCurrentAccuracy() {
        return currentAccuracy;
    }
    
    public float getCurrentDirection() {
        return azimuth;
    }
    
    public boolean isActive() {
        return active;
    }

    /**
     * return the distance from the current location to the given point.
     * 0 is returned if no current location is available.
     *
     * @param latitude  the latitude of the point.
     * @param longitude the longitude of the point.
     * @return The distance in meters.
     */
    public int getDistance(double latitude, double longitude) {
        mTempLocation.setLatitude(latitude);
        mTempLocation.setLongitude(longitude);
        // The distance in meters is truncated to an int, so 12.9 m becomes 12.
        return useFixedLocation ? (int) fixedLocation.distanceTo(mTempLocation) : (currentLocation == null ? 0 : (int) currentLocation
                .distanceTo(mTempLocation));
    }

    public void registerLocationListener(LocationChangeListener listener) {
        synchronized (listeners) {
            // In fixed mode the listener is called once with fixedLocation and is not added, so it
            // gets no later notifications.
            if (useFixedLocation) {
                if (fixedLocation !=null) {
                    listener.locationChanged(fixedLocation);
                }
            } else {
                // A listener that is already registered is neither added again nor called again.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                    if (currentLocation != null) {
                        // The callback runs while the list lock is held.
                        listener.locationChanged(currentLocation);
                    }
                }
            }
        }
    }

    public void unRegisterLocationListener(LocationChangeListener listener) {
        synchronized (listeners) {
            // Removing a listener that is not registered does nothing.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Stores the given location if it is newer than the current one.
     *
     * @return true if the current location was replaced
     */
	public boolean setNewLocation(Location newLocation) {
		// The strict comparison rejects a fix with the same time as the current one: with a
		// current time of 1000, a new fix at 1000 returns false.
		boolean notify = newLocation != null && (currentLocation == null || newLocation.getTime() > currentLocation.getTime());
		if(notify){
			currentLocation = new Location(newLocation);
		}
		return notify;
	}
    
    /**
     * Update all the listeners
     */
	public void notifyLocationListeners(Location location) {
		// A null location is skipped. Listeners must not register or unregister from inside
		// locationChanged, because the list is being iterated at that moment.
		if(location != null){
			synchronized (listeners) {
				for (LocationChangeListener listener : listeners) {
					listener.locationChanged(location);
				}
			}
		}
	}

    public int getLayoutRotation() {
        // -1 until onSensorChanged has computed a screen state.
        return mScreenState;
    }

    public void registerRotationListener(RotationListener listener) {
        synchronized (mScreenRotationListeners) {
            mScreenRotationListeners.add(listener);
        }
    }

    public void unregisterRotationListener(RotationListener listener) {
        synchronized (mScreenRotationListeners) {
            mScreenRotationListeners.remove(listener);
        }
    }

    public void notifyScreenRotationListeners() {
        // Runs on the thread that delivered the sensor event; each listener receives the state 0
        // to 3.
        synchronized (mScreenRotationListeners) {
            for (RotationListener listener : mScreenRotationListeners) {
                listener.rotationChanged(mScreenState);
            }
        }
    }

    protected boolean _isScreenRotationStateChanged(int pitch, int roll) {
        boolean result = false;
        // Once a state exists, a pitch above ROTATION_SENSITIVITY keeps it unchanged.
        if (mScreenState == -1 || pitch <= ROTATION_SENSITIVITY) {
            // Adding 360 keeps the sum non-negative for any roll of -405 or more, and adding 45
            // centers each 90-degree bucket. For example, roll 0 gives 405 % 360 = 45, which is
            // bucket 0 and state 1; roll 50 gives 95, bucket 1 and state 0; roll -90 gives 315,
            // bucket 3 and state 2; roll 180 gives 225, bucket 2 and state 3.
            int resultRoll = (roll + 360 + 45) % 360 / 90;
            int resultScreenState;
            switch (resultRoll) {
                case 0:
                    resultScreenState = 1;
                    break;
                case 1:
                    resultScreenState = 0;
                    break;
                case 2:
                    resultScreenState = 3;
                    break;
                case 3:
                    resultScreenState = 2;
                    break;
                default:
                    resultScreenState = 1;
            }
            if (resultScreenState != mScreenState) {
                result = true;
            }
            // mScreenState changes only when the computed state differs, so listeners are notified
            // once per change.
            if (result) {
                mScreenState = resultScreenState;
            }
        }
        return result;
    }
    private Runnable autoMove = new Runnable() {
   	 
        @Override
        public void run() {
            // Roughly every second, this moves fakeLoc and feeds it through onLocationChanged. An
            // interrupt is only printed, so the loop keeps running.
            while (true) {
                 try {
                	 Thread.sleep(1000);
                } catch (InterruptedException e) {
                   e.printStackTrace();
                }
                setFakeLocation();
            }
        }
        public void setFakeLocation() {
        	fakeLoc.setLongitude(fakeLoc.getLongitude() + FAKE_MOVE_DISTANCE);
        	fakeLoc.setLatitude(fakeLoc.getLatitude() + FAKE_MOVE_DISTANCE);
        	// The fresh time makes setNewLocation accept each step as newer than the stored
        	// location.
        	fakeLoc.setTime(System.currentTimeMillis());
        	onLocationChanged(fakeLoc);
        }
    };
    
	public int getDeviceRotation() {
		// Returns one of the Surface.ROTATION_* values, read through the reflected method when it
		// exists.
		if (getRotationMethod != null) {
			try {
				Object o = getRotationMethod.invoke(display);
				return (Integer) o;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Used when the method is absent or the reflective call throws.
		return display.getOrientation();
	}
}

/*
 * Bridges Android location services to a native library: the constructor picks a hardware
 * identifier and hands it to the native init, gpsStart registers location updates, and each
 * onLocationChanged turns the fix into a GMT time of day, a YYYYMMDD date and satellite counts
 * before pushing them through the native locationUpdate. A background runnable replays the last
 * position with an advanced clock whenever real updates stop for 1.2 seconds. That runnable and
 * onLocationChanged both hold the instance lock while touching the shared position, time and
 * satellite fields. Subclasses supply the alert that gpsStart shows when GPS is off.
 */
package com.syterix.android.wrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BndNav implements LocationListener
{
	private static final String _GPS_TIMEZONE = "GMT";
	
	private long _lastSateliteUpdateTime;
	
	private Calendar _fixCalendar;
	private Calendar _midnightCalendar;
	
	private double _latitude;
	private double _longitude;
	private double _altitude;
	private float _speed;
	private float _bearing;
	
	/**
	 * Passed as the last argument of every real location update; 800 unless setDelay changes it,
	 * while forced updates pass 0 instead.
	 */
	private int _delay;

	/**
	 * Satellites used in the fix, taken from the fix extras, else estimated from accuracy, else
	 * counted from GpsStatus; reset to 0 by gpsStop and by each forced update.
	 */
	private int _satsUsed;

	/**
	 * Taken from the latest GpsStatus that had at least one satellite used in the fix; counts
	 * every satellite seen, so it can exceed the 12 stored entries.
	 */
	private int _nbSatellites;
	private long _gpsTime;
	private long _gpsDate;
	

	private static class Satellite {
		public int prn;
		public int elevation;
		public int azimuth;
		public int snr;
	}
	/**
	 * Slots are created lazily and reused across fixes.
	 */
	private Satellite[] _satellites = null;
	
	/**
	 * Stop flag for the forcing thread; each runnable keeps the object present at its creation,
	 * and gpsStop swaps in a fresh one.
	 */
	private AtomicBoolean _noGPSThreadIsRunning;

	/**
	 * Wall-clock time of the last real or forced update, compared against by the forcing thread.
	 */
	private long _lastLocationUpdateTime;

	protected Context context;
	
    static {
    	// Loaded when the class is first initialized, so the native methods are bound before any
    	// constructor runs.
    	System.loadLibrary("freetype");
        System.loadLibrary("png14");
    	System.loadLibrary("sivl3-mt");
    }
    
    private native void init( Context context, int targetSdkVersion, String secondHwId, String lhwId );
    
    public native int hardwareIDUsed();
    private native void updateSatellitesUsed( int satsUsed );
    
    
	private native void locationUpdate(boolean hasAccuracy,
										float accuracy, 
										float bearing, 
										double latitude, double longitude, double altitude, float speed, 
										long gpsTime, long gpsDate,
										Satellite[] satellites, int nbSatellites, int satsUsed,
										int delay);
	
	protected abstract void createGpsDisabledAlert();
	
	// Reads the MAC address of the "wlan0" interface, retrying while it is not available
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
  	private static String getSecondHwID()  {
		
		// Up to 15 passes; a pass that finds no wlan0 sleeps 300 ms, so the wait tops out near 4.5
		// s. An exception while listing interfaces skips the sleep and retries at once.
		for (int attempts = 15; attempts != 0; attempts--) {
			List<NetworkInterface> interfaces;
	        try {
	        	interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		        for (NetworkInterface nif : interfaces) {
		            if (!nif.getName().equalsIgnoreCase("wlan0") ) continue;
		            byte[] macBytes = nif.getHardwareAddress();
		            // A wlan0 without a hardware address ends the search with null instead of
		            // retrying.
		            if (macBytes == null) {
		            	return null;
		            }
		            StringBuilder mac = new StringBuilder();
		            for (byte b : macBytes) {
		                // Each byte becomes two uppercase hex digits and a colon; the trailing
		                // colon is removed below.
		                mac.append(String.format("%02X:",b));
		            }
		
		            if (mac.length() > 0) {
		                mac.deleteCharAt(mac.length()-1);
		            }
		            
		            return mac.toString();
		        }
		        try {
		        	Thread.sleep(300);
		        } catch (Exception e) {
		        }
			} catch (Exception e) {
			}
	         
		}
		return null;
	}
	
	public BndNav(Context context) {
		this.context = context;
		
		_noGPSThreadIsRunning = new AtomicBoolean(false);
		
		_fixCalendar = new GregorianCalendar(TimeZone.getTimeZone(_GPS_TIMEZONE));
		_midnightCalendar = new GregorianCalendar(TimeZone.getTimeZone(_GPS_TIMEZONE));
		
		_nbSatellites = 0;
		_satsUsed = 0;
		
		_satellites = new Satellite[12];
		
		_delay = 800;

		boolean allowWifiAccess = true;

		// Use the padded device serial number when the meta-data allows it
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null && bundle.getBoolean("eliotSerialAvailable", false)) {
				try {
					Class<?> c = Class.forName("android.os.SystemProperties");
					Method get = c.getMethod("get", String.class);
					// SystemProperties is not in the public SDK, hence the reflective lookup.
					String serial = (String) get.invoke(c, "ro.serialno");
					
					if (serial != null && serial.length() > 0) {
						String padding = "0000000000000000";
						// Left-pads to 16 characters: a 10-character serial gets six leading
						// zeros. A longer serial makes substring throw, which the catch below
						// absorbs, so the wifi path runs instead.
						String paddedSerial = padding.substring(0, padding.length() - serial.length()) + serial;
						// This path passes no second id and returns, so init is not reached again
						// at the end.
						init( context, Build.VERSION.SDK_INT, null, paddedSerial );
						return;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}



		// Wifi access is only attempted below API level 29
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			allowWifiAccess = false;
		} else {
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				if (bundle != null) {
					// A missing key keeps wifi allowed; the meta-data can only opt out.
					allowWifiAccess = bundle.getBoolean("wifi_access", true);
				}
			}
			catch (PackageManager.NameNotFoundException nameNotFoundException) {
				Log.i("BndNavActivity", "optional wifi_access meta-data not found: ");
			}
		}
		// Devices on which wifi access is disabled:
		if (Build.MANUFACTURER != null && Build.MANUFACTURER.equals("digitax")) {
			allowWifiAccess = false;
		}
		if (Build.MODEL != null && (Build.MODEL.equals("Asteroid Smart") || Build.MODEL.equals("M515_80S"))) {
			allowWifiAccess = false;
		}

		String secondHwId = null;
		// The MAC read is attempted only on API 23 through 28.
		if (allowWifiAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				// Wifi is switched on only if it was off, and switched back off after the read,
				// leaving the device setting as it was.
				boolean wasEnabled = wifiManager.isWifiEnabled();
				boolean isEnabled = true;
				if (!wasEnabled && !wifiManager.setWifiEnabled(true)) {
					isEnabled = false;
					Log.e("BndNavActivity", "Could not activate Wifi");
				}
				if (isEnabled) {
					secondHwId = BndNav.getSecondHwID();
					if (!wasEnabled) {
						wifiManager.setWifiEnabled(false);
					}
				}
			}
		}

	  	// Reached whenever the serial path did not return; the MAC may be null here.
	  	init( context, Build.VERSION.SDK_INT, secondHwId, null );
	}	
	
	
    public void setDelay(int milliseconds) {
    	_delay = milliseconds;
	}
	
    /**
     * Repeats the last position with accuracy 0 and no satellites used; the forcing thread calls
     * it while holding the instance lock.
     */
    void ForceNoGPSlocationUpdate(int delay) {
    	_satsUsed = 0;
    	locationUpdate(true, 0.0f, _bearing, _latitude, _longitude, _altitude, _speed, _gpsTime, _gpsDate, _satellites, _nbSatellites, _satsUsed, delay);
    }
    
    
    
    /**
     * True from gpsStart until the first fix or satellite-status event, which switches location
     * requests to GPS only.
     */
    private boolean _startup = true;
    class NoGPSRunnable implements Runnable {
  	  
    	private BndNav _instance;
    	private long _lastGpsTime;
    	/**
    	 * Captures the flag current at construction, so clearing it in gpsStop still reaches this
    	 * thread after the field is replaced.
    	 */
    	private final AtomicBoolean _running = _noGPSThreadIsRunning;
  	  
  	  
    	public NoGPSRunnable (BndNav instance) {
    		_instance = instance;
					_lastGpsTime = _instance._gpsTime;
    	}
  	  
    	@Override
    	public void run() {
    		while (_running.get()) {
    			try {
    				Thread.sleep(600);
    				synchronized (_instance) {
						long deltaTime = System.currentTimeMillis() - _instance._lastLocationUpdateTime;
						// Wakes every 600 ms and forces an update once 1200 ms pass without one:
						// with the last update at 0 ms, the check at 600 skips and the one at 1200
						// fires. Each forced update advances the clock one second so native time
						// keeps moving.
						if (deltaTime >= 1200) {
    					_instance._gpsTime += 1000;
						Log.v("SyteRix", "No GPS Update forced at " + _instance._gpsTime);
						_instance.ForceNoGPSlocationUpdate(0);
    					
    					_instance._lastLocationUpdateTime = System.currentTimeMillis();
    				}
    				}
    			} catch (Throwable t) {
    				t.printStackTrace();
    			}
    		}	
    	}
    }

    private GpsStatus gpsStatus = null;
    private GpsStatus.Listener gpsListener;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public boolean gpsStart() {

		final LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
		// After the subclass alert the provider is checked again; still disabled returns false
		// with nothing registered.
		if ( ! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			createGpsDisabledAlert();
			if ( ! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return false;
			}
		}
		
		gpsListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					if(_startup && (event == GpsStatus.GPS_EVENT_FIRST_FIX || event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)) {
						_startup = false;
        	  	    
						// Drops every request on this listener, the network one included, then
						// re-registers GPS alone at 1 s and 0 m.
						locationManager.removeUpdates(BndNav.this);
        	  	    
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, BndNav.this);
					}
				}
				// Refreshes the snapshot that onLocationChanged reads, reusing the previous
				// object.
				gpsStatus = locationManager.getGpsStatus(gpsStatus);
			}
  	  	
		};
		
		// Set before registering so the first status event can switch providers.
		_startup = true;
		try {
			locationManager.addGpsStatusListener(gpsListener);
		
			// GPS every 1000 ms with no minimum distance; network is added when the device lists
			// that provider.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) ){
				locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 0, this);	
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed registration returns false and starts no forcing thread.
			return false;
		}

		// Starts the forcing clock now so the thread does not fire on its first wake-up.
		_lastLocationUpdateTime = System.currentTimeMillis();
		
		// Forces position updates when the GPS stops reporting, except on API 19 and the M515_80S model
		if ((Build.MODEL == null ) ||				
			(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && !Build.MODEL.equals("M515_80S"))) {
			_noGPSThreadIsRunning.set(true);
			Thread noGPSThread = new Thread(new NoGPSRunnable(this));
			
			noGPSThread.start();
		}
		
		return true;
	}
	
    public void gpsStop() {
    	// Clearing the flag ends the forcing thread's loop on its next wake-up. The next gpsStart
    	// raises a new flag, so a thread that is still asleep does not run on beside the new one.
    	_noGPSThreadIsRunning.set(false);
    	_noGPSThreadIsRunning = new AtomicBoolean(false);
    	
    	
    	LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
    	locationManager.removeGpsStatusListener(gpsListener);
    	locationManager.removeUpdates(this);
    	// Counts are cleared; position fields keep their last values.
    	_nbSatellites = 0;
    	_satsUsed = 0;
    }

	@Override
	public synchronized void onLocationChanged(Location location) {
		// Both calendars use GMT, so the midnight built below is GMT midnight of the fix day.
		_fixCalendar.setTimeInMillis(location.getTime());
		
		_midnightCalendar.set(_fixCalendar.get(Calendar.YEAR), _fixCalendar.get(Calendar.MONTH), _fixCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		_midnightCalendar.set(Calendar.MILLISECOND, 0);
		// A fix at 12:34:56.789 GMT gives 45296000.
		_gpsTime = ((location.getTime() - _midnightCalendar.getTimeInMillis()) / 1000) * 1000; // time of day, truncated to whole seconds
		// Calendar months are 0-based, hence the +1 in the YYYYMMDD integer.
		_gpsDate = _fixCalendar.get(Calendar.YEAR) * 10000 + (_fixCalendar.get(Calendar.MONTH) + 1) * 100 + _fixCalendar.get(Calendar.DAY_OF_MONTH);
		
		_latitude = location.getLatitude();
		_longitude = location.getLongitude();
		_altitude = location.getAltitude();
		_speed = location.getSpeed();
		_bearing = location.getBearing();

		int satellites = -1;
	   	Bundle extras = location.getExtras();
	   	if (extras != null) {
	   		// -1 means the key is absent; _satsUsed then keeps its earlier value unless the
	   		// estimate or GpsStatus replaces it.
	   		satellites = extras.getInt("satellites", -1);

	   		if (satellites != -1) _satsUsed = satellites;
	   	}

		// Estimate the number of satellites from the accuracy when none is reported
		if (satellites <= 0 && location.hasAccuracy() ) {
			float acc = location.getAccuracy();
			// Zero accuracy gives no estimate; 35 m falls in the under-40 band and gives 7.
			if ( acc>0.0 ) {
				 
			    if ( acc<20.0f) {			// accuracy < 20m  => 10sats
			    	satellites = 10;
			    	_satsUsed = 10;

			    } else if ( acc<40.0f) {	// accuracy < 40m  => 7sats
			    	satellites = 7;
			    	_satsUsed = 7;

			    } else if ( acc<100.0f) {	// accuracy < 100m => 5sats
			    	satellites = 5;
			    	_satsUsed = 5;

			    } else if ( acc<200.0f) {	// accuracy < 200m => 4sats
			    	satellites = 4;
			    	_satsUsed = 4;

			    } else {					// otherwise       => 3sats
			    	satellites = 3;
			    	_satsUsed = 3;
			    }
			}
		}

		int nbSatellites = 0;
		int nbSatellitesUsed = 0;

		if (gpsStatus != null) {
			Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
			Iterator<GpsSatellite> iter = gpsSatellites.iterator();
			while (iter.hasNext()) {

				GpsSatellite gpsSatellite = iter.next();
				// Only the first 12 satellites are stored, but every one is counted.
				if (nbSatellites < _satellites.length) {
					if ( _satellites[nbSatellites] == null ) {
						_satellites[nbSatellites] = new Satellite();
					}
					_satellites[nbSatellites].prn = gpsSatellite.getPrn();
					_satellites[nbSatellites].elevation = (int)gpsSatellite.getElevation();
					_satellites[nbSatellites].azimuth = (int)gpsSatellite.getAzimuth();
					_satellites[nbSatellites].snr = (int)gpsSatellite.getSnr();
				}
				nbSatellites++;
				if (gpsSatellite.usedInFix()) {
					nbSatellitesUsed++;
				}
			}
			// A status with no satellite used in the fix leaves both counts as before; the
			// GpsStatus count replaces _satsUsed only when neither extras nor accuracy gave a
			// positive number.
			if ( nbSatellitesUsed != 0 ) {
				_nbSatellites = nbSatellites;
				if (satellites<=0) { 
					_satsUsed = nbSatellitesUsed; 
				}
			}
		}

		locationUpdate(location.hasAccuracy(), location.getAccuracy(), _bearing, _latitude, _longitude, _altitude, _speed, _gpsTime, _gpsDate, _satellites, _nbSatellites, _satsUsed, _delay);

		long deltaTime = System.currentTimeMillis() - _lastLocationUpdateTime;
		// Only logs the gap; the forcing thread covers missing updates.
		if ( deltaTime>1100 ) {
			Log.v("SyteRix", "GPS onLocationChanged not called since " + deltaTime);
		}
		
		_lastLocationUpdateTime = System.currentTimeMillis();
				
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
}

/*
 * Stand-in for Android's legacy GpsStatus support, which Robolectric 4.18.1's LocationManager
 * shadow refuses above SDK 30 while Android keeps it for apps that target SDK 30 or lower. As in
 * Android, each GpsStatus.Listener rides on a GnssStatus.Callback, so Robolectric's
 * simulateGnssStatus and simulateGnssStatusFirstFix reach it, and getGpsStatus gives the satellites
 * of the last status. Registered for every run in robolectric.properties.
 */
package stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	private final Map<GpsStatus.Listener, GnssStatus.Callback> transports = new HashMap<>();
	private GnssStatus lastStatus = new GnssStatus.Builder().build();
	private int timeToFirstFix;

	@Implementation
	@Override
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		GnssStatus.Callback transport = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				timeToFirstFix = ttffMillis;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				lastStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		transports.put(listener, transport);
		return registerGnssStatusCallback(transport, new Handler(Looper.myLooper()));
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		GnssStatus.Callback transport = transports.remove(listener);
		if (transport != null) {
			unregisterGnssStatusCallback(transport);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(lastStatus, timeToFirstFix);
	}
}

/*
 * Drives BndNavActivity and BndNav through Robolectric's activity lifecycle and its
 * LocationManager shadow, feeds them simulated fixes and GNSS statuses on the main looper, and
 * checks what reached the native side by reading the "sivl3" logcat lines. Each test builds its
 * activity either through start() or with a controller of its own. The started flag tells the
 * @After method whether a pause and a stop are still owed. Several tests wait in real time because
 * the repeated positions come from their own thread, outside the main looper.
 */
package com.syterix.android.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Runs BndNavActivity's lifecycle and reads what the native stand-in received from logcat. */
@RunWith(RobolectricTestRunner.class)
public class BndNavActivityTest {

	private static final long DAY = 1765843200000L; // 2025-12-16 00:00:00 GMT

	/**
	 * The tests pass this shadow's requests and simulated fixes through the same LocationManager
	 * that the activity uses.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
	private ActivityController<BndNavActivity> controller;
	/**
	 * Set only when the controller has been started, so stop() skips tests that never got past
	 * create() or that stopped the activity themselves.
	 */
	private boolean started;

	private BndNavActivity start() {
		controller = Robolectric.buildActivity(BndNavActivity.class).setup();
		started = true;
		return controller.get();
	}

	@After
	public void stop() {
		if (started) {
			controller.pause().stop();
			started = false;
		}
	}

	/**
	 * Filters the "sivl3" log lines by message prefix, in the order they were logged; returns an
	 * empty list when none match.
	 */
	private static List<String> reports(String prefix) {
		List<String> found = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sivl3")) {
			if (item.msg.startsWith(prefix)) {
				found.add(item.msg);
			}
		}
		return found;
	}

	/**
	 * Throws if the list is empty, so a missing report fails the test here.
	 */
	private static String last(List<String> found) {
		return found.get(found.size() - 1);
	}

	/**
	 * Repeated positions carry hasAccuracy=1 with an accuracy of 0, while real fixes in these
	 * tests use 8 or more, so this prefix picks out only the repeated ones.
	 */
	private static List<String> forced() {
		return reports("locationUpdate hasAccuracy=1 accuracy=0 ");
	}

	/**
	 * Polls every 100 ms for at most 40 rounds, about four seconds, and returns whatever was found
	 * even if fewer than count arrived.
	 */
	private static List<String> waitForForced(int count) throws InterruptedException {
		for (int i = 0; i < 40 && forced().size() < count; i++) {
			Thread.sleep(100);
		}
		return forced();
	}

	/**
	 * Counts live threads whose stack has a frame in a class ending in $NoGPSRunnable, the
	 * runnable that repeats the last position.
	 */
	private static long forcingThreads() {
		return Thread.getAllStackTraces().values().stream()
				.filter(trace -> Arrays.stream(trace).anyMatch(frame -> frame.getClassName().endsWith("$NoGPSRunnable"))).count();
	}

	/**
	 * An accuracy of 0 or less leaves the accuracy unset, so hasAccuracy is false and the
	 * used-satellite count must come from elsewhere.
	 */
	private void fix(long time, float accuracy, Bundle extras) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		location.setAltitude(35);
		location.setSpeed(12.5f);
		location.setBearing(90);
		if (accuracy > 0) {
			location.setAccuracy(accuracy);
		}
		location.setExtras(extras);
		// Advances the main looper's clock by one second before the fix is stamped, so each fix
		// carries a later elapsed-realtime value than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations.simulateLocation(location);
		// Runs the listener callbacks queued on the main looper, so the report is logged before
		// the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Satellites with svid 1 to count, the first used of them in the fix. */
	private void satellites(int count, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int svid = 1; svid <= count; svid++) {
			// With svid 1 to 3, this gives snr 31 to 33 and azimuth 181 to 183 at elevation 45,
			// and marks a satellite as used only while svid is at most used.
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30 + svid, 45, 180 + svid, true, true, svid <= used, false, 0, false, 0);
		}
		locations.simulateGnssStatus(builder.build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createCallsInitOnceWithTheHardwareId() {
		BndNavActivity plain = Robolectric.buildActivity(BndNavActivity.class).create().get();
		assertEquals(List.of("init targetSdkVersion=35 secondHwId=null lhwId=null"), reports("init"));
		assertEquals(0, ReflectionHelpers.<BndNav>getField(plain, "bndNav").hardwareIDUsed());

		Bundle metaData = new Bundle();
		metaData.putBoolean("eliotSerialAvailable", true);
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
		ShadowSystemProperties.override("ro.serialno", "ABC1234567");
		BndNavActivity serial = Robolectric.buildActivity(BndNavActivity.class).create().get();
		// The ten-character serial is padded on the left with six zeros to sixteen characters.
		assertEquals("init targetSdkVersion=35 secondHwId=null lhwId=000000ABC1234567", last(reports("init")));
		assertEquals(2, reports("init").size());
		assertEquals(1, ReflectionHelpers.<BndNav>getField(serial, "bndNav").hardwareIDUsed());
	}

	@Test
	public void startRequestsGpsAndNetworkUntilTheFirstSatelliteStatus() {
		start();
		assertEquals(1000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		assertEquals(1000, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

		// The first satellite status removes the network request and keeps the single GPS request;
		// a restart asks for the network again until the next status arrives.
		satellites(4, 3);
		assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

		controller.pause().stop().restart().resume();
		assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		satellites(4, 3);
		assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void gpsDisabledAlertOffersSettingsOrCancel() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		BndNavActivity activity = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(context.getString(R.string.alert_gps), shadowOf(alert).getMessage());
		// The alert cannot be cancelled, and while it shows, no GPS request is made.
		assertFalse(shadowOf(alert).isCancelable());
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Stopping and starting again shows a fresh alert, whose negative button closes it without
		// starting any activity.
		controller.stop().start();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.cancel), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void gpsDisabledAlertCanBeSuppressed() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		controller = Robolectric.buildActivity(BndNavActivity.class).create();
		// This has to be called between create() and start(), because start() is where the alert
		// would be shown.
		controller.get().AllowGpsDisabledAlert(false);
		controller.start();
		started = true;
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fixesReachTheNativeSideWithTimeDateAndSatellites() {
		start();
		satellites(3, 2);
		fix(DAY + 123456, 8, null);
		// A fix at 123456 ms past midnight reports gpsTime=123000, cut to whole seconds. Its
		// accuracy of 8 gives satsUsed=10, even though the status marks only two satellites as
		// used.
		assertEquals("locationUpdate hasAccuracy=1 accuracy=8 bearing=90 latitude=48.850000 longitude=2.350000 altitude=35 speed=12.5"
				+ " gpsTime=123000 gpsDate=20251216 nbSatellites=3 satsUsed=10 delay=800", last(reports("locationUpdate")));
		assertEquals(List.of("satellite 0 prn=1 elevation=45 azimuth=181 snr=31", "satellite 1 prn=2 elevation=45 azimuth=182 snr=32",
				"satellite 2 prn=3 elevation=45 azimuth=183 snr=33"), reports("satellite"));

		// The last second of the day still keeps the same gpsDate.
		fix(DAY + 86399000, 8, null);
		assertTrue(last(reports("locationUpdate")).contains(" gpsTime=86399000 gpsDate=20251216 "));
	}

	@Test
	public void callerSubclassSendsItsDelay() {
		// The empty override means no alert is built when GPS is off, so a plain BndNav works
		// outside an activity.
		BndNav nav = new BndNav(context) {
			@Override
			protected void createGpsDisabledAlert() {
			}
		};
		nav.setDelay(250);
		assertTrue(nav.gpsStart());
		fix(DAY, 8, null);
		nav.gpsStop();
		assertTrue(last(reports("locationUpdate")).endsWith(" delay=250"));
	}

	@Test
	public void satellitesUsedComeFromTheExtraThenAccuracyThenGpsStatus() {
		start();
		Bundle extras = new Bundle();
		extras.putInt("satellites", 6);
		fix(DAY, 8, extras);
		assertTrue(last(reports("locationUpdate")).contains(" satsUsed=6 "));
		float[] accuracies = {19, 20, 40, 100, 200};
		int[] used = {10, 7, 5, 4, 3};
		for (int i = 0; i < accuracies.length; i++) {
			fix(DAY, accuracies[i], null);
			assertTrue(last(reports("locationUpdate")).contains(" satsUsed=" + used[i] + " "));
		}
		satellites(5, 2);
		fix(DAY, 0, null);
		assertTrue(last(reports("locationUpdate")).contains(" nbSatellites=5 satsUsed=2 "));
	}

	@Test
	public void twelveSatellitesAreStoredAgainstTheCountOfAll() {
		start();
		// All 14 satellites are counted, but only the first 12 get a satellite report.
		satellites(14, 3);
		fix(DAY, 0, null);
		assertTrue(last(reports("locationUpdate")).contains(" nbSatellites=14 satsUsed=3 "));
		assertEquals(12, reports("satellite").size());
	}

	@Test
	public void withoutFixesTheLastPositionIsSentAgain() throws InterruptedException {
		start();
		fix(DAY + 123456, 8, null);
		// With no further fix, the last position is sent again with accuracy 0, no satellites,
		// delay 0, and a gpsTime of 124000, one second after the fix's 123000.
		assertEquals("locationUpdate hasAccuracy=1 accuracy=0 bearing=90 latitude=48.850000 longitude=2.350000 altitude=35 speed=12.5"
				+ " gpsTime=124000 gpsDate=20251216 nbSatellites=0 satsUsed=0 delay=0", waitForForced(1).get(0));
	}

	@Test
	public void noForcingOnTheM515_80S() throws InterruptedException {
		// On this model no position is repeated even after 1.5 s without fixes.
		ShadowBuild.setModel("M515_80S");
		start();
		Thread.sleep(1500);
		assertTrue(forced().isEmpty());
	}

	@Test
	public void stopEndsGpsAndTheForcingThread() throws InterruptedException {
		Thread.sleep(700); // the forcing threads of earlier tests end
		start();
		waitForForced(1);
		// After the restart, only one forcing thread is left running, not a second one next to the
		// first.
		controller.pause().stop().restart().resume(); // back within the thread's 600 ms sleep
		Thread.sleep(700);
		assertEquals(1, forcingThreads());
		stop();
		// Stopping removes both location requests, and the forcing thread is gone within 700 ms.
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		Thread.sleep(700);
		assertEquals(0, forcingThreads());
	}

	@Test
	public void autoGpsStartStopOffLeavesGpsAlone() throws InterruptedException {
		controller = Robolectric.buildActivity(BndNavActivity.class).create();
		// Set before start(), this keeps the lifecycle from requesting GPS or starting the forcing
		// thread at all.
		controller.get().setAutoGpsStartStop(false);
		controller.start().resume();
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		controller.pause().stop();
		Thread.sleep(1500);
		assertTrue(forced().isEmpty());
	}
}

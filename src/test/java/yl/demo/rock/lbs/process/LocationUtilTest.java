/*
 * Drives LocationUtil end to end under Robolectric. Shadow Wi-Fi scan results and shadow sensors
 * feed it, and each test steps the main looper until enough scans are accepted. Location results
 * arrive through listeners into a blocking queue. The tests cover fixed-mode averaging, continuous
 * moves along the road graph, a step restarting the averaging, Wi-Fi off, stopping, compass and
 * gyroscope heading, an empty building, and an area loaded on a later scan. setUp resets static
 * LocationUtil and LbsConfig fields first.
 */
package yl.demo.rock.lbs.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import sensor.filter.AccelerationFilter;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.locate.LbsConfig;

/** The jobs of ../shared/JOBS.md, called the way an app calls LocationUtil. */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
	/**
	 * The two scans swap the levels of the first and third bssids: NEAR_P1 matches the surveyed
	 * point (10,10), NEAR_P2 a point in area 101's other node.
	 */
	private static final List<ScanResult> NEAR_P1 = scan("aa:00:00:00:00:01", -40, "aa:00:00:00:00:02", -60, "aa:00:00:00:00:03", -80);
	private static final List<ScanResult> NEAR_P2 = scan("aa:00:00:00:00:01", -80, "aa:00:00:00:00:02", -60, "aa:00:00:00:00:03", -40);

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	/**
	 * Each result is stored as {area, positions, intervals, token} and read back by index.
	 */
	private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
	/**
	 * Every scan handed to the scan listener is recorded; acceptScans waits on this list's size.
	 */
	private final List<List<ScanResult>> acceptedScans = new ArrayList<List<ScanResult>>();
	private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	private LocationUtil util;

	private static List<ScanResult> scan(Object... bssidLevels) {
		List<ScanResult> scans = new ArrayList<ScanResult>();
		for (int i = 0; i < bssidLevels.length; i += 2) {
			scans.add(ShadowScanResult.newInstance("lbs", (String) bssidLevels[i], "", (Integer) bssidLevels[i + 1], 2412));
		}
		return scans;
	}

	@Before
	public void setUp() {
		// Static fields can outlive a test, so a step or heading from one test would otherwise
		// leak into the next.
		LocationUtil.isMoved = false;
		LbsConfig.noHeading = 361;
		LbsConfig.active = false;
		sensors.addSensor(orientation);
		sensors.addSensor(accelerometer);
		sensors.addSensor(gyroscope);
		util = locationUtil("src/test/resources/sample");
	}

	private LocationUtil locationUtil(String tag) {
		LocationUtil created = new LocationUtil(context, "building", tag);
		created.setOnGetScanResultListener(scanResults -> acceptedScans.add(scanResults));
		created.setOnGetLocationResultListener((area, positions, intervals, token) ->
				results.add(new Object[] {area, positions, intervals, token}));
		return created;
	}

	/** Runs the main looper's tasks, 100 ms apart, until that many more scans are accepted (900 ms apart). */
	private void acceptScans(int count) throws InterruptedException {
		// The target is fixed on entry. Each pass sleeps real time, so delayed scan tasks come
		// due, then runs one task. There is no timeout of its own.
		for (int target = acceptedScans.size() + count; acceptedScans.size() < target; ) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private Object[] nextResult() throws InterruptedException {
		// Waits up to ten seconds, then fails the test with a message instead of returning null.
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertNotNull("no location result", result);
		return result;
	}

	private static void assertPosition(float x, float y, Object[] result) {
		// Only the first of the positions array is checked, to within 0.01.
		PointF position = ((PointF[]) result[1])[0];
		assertEquals(x, position.x, 0.01);
		assertEquals(y, position.y, 0.01);
	}

	@Test
	public void fixedModeAveragesFiveScansIntoOneResult() throws Exception {
		int[] finished = new int[1];
		util.setOnFixLocationFinishedListener(() -> finished[0]++);
		// Only area 102's two bssids are heard, so the fix resolves to area 102.
		shadowOf(wifiManager).setScanResults(scan("bb:00:00:00:00:01", -45, "bb:00:00:00:00:02", -70));
		util.switchToFixLocationMode();
		util.startLocation();
		acceptScans(5);

		Object[] result = nextResult();
		assertEquals("102", result[0]);
		assertPosition(20, 30, result);
		// One interval is expected, matching the one position.
		assertEquals(Arrays.asList(16), Arrays.asList((Integer[]) result[2]));
		assertEquals("F", result[3]);
		// The finished listener fires once, after the fifth accepted scan.
		assertEquals(1, finished[0]);
		// The fifth accepted scan still holds both access points.
		assertEquals(2, acceptedScans.get(4).size());
	}

	@Test
	public void continuousModeMovesAlongTheRoadGraphAtMostFiftyUnits() throws Exception {
		shadowOf(wifiManager).setScanResults(NEAR_P1);
		util.switchToContinueLocationMode();
		util.startLocation();
		acceptScans(1);
		Object[] first = nextResult();
		assertEquals("101", first[0]);
		assertPosition(10, 10, first);
		assertEquals(Arrays.asList(12), Arrays.asList((Integer[]) first[2]));
		// The token F3 marks an averaged result in continuous mode; a step changes it to M below.
		assertEquals("F3", first[3]);

		// The next surveyed point lies in the other node: the route enters it at the link (90,20).
		shadowOf(wifiManager).setScanResults(NEAR_P2);
		acceptScans(1);
		Object[] second = nextResult();
		// toLink = hypot(80,10) ≈ 80.62. The result is 50 units from (10,10) toward (90,20):
		// (10+80·50/80.62, 10+10·50/80.62) ≈ (59.61, 16.20).
		double toLink = Math.hypot(90 - 10, 20 - 10);
		assertPosition((float) (10 + 80 * 50 / toLink), (float) (10 + 10 * 50 / toLink), second);
		assertEquals("F3", second[3]);
	}

	@Test
	public void aStepRestartsTheAveragingWithTokenM() throws Exception {
		shadowOf(wifiManager).setScanResults(NEAR_P1);
		util.startLocation();
		acceptScans(1);
		assertEquals("F3", nextResult()[3]);

		// An x acceleration jump of 2 exceeds the one-unit change the filter steps on, so the next
		// accepted scan reports token M.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {2, 0, 0}).build(), accelerometer);
		acceptScans(1);
		assertEquals("M", nextResult()[3]);
	}

	@Test
	public void theFilterStepsOnceForEachUnitOfChange() {
		int[] steps = new int[1];
		AccelerationFilter filter = new AccelerationFilter() {
			@Override public void onStep() { steps[0]++; }
		};
		// x rises 0.6 a sample: a step every second sample
		for (int i = 1; i <= 6; i++) {
			// Samples run 0.6, 1.2 … 3.6, a total rise of 3.6, and the test expects three steps,
			// one per full unit.
			filter.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {0.6f * i, 0, 0}).build());
		}
		assertEquals(3, steps[0]);
	}

	@Test
	public void wifiOffCallsTheListener() {
		List<WifiManager> calls = new ArrayList<WifiManager>();
		util.setOnWifiNotEnabledWhenScanningListener(calls::add);
		wifiManager.setWifiEnabled(false);
		util.switchToFixLocationMode();
		util.startLocation();
		// The listener is expected twice here, and each call passes the system WifiManager itself.
		assertEquals(2, calls.size());
		assertSame(wifiManager, calls.get(0));
	}

	@Test
	public void stopLocationUnregistersTheScanReceiver() throws Exception {
		shadowOf(wifiManager).setScanResults(NEAR_P1);
		util.startLocation();
		util.stopLocation();
		// idle runs every task already due; after stopLocation no scan reaches the listener and no
		// result arrives within 200 ms.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, acceptedScans.size());
		assertNull(results.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void headingFollowsCompassAndGyroscope() throws Exception {
		shadowOf(wifiManager).setScanResults(NEAR_P1);
		util.startLocation();
		acceptScans(1);
		nextResult();

		// The compass reads 100, and area 101's orientation from FileLoaderTest adds 30, so 130 is
		// expected.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] {100, 0, 0}).build(), orientation);
		// compass plus area 101's north_orientation
		assertEquals(130, LbsConfig.headingOffset, 0.001);

		LbsConfig.active = true;
		// Backdating lastUpdateTime gives the gyroscope event a 500 ms interval: 0.1 rad/s ≈
		// 5.73°/s × 0.5 s ≈ 2.865°, so 130 − 2.865 ≈ 127.13. The 0.05 tolerance absorbs the time
		// between this line and the event.
		LbsConfig.lastUpdateTime = System.currentTimeMillis() - 500;
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyroscope).setValues(new float[] {0, 0, 0.1f}).build(), gyroscope);
		// 0.1 rad/s for 500 ms turns the heading by about 2.865 degrees
		assertEquals(130 - 0.1 / Math.PI * 180 * 0.5, LbsConfig.noHeading, 0.05);
	}

	@Test
	public void anEmptyBuildingGivesANullArea() throws Exception {
		// A building directory with no areas still yields a result, with a null area.
		new File(folder.getRoot(), "building").mkdir();
		LocationUtil empty = locationUtil(folder.getRoot().getPath());
		shadowOf(wifiManager).setScanResults(NEAR_P1);
		empty.startLocation();
		acceptScans(1);
		assertNull(nextResult()[0]);
		empty.stopLocation();

		// an area without bin.txt: no fingerprints are loaded
		new File(folder.getRoot(), "building/103").mkdir();
		// A fresh LocationUtil sees area 103 with no bin.txt and again reports a null area.
		locationUtil(folder.getRoot().getPath()).startLocation();
		acceptScans(1);
		assertNull(nextResult()[0]);
	}

	@Test
	public void anAreaThatFailedToLoadIsLoadedOnTheNextScan() throws Exception {
		Path sample = Paths.get("src/test/resources/sample/building/102");
		Path area = Files.createDirectories(folder.getRoot().toPath().resolve("building/102"));
		// Every file of area 102 except p_all.txt is copied, so the first load of the area fails.
		for (String name : new String[] {"bin.txt", "areaInfo.txt", "regions.txt", "whitelist.txt"}) {
			Files.copy(sample.resolve(name), area.resolve(name));
		}
		LocationUtil reloading = locationUtil(folder.getRoot().getPath());
		shadowOf(wifiManager).setScanResults(scan("bb:00:00:00:00:01", -45, "bb:00:00:00:00:02", -70));
		reloading.startLocation();
		acceptScans(1);
		// p_all.txt is missing, so this scan gives no result
		assertNull(results.poll(500, TimeUnit.MILLISECONDS));

		// Once p_all.txt exists, the next accepted scan loads the area and reports area 102.
		Files.copy(sample.resolve("p_all.txt"), area.resolve("p_all.txt"));
		acceptScans(1);
		assertEquals("102", nextResult()[0]);
	}
}

package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import yl.demo.rock.lbs.process.LocationUtil;

/** An app locating itself once in the sample building; Robolectric stands in for the phone. */
@RunWith(RobolectricTestRunner.class)
public class LocateExample {

	@Test
	public void locateOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Area folders are read from building under the given directory.
		LocationUtil locationUtil = new LocationUtil(context, "building", "src/test/resources/sample");
		CountDownLatch finished = new CountDownLatch(1);
		locationUtil.setOnGetLocationResultListener((area, positions, intervals, token) ->
				System.out.println("area " + area + ", position " + positions[0] + ", interval " + intervals[0]));
		// Counted down once the fixed-mode fix finishes, which ends the loop below.
		locationUtil.setOnFixLocationFinishedListener(finished::countDown);

		// the Wi-Fi stand-in hears two access points of area 102
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("lbs", "bb:00:00:00:00:01", "", -45, 2412),
				ShadowScanResult.newInstance("lbs", "bb:00:00:00:00:02", "", -70, 2412)));

		// Fixed mode finishes after five accepted scans.
		locationUtil.switchToFixLocationMode();
		locationUtil.startLocation();
		// the phone's main loop: deliver scan results until the five-scan fix has finished
		while (!finished.await(100, TimeUnit.MILLISECONDS)) {
			// Scan broadcasts are only delivered while main-looper tasks run. The wait has no
			// limit, so a fix that never finishes hangs the test.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}
}

package yl.demo.rock.lbs.process;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import yl.demo.rock.lbs.datatype.PointF;

/**
 * Streamlines access to wifi scan results. It provides two modes for
 * obtaining scan results: one collects a fixed number of scan rounds and
 * reports the result in the end, the other reports results after every scan.
 */
public interface ILocationUtil {

	/**
	 * start locating
	 */
	public abstract void startLocation();

	/**
	 * stop locating
	 */
	public abstract void stopLocation();

	/**
	 * Switch to fix location mode, which collects a fixed number of scan
	 * rounds and reports the location computed from them.
	 */
	public abstract void switchToFixLocationMode();

	/**
	 * Switch to continuous location mode, which keeps locating after every
	 * scan and reports the results cumulatively.
	 */
	public abstract void switchToContinueLocationMode();

	/**
	 * Set a listener which get the latest wifi scan results.
	 * 
	 * @param listener
	 *            A listener which get the latest wifi scan results.
	 */
	public abstract void setOnGetScanResultListener(OnGetScanResultListener listener);

	/**
	 * Set a listener to the locater. It will called when the locater get a
	 * location result.
	 * 
	 * @param listener
	 *            A listener to the locater. It will called when the locater get
	 *            a location result.
	 */
	public abstract void setOnGetLocationResultListener(OnGetLocationResultListener listener);

	/**
	 * Set a listener to the locater. It will called when a scan could not be
	 * started because the Wifi function is not enabled.
	 */
	public abstract void setOnWifiNotEnabledWhenScanningListener(OnWifiNotEnabledWhenScanningListener listener);

	/**
	 * Notified when scan() cannot start a scan.
	 */
	public interface OnWifiNotEnabledWhenScanningListener {

		/**
		 * Will be called when a scan could not be started because the Wifi
		 * function is not enabled.
		 * 
		 * @param manager
		 *            The wifi manager.
		 */
		public void onWifiNotEnabledWhenScanning(WifiManager manager);
	}

	/**
	 * Set a listener which will be called when the 5 round scans has finished
	 * in a FixedLocation mode
	 */
	public abstract void setOnFixLocationFinishedListener(OnFixLocatoinFinishedListener listener);

	/**
	 * Notified after the result of a fixed run has been delivered.
	 */
	public interface OnFixLocatoinFinishedListener {

		public void onFixLocationFinished();
	}

	public interface OnGetLocationResultListener {
		/**
		 * Will be called when the locater get a location result.
		 */
		public void onGetLocationResult(String areaId, PointF[] positions, Integer[] intervals, String token);
	}

	public interface OnGetScanResultListener {
		/**
		 * Will be called when the Wifi function has got a result.
		 */
		public void onGetScanResult(List<ScanResult> scanResults);
	}

}

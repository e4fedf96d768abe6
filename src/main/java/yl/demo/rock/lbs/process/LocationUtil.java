package yl.demo.rock.lbs.process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.geo.BssidLevel;
import yl.demo.rock.lbs.datatype.geo.ScanList;

/**
 * Drives wifi scans and feeds averaged signal levels to the locator; remain is -1 in continuous
 * mode and counts scans left in fixed mode.
 */
public class LocationUtil implements ILocationUtil {
	WifiManager wifiManager;
	private IntentFilter filter;
	private Context context;
	BroadcastReceiver scanReceiver;
	
	
	private OnWifiNotEnabledWhenScanningListener wifiNotEnabledListener = null;
	private OnFixLocatoinFinishedListener fixFinishedListener = null;
	LocationTracker locator;
	boolean reportResults = true;
	
	
	private OnGetLocationResultListener resultListener = null;
	/**
	 * -1 means continuous mode, above 0 counts scans still to take, 0 means the fixed run is done.
	 */
	int remain = -1;
	public static final int FIX_MODE = 0;
	public static final int CONTINUE_MODE = 1;
	OnGetScanResultListener scanListener = null;
	/**
	 * Static, so every instance shares one moved flag.
	 */
	public static boolean isMoved = false;

	private int mode = FIX_MODE;
	ArrayList<ScanList> scanHistory;
	/**
	 * Zero until the first result is accepted, so that result is never taken as a quick repeat.
	 */
	long lastScanTime = 0;

	private String sessionId = "";

	PointF position = new PointF();

	PointF anchor = new PointF();

	/**
	 * @param con
	 *            the context used for system services and the receiver
	 * @param aPurpose
	 *            passed on to the locator
	 * @param aTag
	 *            the tag of the mobile device
	 */
	public LocationUtil(Context con, String aPurpose, String aTag) {
		context = con;
		sessionId = aTag;
		locator = new LocationTracker(sessionId, aPurpose, context, this);
		// This listener is replaced by setOnGetLocationResultListener; a null result stops further
		// locating.
		locator.setResultListener(new LocationTracker.ResultListener() {

			@Override
			public void onResult(String areaId, PointF[] positions, Integer[] intervals, String token) {
				if (areaId == null)
					reportResults = false;
			}
		});
		// determine the natural orientation of the device from the current
		// rotation and the current orientation
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Configuration config = context.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		int defaultOrientation;
		// If a 0 or 180 rotation shows landscape, or 90 or 270 shows portrait, the natural
		// orientation is landscape.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
						&& config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			Log.v("defOrien", "landscape");
			defaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			Log.v("defOrien", "portait");
			defaultOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		locator.setRotation(defaultOrientation);
		wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
		filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// when the wifi state changes, scan again
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		scanHistory = new ArrayList<ScanList>();

	}

	/**
	 * Registers the wifi receiver and starts scanning.
	 */
	@Override
	public void startLocation() {
		scanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
					// this line separates the normal scanning process and the vain ones.
                    if (lastScanTime!=0&&System.currentTimeMillis() - lastScanTime < 900) {
                    	ScanList scanResults = new ScanList();
						List<ScanResult> myResults = wifiManager.getScanResults();
						BssidLevel apInfo;
						String bssid;
						int index;
						for (ScanResult scanResult : myResults) {
							// eliminate ":" from MAC address
							bssid = scanResult.BSSID.replace(":", "");
							apInfo = new BssidLevel(bssid);
							// place the apInfo in the sorted list
							index = scanResults.indexOfBssid(apInfo.bssid);
							// The first result for a repeated bssid wins; later duplicates are
							// dropped.
							if (index < 0) {
								index = -index - 1;
								apInfo.level = scanResult.level;
								scanResults.add(index, apInfo);
							}
						}
						scanHistory.add(scanResults);
						// immediately rescan since the last rescan is too short
						// to last
						scan();
                    }
                    else{
                    	// Only accepted results move the timestamp, so a run of quick repeats is
                    	// measured from the last accepted scan.
                    	lastScanTime = System.currentTimeMillis();
                    	// report results
						if (scanListener != null)
							scanListener.onGetScanResult(wifiManager.getScanResults());
						if (remain == -1) {// continuous mode;
							Log.v("remain","remain = -1");
							ScanList scanResults = new ScanList();
							List<ScanResult> myResults = wifiManager.getScanResults();
							BssidLevel apInfo;
							String bssid;
							int index;
							for (ScanResult scanResult : myResults) {
								// eliminate ":" from MAC address
								bssid = scanResult.BSSID.replace(":", "");
								apInfo = new BssidLevel(bssid);
								// place the apInfo in the sorted list
								index = scanResults.indexOfBssid(apInfo.bssid);
								if (index < 0) {
									index = -index - 1;
									apInfo.level = scanResult.level;
									scanResults.add(index, apInfo);
								}
							}
							// only locate while results are still wanted
							if (reportResults) {
								// after a move, start the history again with this scan
								if(isMoved){
									// After a move, older scans are dropped so the average rests
									// only on this scan.
									scanHistory.clear();
									scanHistory.add(scanResults);
									Log.d("move", "yes");
									int size;
									// collect every bssid of the history with level 0
									ScanList allResults = new ScanList();
									for(ScanList ascan: scanHistory ){
					            		for(BssidLevel abssid: ascan){
					            			if(allResults.indexOfBssid(abssid.bssid)<0){
					            				allResults.reset(abssid.bssid);
					            			}
					            		}
					            	}
									// average the signal power of each bssid over the scans that saw it
					            	for(BssidLevel abssid:allResults){
					            		size = 0;
					            		double level = 0;
					            		for(ScanList ascan: scanHistory ){
					            			index = ascan.indexOfBssid(abssid.bssid);
					            			if(index>=0){
					            				// Levels are dBm; 2^(level/10) turns them into a
					            				// linear scale before averaging, and 10·log2 turns
					            				// the mean back. For example -40 and -60 average to
					            				// -46, not -50.
					            				level +=Math.pow(2, (double) ascan.get(index).level/10) ;
					            				size +=1;
					            			}
					            		}
					            		
										// average,approach intensity to the closest integer
					            		abssid.level = (int) Math.round(10*Math.log(level/size)/Math.log(2));
					            	}
									// do locate 
									locator.locate(allResults, null, "M");
								}
								// isMoved not updated, continue adding to scanHistory;
								else{
									Log.d("move", "no");
									// Without a move the history keeps growing, so every earlier
									// scan stays in the average.
									scanHistory.add(scanResults);
									int size;
									// collect every bssid of the history with level 0
									ScanList allResults = new ScanList();
									for(ScanList ascan: scanHistory ){
					            		for(BssidLevel abssid: ascan){
					            			if(allResults.indexOfBssid(abssid.bssid)<0){
					            				allResults.reset(abssid.bssid);
					            			}
					            		}
					            	}
					            	
					            	
					            	for(BssidLevel abssid:allResults){
					            		size = 0;
					            		double intensity = 0;
					            		for(ScanList ascan: scanHistory ){
					            			index = ascan.indexOfBssid(abssid.bssid);
					            			if(index>=0){
					            				intensity +=Math.pow(2, ascan.get(index).level/10.0) ;
					            				size +=1;
					            			}
					            		}
					            		
										// average,approach intensity to the closest integer
					            		abssid.level = (int) Math.round(10*Math.log(intensity/size)/Math.log(2));
					            	}
					            	// do locate
									locator.locate(allResults, null, "F"+scanResults.size());
								}
								
							}
							// only when ScanResults been processed, isMoved
							// flag will be cleared.
							isMoved = false;
							// rescan
							scan();
						} else if (remain > 1) { // should rescan
							Log.v("cpy","remain > 1");
							ScanList scanResults = new ScanList();
							List<ScanResult> myResults = wifiManager.getScanResults();
							BssidLevel apInfo;
							String bssid;
							int index;
							for (ScanResult scanResult : myResults) {
								// eliminate ":" from MAC address
								bssid = scanResult.BSSID.replace(":", "");
								apInfo = new BssidLevel(bssid);
								// place the apInfo in the sorted list
								index = scanResults.indexOfBssid(apInfo.bssid);
								if (index < 0) {
									index = -index - 1;
									apInfo.level = scanResult.level;
									scanResults.add(index, apInfo);
								}
							}
							scanHistory.add(scanResults);
							// Each full scan counts down; the scan with remain at 1 ends the run.
							remain -= 1;
							// rescan
							scan();
							Log.v("cpy", "rescan");
						} else if (remain == 1) { // remain = 1, last scan;
							Log.v("cpy","remain = 1");
							ScanList scanResults = new ScanList();
							List<ScanResult> myResults = wifiManager.getScanResults();
							BssidLevel apInfo;
							String bssid;
							int index;
							for (ScanResult scanResult : myResults) {
								// eliminate ":" from MAC address
								bssid = scanResult.BSSID.replace(":", "");
								apInfo = new BssidLevel(bssid);
								// place the apInfo in the sorted list
								index = scanResults.indexOfBssid(apInfo.bssid);
								if (index < 0) {
									index = -index - 1;
									apInfo.level = scanResult.level;
									scanResults.add(index, apInfo);
								}
							}
							scanHistory.add(scanResults);	
							
							// set remain to be 0 before the result is asked for, so the result
							// listener sees the fixed run finished
							remain = 0;
							if (reportResults) {
								// collect every bssid of the history with level 0
								ScanList allResults = new ScanList();
								for(ScanList ascan: scanHistory ){
				            		for(BssidLevel abssid: ascan){
				            			if(allResults.indexOfBssid(abssid.bssid)<0){
				            				allResults.reset(abssid.bssid);
				            			}
				            		}
				            	}
				            	for(BssidLevel abssid:allResults){
				            		double level = 0;
				            		int size = 0;
				            		for(ScanList ascan: scanHistory ){
				            			index = ascan.indexOfBssid(abssid.bssid);
				            			if(index>=0){
				            				level +=Math.pow(2, ascan.get(index).level/10.0) ;
				            				size +=1;
				            			}
				            		}
									// average,approach intensity to the closest integer
				            		abssid.level = (int) Math.round(10*Math.log(level/size)/Math.log(2));
				            	}
								
								// Only the last fixed scan also passes the whole history to the
								// locator.
								locator.locate(allResults, scanHistory, "F");
							}
						}
                    }
					
				} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					// Default 0 is not WIFI_STATE_ENABLED, so an intent without the extra starts
					// no scan.
					if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_ENABLED) {
						Log.v("cpy", "wifi enable");
						// start to scan if wifi state changes to enabled
						scan();
					}
				} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
						Log.v("cpy", "wifi connected");
						scan();
					}
				}
			}

			@Override
			protected Object clone() throws CloneNotSupportedException {
				return super.clone();
			}
		};
		context.registerReceiver(scanReceiver, filter);
		
		scan();
	}

	@Override
	public void stopLocation() {
		// Throws if startLocation has not registered the receiver.
		context.unregisterReceiver(scanReceiver);
	}

	/**
	 * Switch to FIXED LOCATION mode and clear all previously stored scan
	 * information to ensure a fresh scan
	 */
	@Override
	public void switchToFixLocationMode() {
		mode = FIX_MODE;
		// A fixed run takes five accepted scans; the history and locator are cleared so older
		// scans do not enter the average.
		remain = 5;
		scanHistory.clear();
		// clear the information stored in the locator
		locator.stop();
		scan();
		
	}

	/**
	 * Switch to continuous location mode.
	 */
	@Override
	public void switchToContinueLocationMode() {
		mode = CONTINUE_MODE;
		// Keeps the history, so continuous averaging carries on from earlier scans.
		remain = -1;
		scan();
	}

	public void moved() {
		isMoved = true;
	}

	/**
	 * Starts a wifi scan and notifies the listener if it could not be started.
	 * 
	 * @return whether the scan was started
	 */
	boolean scan() {
		// A scan is only asked for when wifi is on; a refused start also notifies the listener.
		boolean scanStarted = wifiManager.isWifiEnabled() && wifiManager.startScan();

		if (!scanStarted) {
			if (wifiNotEnabledListener != null)
				wifiNotEnabledListener.onWifiNotEnabledWhenScanning(wifiManager);
		}
		return scanStarted;
	}

	/**
	 * 
	 * Set a listener which get the latest wifi scan results.
	 * 
	 * @param listener
	 *            A listener which get the latest wifi scan results.
	 */
	public void setOnGetScanResultListener(OnGetScanResultListener listener) {
		this.scanListener = listener;
	}

	/**
	 * Set a listener to the locater. It will called when a scan could not be
	 * started because the Wifi function is not enabled.
	 */
	public void setOnWifiNotEnabledWhenScanningListener(OnWifiNotEnabledWhenScanningListener listener) {
		this.wifiNotEnabledListener = listener;
	}

	/**
	 * Set a listener which will be called when the 5 round scans has finished
	 * in a FixedLocation mode
	 */
	public void setOnFixLocationFinishedListener(OnFixLocatoinFinishedListener listener) {
		this.fixFinishedListener = listener;
	}

	

	/**
	 * Set a listener to the locater. It will called when the locater get a
	 * location result.
	 * 
	 * @param listener
	 *            A listener to the locater. It will called when the locater get
	 *            a location result.
	 */
	public void setOnGetLocationResultListener(OnGetLocationResultListener listener) {
		this.resultListener = listener;
		// Replaces the constructor's listener; resultListener must be non-null here, since it is
		// called on every result.
		locator.setResultListener(new LocationTracker.ResultListener() {
			@Override
			public void onResult(String areaId, PointF[] positions, Integer[] intervals, String token) {
				if (areaId == null)
					reportResults = false;
				// when a fix location's result has been sent
				if (getMode() == LocationUtil.FIX_MODE && remain == 0) {
					if (fixFinishedListener != null)
						fixFinishedListener.onFixLocationFinished();
				}
				resultListener.onGetLocationResult(areaId, positions, intervals, token);
			}
		});
	}
	
	public int getMode() {
		return mode;
	}
}

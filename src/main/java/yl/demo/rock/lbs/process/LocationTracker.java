/*
 * Runs indoor positioning for one building directory. The constructor loads the fingerprint
 * Segments and the per-area orientation and scale maps, and registers orientation, accelerometer
 * and gyroscope listeners that update heading, LbsConfig and step events. locate hands a scan to a
 * single reusable CalculationTask on a dedicated HandlerThread. The task scores every Segment
 * against the scan and takes the best one as the current area, loading that area's files when the
 * area changes. It then computes a position and reports it through ResultListener. areaId,
 * positions, positionList and ready carry state between runs and choose between a first fix and a
 * fix constrained by the previous position.
 */
package yl.demo.rock.lbs.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import sensor.filter.AccelerationFilter;
import yl.demo.rock.lbs.datatype.FilterMap;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.RoadGraph;
import yl.demo.rock.lbs.datatype.route.Node;
import yl.demo.rock.lbs.datatype.route.Path;
import yl.demo.rock.lbs.datatype.route.Segment;
import yl.demo.rock.lbs.datatype.route.StepList;
import yl.demo.rock.lbs.datatype.match.SiteRecord;
import yl.demo.rock.lbs.datatype.geo.BssidLevel;
import yl.demo.rock.lbs.datatype.geo.ScanList;
import yl.demo.rock.lbs.locate.BinSorter;
import yl.demo.rock.lbs.locate.LbsConfig;
import yl.demo.rock.lbs.locate.LocationMatcher;

/**
 * 核心计算，封装计算过程
 */
public final class LocationTracker {
	private String rootDirectory;
	private String areaId = null;
	/**
	 * One Segment per area subdirectory; each run overwrites every Segment's weight with its match
	 * score.
	 */
	private ArrayList<Segment> fingerprints = new ArrayList<Segment>();
	private ArrayList<SiteRecord> points = null;
	/**
	 * Reference nodes of the current area, reloaded whenever the best area changes. The first line
	 * of bin.txt is removed from this list into meanBins.
	 */
	private ArrayList<Node> bins = null;
	private RoadGraph regions = null;
	private Path meanBins = null;
	private FilterMap whitelist = null;
	private Handler handler;
	private ArrayList<Integer> counts = new ArrayList<Integer>();
	private String androidId = null;
	private boolean ready = false;
	private boolean started = false;
	private String name = "";
	private ResultListener listener = null;
	private PointF[] positions;
	/**
	 * Copy of the last reported positions. Its first element anchors the constrained location, and
	 * while it is empty the next run takes the first-fix path.
	 */
	private ArrayList<PointF> positionList = new ArrayList<PointF>();
	private SensorManager sensorManager;
	/**
	 * Written by the orientation listener. It keeps this starting value until the first
	 * orientation event arrives.
	 */
	private float heading = 250;
	private OrientationListener orientationListener = null;
	private float headingOffset = 0;
	protected interface ResultListener {
		void onResult(String areaId,
					  PointF[] positions,
					  Integer[] intervals,
					  String token);
	}
	
	protected void setResultListener(ResultListener listener) {
		this.listener = listener;
	}
	
	@SuppressLint("ShowToast")
	public LocationTracker(String rootPath, String name, Context context, final LocationUtil locationUtil) {
		this.name = name;
		this.rootDirectory = rootPath+"/"+name;
		Log.v("rootDirectory", this.rootDirectory);
		// 定位计算时的线程，一直存在，因为与其他的计算是隔离的，所以不会影响其他任务
		HandlerThread thread = new HandlerThread("FingerPrintCalculation");
	    thread.start();
	    // 将消息执行的线程转向新的计算线程
	    this.handler = new Handler(thread.getLooper());
		// If loadBins throws, fingerprints stays the empty list and the two map loads after it are
		// skipped, so both maps stay empty.
		try{
			// 读取特征库
			this.fingerprints = FileLoader.loadBins(this.rootDirectory);

			this.northOrientations = FileLoader.loadNorthOrientations(this.rootDirectory);
			this.buildingScales = FileLoader.loadBuildingScales(this.rootDirectory);
		}catch(IOException e) {
			e.printStackTrace();
		}
		this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// 方向传感器的注册
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.sensorManager.registerListener(new SensorEventListener() {
			@Override public final void onSensorChanged(SensorEvent event) {
				// headingOffset is the north orientation of the current area, which the
				// calculation task sets after each fix.
				heading = event.values[0] + headingOffset;
				if (rotation == Surface.ROTATION_180) {
					heading -= 90.0f;
				}

				LbsConfig.headingOffset = heading;
				// 361 lies outside 0–360 degrees and is treated as unset, so the first orientation
				// reading seeds the gyroscope-integrated heading.
				if (LbsConfig.noHeading == 361) LbsConfig.noHeading = heading;
			}

			@Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
		}, this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);

		// 加速度传感器，用于步数的计算
		this.sensorManager.registerListener(new AccelerationFilter() {
			@Override public final void onStep() {
				locationUtil.moved();
			}
		}, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		// 陀螺仪传感器
		this.sensorManager.registerListener(new SensorEventListener() {
			@Override public final void onSensorChanged(SensorEvent event) {
				if (LbsConfig.active) {
					// Integrates the z rate in rad/s over the elapsed time and converts it to
					// degrees: 0.5 rad/s over 100 ms subtracts 0.5/π·180·0.1 ≈ 2.86°. The result
					// is then wrapped back into 0–360.
					LbsConfig.noHeading = (float) (LbsConfig.noHeading - event.values[2] / Math.PI * 180.0 * (System.currentTimeMillis() - LbsConfig.lastUpdateTime) / 1000.0);
					if (LbsConfig.noHeading < 0) {
						LbsConfig.noHeading = 360.0f + LbsConfig.noHeading;
					}else if (LbsConfig.noHeading > 360.0f) {
						LbsConfig.noHeading = LbsConfig.noHeading - 360.0f;
					}
					LbsConfig.lastUpdateTime = System.currentTimeMillis();
				} else {
					LbsConfig.lastUpdateTime = System.currentTimeMillis();
					LbsConfig.active = true;
				}
			}

			@Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
		}, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	
	public void stop() {
		this.ready = false;
	}
	// 开始进行定位计算，定位计算包括了第一次进入的中心分区的确定和后面其他情况的定位计算
	protected void locate(ScanList scanList, ArrayList<ScanList> scanLists, String token) {
		// Drops any queued run that hasn't started. Because the task object is shared, setInput
		// overwrites its input, and only the latest scan gets processed.
		this.handler.removeCallbacksAndMessages(null);
		calculationTask.setInput(scanList, scanLists, token);
		this.handler.post(this.calculationTask);
	}
	
	private PointF lastPoint = new PointF();
	private PointF tempPoint = new PointF();

	protected void setRotation(int surfaceRotation) {
		this.rotation = surfaceRotation;
	}
	
	public interface OrientationListener {
	}
	private float scale = 1.0f;
	private int rotation = Surface.ROTATION_90;
	private HashMap<String, Float> northOrientations = new HashMap<String, Float>();
	private HashMap<String, Float> buildingScales = new HashMap<String, Float>();
	// 计算的逻辑代码，包括中心分区确定，具体定位计算分区内的计算
	private CalculationTask calculationTask = new CalculationTask();
	/**
	 * A single instance reused for every run. Its input fields are replaced by setInput before
	 * each post.
	 */
	final class CalculationTask implements Runnable {
		private ScanList scans;
		private ArrayList<ScanList> copy;
		private ArrayList<ScanList> source;
		private String tag;	
		// 在对定位类初始化后调用此传入参数
		public void setInput(ScanList scans, ArrayList<ScanList> source, String tag) {
			this.scans = scans;
			this.source = source;
			this.tag = tag;
		}

		/**
		 * The fields are copied into locals at the start, so a setInput call from locate during a
		 * run doesn't change the scan that this run is working on.
		 */
		@Override public final synchronized void run() {
			
			ScanList scans = this.scans;
			String tag = this.tag;
			
			if (this.source != null) {
				this.copy = (ArrayList<ScanList>)this.source.clone();
			}

			Log.v("run", "run begin");

			for(Segment segment : fingerprints) {
				{
					int i = 0;
	    			int j = 0;
	    			double dist = 0.0;
	    			// This is a merge walk over two lists, both expected in descending bssid order.
	    			// A scan entry missing from the fingerprint advances only i; a fingerprint
	    			// entry missing from the scan advances only j.
	    			while ((i < scans.size()) && (j < segment.route.size())) {		
	    				BssidLevel pair = scans.get(i);
	    				StepList cbins = segment.route.get(j);
	    				int compare = cbins.prefix.compareTo(pair.bssid);
	    				if (compare == 0) {
	    					// An exact level match scores 1. Otherwise the insertion point picks
	    					// the neighbouring keys, and the score halves for each unit of
	    					// distance to the nearer one.
	    					int pos = cbins.indexOfKey(pair.level);
	    					if (pos >= 0) {
	    						dist += 1.0;
	    					} else {
		    					// not found: turn the result into the insertion point
		    					++pos;
		    					pos = -pos;
		    					if (pos == 0) {
		    						dist += Math.pow(0.5, pair.level - cbins.get(pos).key);
		    					} else if (pos == cbins.size()) {
		    						dist += Math.pow(0.5, cbins.get(pos-1).key - pair.level);
		    					} else {
		    						// Example: neighbours -50 at pos-1 and -60 at pos, with level
		    						// -53, give min(-53+60, -50+53) = 3, which adds 0.5³ = 0.125.
		    						dist += Math.pow(0.5, Math.min(pair.level - cbins.get(pos).key, cbins.get(pos-1).key - pair.level));
		    					}
	    					}
	    					++i;
	    				} else if (compare < 0) {
	    					++i;
	    					continue;
	    				}
	    				++j;
	    			}//end while
					// Dividing by the scan size puts the scores of all segments on the same scale,
					// so each exact match adds 1/size.
					dist /= scans.size();
					segment.weight = dist;//rank
				}
			}//end for
			ArrayList<Segment> ranked = new BinSorter<Segment>().sort(1, 0, fingerprints);
			//-- 2.1 check for null containers
			Segment best = null;
			if (ranked.size() > 0) {
				best = ranked.get(0);//rank 0 = best
			} 
			// When there are no ranked segments, a result with no area and no positions is sent,
			// carrying only the tag.
			if (best == null) {
				listener.onResult(null, null, null, tag);
				return;
			}
			String label = best.label;
			// The constrained path needs all of these: the same best area as last time, a previous
			// position, and a completed first fix.
			if ((areaId != null)&&(positions != null)&&(positionList.size() != 0)&&(areaId.contentEquals(label))&&(ready) ) {
				// same area as before: locate relative to the last position
				if (whitelist != null) {
					//filter non white list items
					int i = 0;
					// Removes scan entries in place, so the caller's ScanList loses the entries
					// that are not on the whitelist.
					while (i < scans.size()) {
						if (!whitelist.containsKey(scans.get(i).bssid)) {
							scans.remove(i);
						} else {
							++i;
						}
					}
				}
				ArrayList<PointF> points = new ArrayList<PointF>();
				ArrayList<Integer> intervals = new ArrayList<Integer>();
				// Constrains the new location using the first previous position and the region
				// graph.
				PointF cwp = LocationMatcher.computeConstrainedLocation(scans, LocationTracker.this.points, positionList.get(0), regions);
				if (cwp != null) {
					points.add(cwp);
					//compute interval
					// The interval is the 8 m standard area size times the building scale. For
					// example, a scale of 1.5 gives 12.
					intervals.add(Math.round(8 * buildingScales.get(areaId)));
				}
				// If cwp is null, positions and positionList end up empty, which sends the next
				// run back through the first-fix path.
				positions = new PointF[points.size()];
				positionList.clear();
				for (int i = 0; i < positions.length; ++i) {
					positions[i] = new PointF(points.get(i).x, points.get(i).y);
					positionList.add(new PointF(points.get(i).x,points.get(i).y));
				}
				headingOffset = northOrientations.get(areaId);
				if (listener != null) {
					listener.onResult(areaId, positions, intervals.toArray(new Integer[0]), tag);
				}
			}else {
				//---第一次进行计算
				Log.d("startcalculation1",(areaId == null)+"");
				Log.d("startcalculation2",(positions == null)+"");
				Log.d("startcalculation3",(positionList.size() == 0)+"");
				if (areaId != null) {
					Log.d("startcalculation4",!areaId.contentEquals(label)+"");
				}
				Log.d("startcalculation5",!ready+"");
				try {
					// When the best area replaces the current one, the area's bin, point, region
					// and whitelist files are loaded from rootDirectory/areaId before any position
					// is computed.
					if (areaId != label) {
						areaId = label;
						if (points != null) {
							points.clear();
						}
						Log.v("firstCal", "start read file");
						if (bins != null) {
							bins.clear();
						}

						/*解密*/
						 bins = FileLoader.loadDecodedBins(rootDirectory+"/"+areaId+"/bin.txt");//加密后bin文件
						 Log.v("firstCal", "finish read bin ile");
						 points = FileLoader.loadPoints(rootDirectory+"/"+areaId+"/p_all.txt");
						 Log.v("firstCal", "finish read mean file");
						// The first node of bin.txt is kept apart as meanBins and is not used as a
						// reference node.
						meanBins = bins.remove(0).path;
						//find out possible ranges
						 regions = FileLoader.loadRegions(rootDirectory+"/"+areaId+"/regions.txt");
						 Log.v("firstCal", "finish read map file");
						whitelist = FileLoader.loadWhitelist(rootDirectory+"/"+areaId+"/whitelist.txt");
						Log.v("firstCal", "read file finish");
						if (whitelist != null) {
							// After the whitelist is restricted to the loaded points, the bin
							// entries whose prefix is not whitelisted are removed from every
							// reference node.
							whitelist.retainKeys(points);
							//filter non white list items
							for (Node item : bins) {
								int i = 0;
								while (i < item.path.size()) {
									if (!whitelist.containsKey(item.path.get(i).prefix)) {
										item.path.remove(i);
									} else {
										++i;
									}
								}
							}
						}
					}		
					if (whitelist != null) {
						//filter non white list items
						int i = 0;
						while (i < scans.size()) {
							if (!whitelist.containsKey(scans.get(i).bssid)) {
								scans.remove(i);
							} else {
								++i;
							}
						}
					}
					ArrayList<PointF> points = new ArrayList<PointF>();
					ArrayList<Integer> intervals = new ArrayList<Integer>();
					Log.v("firstCal", "start cos");
					PointF cp = LocationMatcher.computeLocation(scans, LocationTracker.this.points);
					Log.v("firstCal", "get cospoint");
					if (cp != null) {
						// A first fix that falls outside every region is moved to the nearest
						// point of the region graph. If there is no region file, the point is kept
						// as computed.
						if (regions != null) {
							if (!regions.covers(cp)) {
								cp = regions.nearestPoint(cp);
							}
						}
						Log.v("algorithm", "add cosineAlgo");
						points.add(cp);
						
						//compute interval
						intervals.add(Math.round(8 * buildingScales.get(areaId)));//一个区域标准尺度(米)乘上比例值
					}
					Log.v("algorithm", "finish cosinelalgo");
					Log.v("algorithm", "server finish");
					counts.clear();
					while(counts.size() < points.size())		counts.add(3);
					
					positions = new PointF[points.size()];
					positionList.clear();
					for(int i = 0; i < positions.length; ++i) {
						positions[i] = new PointF(points.get(i).x, points.get(i).y);
						positionList.add(new PointF(points.get(i).x, points.get(i).y));
					}
					headingOffset = northOrientations.get(areaId);
					if (listener != null) {
						listener.onResult(areaId, positions, intervals.toArray(new Integer[0]), tag);
					}
					// Set only after a successful first fix, so a failed load leaves later runs on
					// the first-fix path.
					ready = true;//已经是第一次进行定位计算
				} catch (IOException e) {
					e.printStackTrace();
					best = null;
					// forget the area, so the next run loads its files again
					areaId = null;
				}
			}//end else
			Log.v("run", "run end");
		}
	}
}

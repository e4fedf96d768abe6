/*
 * Parses the text files of a positioning data directory into in-memory structures: a graph of
 * regions linked by weighted edges, one fingerprint Segment per area subdirectory, site records, a
 * whitelist of keys, per-node bin lists, and per-area orientation and scale values. Every file
 * except areaInfo.txt is read whole through DecryptUtil.readFile and then split on line breaks,
 * ";", "," or "|". Bin entries everywhere use the same layout, a prefix followed by key,count
 * pairs, and each entry becomes a StepList of Steps. The two areaInfo loaders both go through
 * readAreaInfo, which reads plain key=value lines.
 */
package yl.demo.rock.lbs.process;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import yl.demo.pathHelper.model.PathSegment;
import yl.demo.pathHelper.utils.DecryptUtil;
import yl.demo.rock.lbs.datatype.FilterMap;
import yl.demo.rock.lbs.datatype.GraphEdge;
import yl.demo.rock.lbs.datatype.GraphNode;
import yl.demo.rock.lbs.datatype.MapNodeList;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.RoadGraph;
import yl.demo.rock.lbs.datatype.route.Node;
import yl.demo.rock.lbs.datatype.route.Path;
import yl.demo.rock.lbs.datatype.route.Segment;
import yl.demo.rock.lbs.datatype.route.Step;
import yl.demo.rock.lbs.datatype.route.StepList;
import yl.demo.rock.lbs.datatype.match.SiteRecord;

public final class FileLoader {

	/**
	 * Builds the graph from lines of the form "id|region|neighbours" and returns null for an empty
	 * file. The first pass creates every node and keeps the lines, and the second pass adds the
	 * edges.
	 */
	public static RoadGraph loadRegions(String filename) throws IOException {
		RoadGraph map = new RoadGraph();

		ArrayList<String> lines = new ArrayList<String>();

		String input = DecryptUtil.readFile(filename);
		if (input.length() == 0) {
			return null;
		}
		for (String item : input.split("\\r?\\n")) {
			{
				String[] row = item.split("\\|");
				String key = row[0];
				GraphNode node = new GraphNode(Integer.parseInt(key));
				MapNodeList region = new MapNodeList(row[1]);
				node.region = region;
				map.append(Integer.parseInt(key), node);
				lines.add(item);
			}
		}
		// Edges are added only after all nodes exist, so a neighbour id can refer to a node whose
		// line comes later in the file.
		for (String item : lines) {
			// Turning ":" into "," flattens each neighbour group: for example, "7:1.5,2.0" becomes
			// the tokens 7, 1.5 and 2.0, which give one edge to node 7 carrying 1.5 and 2.0.
			String[] row = item.replaceAll(":", ",").split("\\|");
			String key = row[0];
			String[] neighbors = row[2].split(" ");

			for (String s : neighbors) {
				String[] n = s.split(",");
				int id = Integer.parseInt(n[0]);
				// After the id, the tokens are read in pairs, so "7,1.5,2.0,3.0,4.0" adds two
				// edges to node 7. An odd count of floats runs past the end of the array.
				for (int i = 1; i < n.length; i = i + 2) {
					map.get(Integer.parseInt(key)).edges.add(new GraphEdge(map.get(id),
							Float.parseFloat(n[i]),
							Float.parseFloat(n[i + 1])));
				}
			}
		}

		return map;
	}

	/**
	 * Each subdirectory of root becomes one Segment that is labelled with the directory name and
	 * filled from that directory's bin.txt. Plain files in root are skipped.
	 */
	public static ArrayList<Segment> loadBins(String root) throws IOException {
		ArrayList<Segment> fingerprints = new ArrayList<Segment>();
		File[] directories = new File(root).listFiles();
		// A missing or unreadable root is reported like a missing file.
		if (directories == null) throw new FileNotFoundException(root);
		for (File directory: directories) {
			if (!directory.isDirectory()) continue;
			Segment fingerprint = new Segment();
			fingerprint.label = directory.getName();
			fingerprint.route = new Path();
			String incomingInfo = DecryptUtil.readFile(directory.getAbsolutePath() + "/bin.txt");
			// 用分号(;)限制bssid集合

			for (String line : incomingInfo.split(";")) {
				if (line.length() > 0) {
					String[] cols = line.split(",");
					StepList steps = new StepList(cols[0]);
					// i advances twice per Step, once as a key and once as a count:
					// "ab,-50,3,-60,1" gives prefix "ab" with Steps (-50, count 3) and (-60, count
					// 1).
					for (int i = 1; i < cols.length; ++i) {
						Step step = new Step(Integer.parseInt(cols[i]));
						step.count = Integer.parseInt(cols[++i]);
						steps.add(step);
					}
					fingerprint.route.add(steps);//fingerprint.route已经初始化
				}
			}
			fingerprints.add(fingerprint);
		}
		return fingerprints;
	}

	public static ArrayList<SiteRecord> loadPoints(String sitesfileName) throws IOException {
		ArrayList<SiteRecord> points = new ArrayList<SiteRecord>();
		{
			String input = DecryptUtil.readFile(sitesfileName);

			for (String item : input.split("\\r?\\n")) {
				if (item.length() > 0) {
					points.add(new SiteRecord(item));

				}
			}
		}
		return points;
	}

	public static FilterMap loadWhitelist(String whitelistfileName) throws IOException {
		FilterMap whitelist = new FilterMap();

		String input = DecryptUtil.readFile(whitelistfileName);
		if (input.length() == 0) {
			return null;
		}
		for (String line : input.split("\\r?\\n")) {
			if (line.length() > 0) {
				whitelist.addKey(line.trim());
			}
		}
		return whitelist;
	}

	/**
	 * Each non-empty line is an optional "x y" position followed by a space and a bin list in the
	 * loadBins layout. The last space-separated token is always taken as the bin list.
	 */
	public static ArrayList<Node> loadDecodedBins(String incoming) throws IOException {
		ArrayList<Node> nodes = new ArrayList<Node>();
		String incomingInfo = DecryptUtil.readFile(incoming);

		Log.v("decrypt", incoming);
		for(String item : incomingInfo.split("\\r?\\n")) {
			if (item.length() > 0) {
				String[] p = item.split(" ");
				Node node = new Node();
				// A line with only one token has no coordinates, so node.point keeps the value
				// that Node gives it.
				if (p.length > 1)
					node.point = new PointF(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
				node.path = new Path();
				for (String line : p[p.length - 1].split(";")) {
					if (line.length() > 0) {
						String[] cols = line.split(",");
						StepList steps = new StepList(cols[0]);
						for (int i = 1; i < cols.length; ++i) {
							Step step = new Step(Integer.parseInt(cols[i]));
							step.count = Integer.parseInt(cols[++i]);
							steps.add(step);
						}
						node.path.add(steps);
					}
				}//end for line
				nodes.add(node);
			}
		}

		return nodes;
	}



	/**
	 * Maps each area subdirectory to the north orientation read from its areaInfo.txt, keyed by
	 * the level of the PathSegment that readAreaInfo builds.
	 */
	public static HashMap<String, Float> loadNorthOrientations(String root) {
		HashMap<String, Float> northOrientations = new HashMap<String, Float>();
		for (File directory: new File(root).listFiles()) {
			if (!directory.isDirectory()) continue;
			PathSegment areaInfo = readAreaInfo(directory.getAbsolutePath()+"/areaInfo.txt");
			northOrientations.put(areaInfo.level+"", areaInfo.speed);
		}
		return northOrientations;
	}

	/**
	 * Same walk as loadNorthOrientations, but this stores the building scale as a float.
	 */
	public static HashMap<String, Float> loadBuildingScales(String root) {
		HashMap<String, Float> buildingScales = new HashMap<String, Float>();
		for (File directory: new File(root).listFiles()) {
			if (!directory.isDirectory()) continue;
			PathSegment areaInfo = readAreaInfo(directory.getAbsolutePath()+"/areaInfo.txt");
			buildingScales.put(areaInfo.level+"", (float) areaInfo.distance);
		}
		return buildingScales;
	}

	/**
	 * Reads key=value lines and keeps only _id, area_name, building_scale_value and
	 * north_orientation. If a key is absent or the file can't be read, the defaults stay in place
	 * (id -1, empty name, scale 1.0, orientation 0), because exceptions are printed, not thrown.
	 */
	private static PathSegment readAreaInfo(String filename) {
		File file = new File(filename);
		String name = "";
		double scale = 1.0d;
		float orientation = 0f;
		int id = -1;
		try (FileReader fr = new FileReader(file)) {
			BufferedReader br = new BufferedReader(fr);
			String line = "";
			String[] arrs = null;
			while ((line = br.readLine()) != null) {
				arrs = line.split("=");
				if (arrs[0].equals("_id")) {
					id = Integer.parseInt(arrs[1]);
				} else if (arrs[0].equals("area_name")) {
					name = arrs[1];
				} else if (arrs[0].equals("building_scale_value")) {
					scale = Double.parseDouble(arrs[1]);
				} else if (arrs[0].equals("north_orientation")) {
					orientation = Float.parseFloat(arrs[1]);
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new PathSegment("", name, id, scale, orientation);
	}
}

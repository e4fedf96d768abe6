/*
 * Loads the sample building's files through FileLoader and checks what each loader returns.
 * Covered are per-area fingerprint segments, decoded bins, surveyed points, whitelists, regions,
 * and per-area north orientation and scale. A second test checks that area 102's empty regions and
 * whitelist files load as null.
 */
package yl.demo.rock.lbs.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import yl.demo.rock.lbs.datatype.FilterMap;
import yl.demo.rock.lbs.datatype.route.Node;
import yl.demo.rock.lbs.datatype.route.Segment;
import yl.demo.rock.lbs.datatype.match.SiteRecord;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {
	private static final String BUILDING = "src/test/resources/sample/building";

	@Test
	public void loadsEachAreasFiles() throws Exception {
		ArrayList<Segment> fingerprints = FileLoader.loadBins(BUILDING);
		assertEquals(2, fingerprints.size());
		// The test does not rely on loadBins returning areas in a fixed order, so the hall segment
		// is picked by its label.
		Segment hall = fingerprints.get(0).label.equals("101") ? fingerprints.get(0) : fingerprints.get(1);
		// Route entries are compared through their toString form, which carries the bssid without
		// colons.
		assertEquals("aa0000000003,-40,1,-80,1", hall.route.get(0).toString());
		assertEquals("aa0000000002,-60,2", hall.route.get(1).toString());

		ArrayList<Node> bins = FileLoader.loadDecodedBins(BUILDING + "/102/bin.txt");
		assertEquals(1, bins.size());
		assertEquals("bb0000000001,-45,2", bins.get(0).path.get(1).toString());
		// the decrypted text stays out of the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg.contains("bb0000000001"));

		ArrayList<SiteRecord> points = FileLoader.loadPoints(BUILDING + "/101/p_all.txt");
		assertEquals(2, points.size());
		assertEquals(90, points.get(1).point.x, 0);
		// Sites are keyed by the colon-free bssid; the value read through latitude is -40.
		assertEquals(-40, points.get(1).sites.get("aa0000000003").latitude, 0);

		FilterMap whitelist = FileLoader.loadWhitelist(BUILDING + "/101/whitelist.txt");
		// Three whitelist keys for area 101, and two region nodes, the two corridors RoadGraphTest
		// uses.
		assertEquals(3, whitelist.size());
		assertTrue(whitelist.containsKey("aa0000000001"));
		assertEquals(2, FileLoader.loadRegions(BUILDING + "/101/regions.txt").size());

		// Orientations and scales are read across the whole building directory and keyed by area
		// label, 101 giving 30 and 102 giving 90.
		HashMap<String, Float> orientations = FileLoader.loadNorthOrientations(BUILDING);
		assertEquals(30f, orientations.get("101"), 0);
		assertEquals(90f, orientations.get("102"), 0);
		assertEquals(2f, FileLoader.loadBuildingScales(BUILDING).get("102"), 0);
	}

	@Test
	public void emptyRegionsAndWhitelistMeanNone() throws Exception {
		// Empty files give null rather than an empty collection, so callers must check for null.
		assertNull(FileLoader.loadRegions(BUILDING + "/102/regions.txt"));
		assertNull(FileLoader.loadWhitelist(BUILDING + "/102/whitelist.txt"));
	}
}

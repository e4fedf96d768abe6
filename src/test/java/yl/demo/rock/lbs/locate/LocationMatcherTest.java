/*
 * Tests the fingerprint matcher and BinSorter. Scans are built as descending-bssid lists and
 * matched against survey records, each a point followed by bssid entries. Plain and constrained
 * locations are checked against worked positions. The sorter is checked for where it cuts and for
 * whether it reorders the caller's list.
 */
package yl.demo.rock.lbs.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.RoadGraph;
import yl.demo.rock.lbs.datatype.WeightedPoint;
import yl.demo.rock.lbs.datatype.geo.BssidLevel;
import yl.demo.rock.lbs.datatype.geo.ScanList;
import yl.demo.rock.lbs.datatype.match.SiteRecord;
import yl.demo.rock.lbs.process.FileLoader;

@RunWith(RobolectricTestRunner.class)
public class LocationMatcherTest {

	/** Entries given in descending bssid order, as a ScanList keeps them. */
	private static ScanList scan(Object... bssidLevels) {
		ScanList scans = new ScanList();
		// Arguments alternate bssid and level, so the loop steps by two; an odd count throws on
		// the last pair.
		for (int i = 0; i < bssidLevels.length; i += 2) {
			BssidLevel item = new BssidLevel((String) bssidLevels[i]);
			item.level = (Integer) bssidLevels[i + 1];
			scans.add(item);
		}
		return scans;
	}

	private static ArrayList<SiteRecord> records(String... lines) {
		ArrayList<SiteRecord> records = new ArrayList<SiteRecord>();
		for (String line : lines) records.add(new SiteRecord(line));
		return records;
	}

	@Test
	public void computeLocationAveragesTheBestMatchingRecords() {
		// two records match the scan equally; the third shares no bssid and stays out
		ArrayList<SiteRecord> records = records("0,0 a1,-40,1 a2,-60,1", "10,20 a1,-40,1 a2,-60,1", "100,0 b1,-40,1");
		// Both matching records carry identical entries and weigh the same, so the result is their
		// midpoint ((0+10)/2, (0+20)/2) = (5,10).
		PointF location = LocationMatcher.computeLocation(scan("a2", -60, "a1", -40), records);
		assertEquals(5, location.x, 0.001);
		assertEquals(10, location.y, 0.001);
		// A scan that shares no bssid with any record yields null instead of a location.
		assertNull(LocationMatcher.computeLocation(scan("c2", -60, "c1", -40), records));
		// an exact match outweighs a close one by far
		location = LocationMatcher.computeLocation(scan("a2", -60, "a1", -40), records("0,0 a1,-40,1 a2,-60,1", "10,0 a1,-40,1 a2,-50,1"));
		// x = 10·w2/(w1+w2) must stay under 0.01, so the record at (10,0) may carry under a
		// thousandth of the total weight.
		assertEquals(0, location.x, 0.01);
	}

	@Test
	public void constrainedLocationMovesAtMostFiftyUnits() throws Exception {
		ArrayList<SiteRecord> records = records("100,0 a1,-40,1 a2,-60,1");
		// The match at (100,0) is 100 units from the previous (0,0); the expected step is clipped
		// to 50 along that line, giving (50,0).
		PointF location = LocationMatcher.computeConstrainedLocation(scan("a2", -60, "a1", -40), records, new PointF(0, 0), null);
		assertEquals(50, location.x, 0.001);
		assertEquals(0, location.y, 0.001);
		// With no previous location the constrained call returns null.
		assertNull(LocationMatcher.computeConstrainedLocation(scan("a2", -60, "a1", -40), records, null, null));
		// nodes 3 and 4 are not linked to 1 and 2: with no route the new location stands
		RoadGraph unlinked = FileLoader.loadRegions("src/test/resources/unlinked-regions.txt");
		location = LocationMatcher.computeConstrainedLocation(scan("a2", -60, "a1", -40), records("105,5 a1,-40,1 a2,-60,1"), new PointF(5, 5), unlinked);
		// The full 100-unit jump from (5,5) to (105,5) is expected here, so the fifty-unit limit
		// is not applied without a route.
		assertEquals(105, location.x, 0.001);
		assertEquals(5, location.y, 0.001);
	}

	@Test
	public void binSorterCutsAtCountAndMinWeight() {
		ArrayList<WeightedPoint> items = new ArrayList<WeightedPoint>();
		for (double weight : new double[] {0.3, 0.9, 0.7, 0.8}) {
			WeightedPoint item = new WeightedPoint();
			item.weight = weight;
			items.add(item);
		}
		// select sorts a copy and returns the top two of 0.9, 0.8, 0.7, 0.3; the next line shows
		// items still in their first order.
		assertEquals(Arrays.asList(0.9, 0.8), weights(new BinSorter<WeightedPoint>().select(2, 0, items)));
		assertEquals(Arrays.asList(0.3, 0.9, 0.7, 0.8), weights(items));
		// sort reorders items in place; count 5 exceeds the list, so the 0.5 minimum stops it
		// before 0.3, leaving three.
		assertEquals(Arrays.asList(0.9, 0.8, 0.7), weights(new BinSorter<WeightedPoint>().sort(5, 0.5, items)));
		assertEquals(Arrays.asList(0.9, 0.8, 0.7, 0.3), weights(items));
	}

	/**
	 * Lists the weights in list order so whole orderings compare in one assertion.
	 */
	private static ArrayList<Double> weights(ArrayList<WeightedPoint> items) {
		ArrayList<Double> weights = new ArrayList<Double>();
		for (WeightedPoint item : items) weights.add(item.weight);
		return weights;
	}
}

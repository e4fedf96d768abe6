/*
 * Checks region geometry in two ways. A road graph loaded from area 101's regions file is tested
 * for coverage, projection of an outside point, and a route through the link point. A triangular
 * MapNodeList is tested for inside, edge and outside points and for their projections.
 */
package yl.demo.rock.lbs.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yl.demo.rock.lbs.process.FileLoader;

@RunWith(RobolectricTestRunner.class)
public class RoadGraphTest {

	private static void assertPoint(float x, float y, PointF point) {
		assertEquals(x, point.x, 0.001);
		assertEquals(y, point.y, 0.001);
	}

	@Test
	public void findsTheRouteThroughTheLinkPoint() throws Exception {
		// node 1 is the corridor 0..100 x 0..20, node 2 the corridor 80..100 x 20..120, linked at (90,20)
		RoadGraph graph = FileLoader.loadRegions("src/test/resources/sample/building/101/regions.txt");
		assertTrue(graph.covers(new PointF(90, 110)));
		assertFalse(graph.covers(new PointF(50, 60)));
		// (50,60) lies 40 below-side units from node 1's top edge but only 30 from node 2's left
		// edge x=80, so it projects to (80,60).
		assertPoint(80, 60, graph.nearestPoint(new PointF(50, 60)));

		// Start and end lie in the two linked nodes, so the route is start, the link point, then
		// end.
		ArrayList<PointF> route = graph.findRoute(new PointF(10, 10), new PointF(90, 110));
		assertEquals(3, route.size());
		assertPoint(10, 10, route.get(0));
		assertPoint(90, 20, route.get(1));
		assertPoint(90, 110, route.get(2));
	}

	@Test
	public void regionCoversInsideAndEdgeAndProjectsOutside() {
		MapNodeList triangle = new MapNodeList("0,0 10,0 0,10");
		assertTrue(triangle.covers(new PointF(2, 2)));
		// (5,5) sits on the hypotenuse x+y=10 and (0,4) on the left edge, so the edge tolerance in
		// covers accepts them before ray casting.
		assertTrue(triangle.covers(new PointF(5, 5)));
		assertTrue(triangle.covers(new PointF(0, 4)));
		assertFalse(triangle.covers(new PointF(6, 6)));
		assertFalse(triangle.covers(new PointF(-1, 4)));

		PointF inside = new PointF(2, 2);
		// A covered point comes back as a new PointF with equal coordinates.
		assertNotSame(inside, triangle.nearestPoint(inside));
		assertPoint(2, 2, triangle.nearestPoint(inside));
		assertPoint(5, 5, triangle.nearestPoint(new PointF(6, 6)));
		// (12,-1) projects past the bottom edge's end (t = 120/100, clamped to 1) and lands on the
		// corner (10,0).
		assertPoint(10, 0, triangle.nearestPoint(new PointF(12, -1)));
	}
}

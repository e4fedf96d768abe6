/*
 * Holds a point together with a path and a distance, starting null and 0.0.
 */
package yl.demo.rock.lbs.datatype.route;

import yl.demo.rock.lbs.datatype.PointF;

public final class Node {
	public PointF point;
	public Path   path;
	public double distance;

	public Node() {
		super();
		this.point = null;
		this.path = null;
		this.distance = 0.0;
	}
}

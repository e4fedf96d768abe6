/*
 * Extends a weighted point with a label and a route path, both initially null.
 */
package yl.demo.rock.lbs.datatype.route;

import yl.demo.rock.lbs.datatype.WeightedPoint;

public final class Segment extends WeightedPoint{
	public String label;
	public Path route;

	public Segment() {
		super();
		this.label = null;
		this.route = null;
	}
}

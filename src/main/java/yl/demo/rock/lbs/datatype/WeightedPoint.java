/*
 * Pairs a point with a weight, which start as null and 0.
 */
package yl.demo.rock.lbs.datatype;

public class WeightedPoint {
    public PointF point = null;

    public double weight = 0;
}

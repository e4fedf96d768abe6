package yl.demo.rock.lbs.datatype;

import java.util.ArrayList;

/**
 * 一个路网节点的区域: 多边形的顶点, 按顺序排列
 */
public final class MapNodeList extends ArrayList<PointF> {

    /**
     * Parses corners separated by single spaces, each "x,y".
     */
    public MapNodeList(String corners) {
        // Corners must be separated by exactly one space, and each must be "x,y" with one comma.
        // Anything else throws while parsing.
        for (String corner : corners.split(" ")) {
            String[] xy = corner.split(",");
            add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
        }
    }

    /**
     * True when the point lies inside the polygon or on its edge.
     */
    public final boolean covers(PointF point) {
        boolean inside = false;
        // j trails i and starts at the last vertex, so the closing edge from last back to first is
        // tested too. An empty list skips the loop and covers nothing.
        for (int i = 0, j = size() - 1; i < size(); j = i++) {
            PointF a = get(i);
            PointF b = get(j);
            // A small tolerance keeps a point projected onto an edge covered despite float rounding.
            if (nearestOnEdge(a, b, point).distanceTo(point) < 1e-3) return true;
            // Ray casting: count the edges crossed by a ray running from the point toward +x.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < a.x + (point.y - a.y) * (b.x - a.x) / (b.y - a.y)) {
                // The condition above only holds when a.y and b.y lie on opposite sides of
                // point.y, so its division never divides by zero.
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * A copy of the point when it is covered, else the nearest point on the polygon's edges.
     */
    public final PointF nearestPoint(PointF point) {
        // A new point even when covered, so callers may change the result without touching the
        // argument.
        if (covers(point)) return new PointF(point.x, point.y);
        PointF nearest = null;
        for (int i = 0, j = size() - 1; i < size(); j = i++) {
            PointF candidate = nearestOnEdge(get(j), get(i), point);
            if (nearest == null || candidate.distanceTo(point) < nearest.distanceTo(point)) {
                nearest = candidate;
            }
        }
        // Null only when the list has no vertices.
        return nearest;
    }

    private static PointF nearestOnEdge(PointF a, PointF b, PointF point) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float lengthSquared = dx * dx + dy * dy;
        // A repeated vertex gives a zero-length edge; t = 0 then avoids dividing by zero and
        // returns a.
        float t = lengthSquared == 0 ? 0 : ((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSquared;
        // Clamping keeps the result on the segment. Edge (0,0)-(10,0) and point (12,-1) give t =
        // 1.2, clamped to 1, so the result is (10,0).
        t = Math.max(0, Math.min(1, t));
        return new PointF(a.x + t * dx, a.y + t * dy);
    }
}

/*
 * Links to a target GraphNode and stores the connection point as a new PointF built from x and y.
 */
package yl.demo.rock.lbs.datatype;

/**
 * 点对链接
 */
public final class GraphEdge {
    /// 链接到的节点
    public final GraphNode node;

    /// 链接点
    public final PointF point;

    public GraphEdge(GraphNode node, float x, float y) {
        this.node = node;

        point = new PointF(x, y);
    }
}

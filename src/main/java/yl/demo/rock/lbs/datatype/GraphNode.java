/*
 * Graph node with a fixed id, a region that stays null until assigned, and a mutable edge list.
 */
package yl.demo.rock.lbs.datatype;

import java.util.ArrayList;

public final class GraphNode {
    public final int id;
    public MapNodeList region = null;

    public ArrayList<GraphEdge> edges = new ArrayList<GraphEdge>();

    public GraphNode(int id) {
        this.id = id;
    }
}

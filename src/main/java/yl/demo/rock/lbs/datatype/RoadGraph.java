package yl.demo.rock.lbs.datatype;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * 路网图,以节点 id 为键
 */
public final class RoadGraph extends SparseArray<GraphNode> {

    /**
     * 返回图中距离point距离最近的点
     */
    public final PointF nearestPoint(PointF point) {
        // This list is always empty, so only the full-graph scan below ever runs.
        ArrayList<GraphNode> candidates = new ArrayList<GraphNode>();

        if (candidates.size() == 0)
        {
            // 检查全部的路网
            PointF nearest = null;
            double minDistance = 0;
            // Returns null when the graph has no nodes.
            for (int i = 0; i < this.size(); ++i) {
                PointF candidate = this.valueAt(i).region.nearestPoint(point);
                double dis = candidate.distanceTo(point);

                // The first node seeds the minimum. Later ones replace it only if strictly closer,
                // so ties keep the earlier node.
                if (nearest == null || dis < minDistance) {
                    nearest = candidate;
                    minDistance = dis;
                }
            }

            return nearest;
        }

        // 检查候选路网
        PointF nearest = null;
        double minDistance = 0;
        for (int i = 0; i < candidates.size(); ++i)
        {
            PointF candidate = candidates.get(i).region.nearestPoint(point);
            double dis = candidate.distanceTo(point);

            if (nearest == null || dis < minDistance) {
                nearest = candidate;
                minDistance = dis;
            }
        }

        return nearest;
    }

    /// <summary>
    /// checks if given point located in any graph node area.
    /// </summary>
    public final boolean covers(PointF point) {
        for (int i = 0; i < this.size(); ++i) {
            if (this.valueAt(i).region.covers(point)) return true;
        }

        return false;
    }

    /// <summary>
    /// 规划从一个点到另一个点的路径
    /// </summary>
    /// <param name="fromPoint"></param>
    /// <param name="toPoint"></param>
    /// <returns></returns>
    public final ArrayList<PointF> findRoute(PointF fromPoint, PointF toPoint) {
        // 终点所在的节点
        SparseArray<String> targetNodes = new SparseArray<>();
        {
            // 获取包含终点的所有节点
            for (GraphNode gn : nodesCovering(toPoint)) {
                // Used as a set of node ids. The empty-string value only marks presence, so get()
                // is non-null for members.
                targetNodes.append(gn.id, "");
            }

            // if no visitable node
            if (targetNodes.size() == 0) return new ArrayList<PointF>();
        }

        // 起点开始寻路
        ArrayList<ArrayList<PointF>> paths = new ArrayList<ArrayList<PointF>>();
        {
            boolean success = false;
            // 1- try to get all nodes at the start point,

            for (GraphNode startNode : nodesCovering(fromPoint)) {
                ArrayList<PointF> route = new ArrayList<PointF>();

                // initialize a route start with the start node
                route.add(new PointF(startNode.id, fromPoint.x, fromPoint.y));

                // possible start point was included
                if (targetNodes.get(startNode.id) != null) success = true;

                paths.add(route);
            }

            // No route when no node covers the start point.
            if (paths.size() == 0) return new ArrayList<PointF>();

            // node ids reached by the routes so far
            SparseArray<String> reached = new SparseArray<>();
            // 2- 如果没有到达终点,就继续沿链接扩展路径
            while (!success) {
                // for each existing paths
                int routeCount = paths.size();
                int reachedBefore = reached.size();

                // Only routes that existed before this pass are extended. Branches added during
                // the pass wait until the next one.
                for (int i = 0; i < routeCount; ++i) {
                    // fetch last position, and extend to next position.
                    ArrayList<PointF> lastRoute = paths.get(i);

                    // Assumes the route's last node exists in the graph and has at least one edge.
                    // Otherwise this throws.
                    GraphNode currentNode = get(lastRoute.get(lastRoute.size() - 1).nodeId);

                    // Edges from 1 onward branch into copies of the route. Edge 0 is appended to
                    // the original route afterwards, so the copies do not include it.
                    for (int r = 1; r < currentNode.edges.size(); r++) {
                        // take a copy from current route
                        ArrayList<PointF> route = (ArrayList<PointF>) lastRoute.clone();
                        // if there is another node
                        route.add(new PointF(currentNode.edges.get(r).node.id, currentNode.edges.get(r).point));
                        // possible end point was included
                        if (targetNodes.get(currentNode.edges.get(r).node.id) != null) success = true;// 找到一条
                        reached.put(currentNode.edges.get(r).node.id, "");
                        // branched one!
                        paths.add(route);
                    }

                    // take first from current route!
                    {
                        // possible end point was included
                        if (targetNodes.get(currentNode.edges.get(0).node.id) != null) success = true;
                        reached.put(currentNode.edges.get(0).node.id, "");
                        // direct edit, updated route, include new point
                        lastRoute.add(new PointF(currentNode.edges.get(0).node.id, currentNode.edges.get(0).point));
                    }
                }

                // A pass that reaches no new node can never reach the end: no route.
                if (!success && reached.size() == reachedBefore) return new ArrayList<PointF>();
            }
        }

        double minDistance = 0;
        ArrayList<PointF> bestRoute = null;

        // 3- 筛选路径: 选出到达终点的最短路径
        for (ArrayList<PointF> route : paths) {
            // 如果是以目标为结尾才进行计算
            if (targetNodes.get(route.get(route.size() - 1).nodeId) == null) continue;

            double distance = 0;

            // [1] calculate total route distance.
            for (int i = 1; i < route.size(); i++) {
                distance += route.get(i - 1).distanceTo(route.get(i));
            }

            // Adds the gap from the last route point to the destination, so the comparison uses
            // the full length.
            distance += route.get(route.size() - 1).distanceTo(toPoint);

            // find a minimized route...
            if (bestRoute == null || distance < minDistance) {
                minDistance = distance;
                bestRoute = route;
            }
        }// end foreach, got best route.

        // also include last location
        bestRoute.add(toPoint);
        return bestRoute;
    }

    /// <summary>
    /// 获取包含 point 的路网
    /// </summary>
    private ArrayList<GraphNode> nodesCovering(PointF point) {
        ArrayList<GraphNode> covering = new ArrayList<GraphNode>();

        for (int i = 0; i < this.size(); ++i) {
            if (this.valueAt(i).region.covers(point)) {
                covering.add(this.valueAt(i));
            }
        }

        return covering;
    }
}

package yl.demo.rock.lbs.datatype;

/// 浮点坐标点
public class PointF extends android.graphics.PointF
{
    /// id of the graph node
    int nodeId;

    /**
     * findRoute uses the node id to look up the node this point belongs to.
     */
    PointF(int nodeId, float x, float y)
    {
        super(x, y);
        this.nodeId = nodeId;
    }

    PointF(int nodeId, PointF point)
    {
        super(point.x, point.y);
        this.nodeId = nodeId;
    }

    public PointF() {
        super();
    }

    public PointF(float x, float y)
    {
        super(x, y);
    }

    /// <summary>
    /// 计算两点的距离
    /// </summary>
    /// <param name="other"> 另外一个点 </param>
    ///<returns> 距离 </returns>
    public final double distanceTo(PointF other)
    {
        // Plain Euclidean distance. The node id is ignored.
        return Math.sqrt(
                Math.pow(x - other.x, 2) +
                        Math.pow(y - other.y, 2));
    }
}

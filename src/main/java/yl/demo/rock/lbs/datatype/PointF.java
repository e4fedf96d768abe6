package yl.demo.rock.lbs.datatype;

/// 浮点坐标点
public class PointF extends android.graphics.PointF
{
    /// node-level
    int level;

    /**
     * The level field stores the id of the graph node this point belongs to. findRoute uses it to
     * look up the node.
     */
    PointF(int level, float x, float y)
    {
        super(x, y);
        this.level = level;
    }

    PointF(int level, PointF point)
    {
        super(point.x, point.y);
        this.level = level;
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
        // Plain Euclidean distance. The extra level field is ignored.
        return Math.sqrt(
                Math.pow(x - other.x, 2) +
                        Math.pow(y - other.y, 2));
    }
}

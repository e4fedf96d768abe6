package yl.demo.rock.lbs.locate;

public final class SignalScale
{
    private static double base = 2;
    /**
     * Not used by toRatio.
     */
    private static double logBase = Math.log(base);

    /// <summary>
    /// 将信号强度换算为比例: base ^ (level / 10)
    /// </summary>
    /// <param name="level"> wifi level</param>
    public static double toRatio(double level)
    {
        // Each 10 units of level doubles the ratio. For example, a level of -30 gives 2^-3 =
        // 0.125.
        return Math.pow(base, level / 10);
    }

}

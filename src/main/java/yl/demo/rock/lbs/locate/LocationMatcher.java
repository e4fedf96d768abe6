package yl.demo.rock.lbs.locate;

import java.util.ArrayList;

import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.RoadGraph;
import yl.demo.rock.lbs.datatype.WeightedPoint;
import yl.demo.rock.lbs.datatype.geo.BssidLevel;
import yl.demo.rock.lbs.datatype.geo.ScanList;
import yl.demo.rock.lbs.datatype.match.Site;
import yl.demo.rock.lbs.datatype.match.SiteMap;
import yl.demo.rock.lbs.datatype.match.SiteRecord;

/**
 * Wi-Fi fingerprint matcher. It holds its tuning values and offsets as static state, shared by all
 * callers.
 */
public final class LocationMatcher {
    /// <summary>
    /// the radius of the estimation search.
    /// </summary>
    private static int searchRadius = 20;

    /// <summary>
    /// the rate of last estimation effects to current estimation. [0-1]
    /// </summary>
    private static double smoothing = 0;

    /// <summary>
    /// each site's location probability weight divide factor.
    /// </summary>

    private static double decayFactor = 0.7;

    /// <summary>
    /// 向路网试探时的步长
    /// </summary>
    private static int ringStep = 1;

    private static PointF lastLocation = null;

    // 向路网试探时依次使用的偏移 (one ring step each, scaled by the current ringStep)
    private static int neighborOffsets[][] = {	new int[2],
            new int[]{ ringStep, 0},
            new int[]{0, ringStep},
            new int[]{-ringStep, 0},
            new int[]{-ringStep, 0},
            new int[]{0, -ringStep},
            new int[]{0, -ringStep},
            new int[]{ ringStep, 0},
            new int[]{ ringStep, 0},
    };

    /// <summary>
    /// Estimate current location according to current site's scan-list and history site records,
    /// aims to minimize the difference between site scans and site maps as many as possible...
    /// </summary>
    /// <param name="scanList"> Currently available sites scan result</param>
    /// <param name="siteRecords"> Site records that contain sites with known location.</param>
    public static PointF computeLocation(
            ScanList scanList,
            ArrayList<SiteRecord> siteRecords)
    {
        BinSorter<SiteRecord> selector = new BinSorter<SiteRecord>();

        // on each map, get a similarity score between current scans and the map.
        for (SiteRecord site_rec : siteRecords)
        {
            SiteMap siteMap = site_rec.sites;
            // Cosine similarity between the scan vector and this record's map. Only matched BSSIDs
            // add to dot and ra, while every scanned BSSID adds to rb.
            double a, dot = 0, ra = 0, rb = 0;

            for (BssidLevel currentItem : scanList)
            {
                Site knownItem = siteMap.get(currentItem.bssid);

                // 当前信号在历史数据中不存在
                if (knownItem == null)
                {
                    double b = SignalScale.toRatio(currentItem.level);
                    rb += b * b;
                }
                else// 之前扫描过
                {
                    // The stored side is read from the site's latitude field and pushed through
                    // the same level scale as the scan.
                    a = SignalScale.toRatio(knownItem.latitude);
                    double b = SignalScale.toRatio(currentItem.level);
                    dot += a * b;// 两个向量求点积
                    ra += a * a;
                    rb += b * b;
                }
            }

            // 点积除以模长
            site_rec.weight = ra > 0 ? dot / Math.sqrt(ra * rb) : 0;
        }

        // The selector works on the scores just written, so the scoring loop must run first.
        ArrayList<SiteRecord> bins = selector.select(searchRadius, decayFactor, siteRecords);

        for (SiteRecord site_rec : bins)
        {
            // Caps the score at 0.9999 so d stays above 0. For example, a score of 0.9 gives d =
            // 0.1 and a new score of 100, which sharply favours close matches.
            double d = 1 - Math.min(site_rec.weight, 0.9999);
            site_rec.weight = 1.0 / d / d;
        }

        // produce all of the estimated locations to final result.
        PointF location = new PointF(0, 0);

        double weight = 0.0;

        // Weighted mean of the selected points. An empty selection, or one whose total weight is
        // 0, returns null.
        for (WeightedPoint w_pt : bins)
        {
            location.x += (w_pt.point.x * w_pt.weight);
            location.y += (w_pt.point.y * w_pt.weight);
            weight += w_pt.weight;
        }

        if (weight > 0)
        {
            location.x /= weight;
            location.y /= weight;
        }
        else
        {
            location = null;
        }

        return location;
    }



    /// <summary>
    /// Calculate location from a list of available sites, smooth it with the last location,
    /// constrain it to the road graph and limit the jump distance.
    /// Returns null when there is no estimation or no last location.
    /// </summary>
    public static PointF computeConstrainedLocation(ScanList scanList_, ArrayList<SiteRecord> records, PointF lastLocation, RoadGraph graph)
    {
        PointF new_location = computeLocation(scanList_, records);

        if (new_location != null && lastLocation != null)
        {
            // smoothing...
            new_location.x = (float)(smoothing * lastLocation.x + (1 - smoothing) * new_location.x);
            new_location.y = (float)(smoothing * lastLocation.y + (1 - smoothing) * new_location.y);

            if (graph != null) {
                // [路径处理]:
                // 0- 如果定位的点不在路网内:
                if (!graph.covers(new_location)) {
                    // 0.1 向路网投影
                    new_location.set(graph.nearestPoint(new_location));
                }

                int step = 0;
                // Resets the probe ring for each call, because ringStep is static.
                ringStep = 1;
                // Always moves the point at least once: the first offset is zero but is still
                // applied before coverage is checked. The loop only ends once the graph covers the
                // point, so it never ends for a graph that covers nothing.
                do {
                    // 0.2 按偏移依次试探,直到新的点在路网内
                    new_location.x += neighborOffsets[step][0] * ringStep;
                    new_location.y += neighborOffsets[step][1] * ringStep;

                    step++;
                    if (step >= neighborOffsets.length) {
                        step = 0;
                        // 扩大搜索方圈
                        new_location.x -= ringStep;
                        new_location.y += ringStep;
                        ringStep++;
                    }
                } while (!graph.covers(new_location));

                // 0.5- 根据上一个定位点,进行进一步的路网推断
                // 上一个位置不在路网内时直接返回
                if (!graph.covers(lastLocation)) {
                    return new_location;
                }

                // 规划路径:
                ArrayList<PointF> paths = graph.findRoute(lastLocation, new_location);
                // 没有路径时直接返回
                if (paths.size() == 0) return new_location;
                // 取出路径上的第2个点
                PointF next = paths.get(1);

                // 防止定位跳跃,最大移动 50
                float dis = (float) next.distanceTo(lastLocation);

                // Caps each update at 50 units along the direction toward the next point. For example,
                // dis = 100 moves the point halfway to it.
                if (dis > 50) {
                    // 只移动 50
                    new_location.x = lastLocation.x + (next.x - lastLocation.x) * 50 / dis;
                    new_location.y = lastLocation.y + (next.y - lastLocation.y) * 50 / dis;
                } else {
                    new_location.set(next);
                }
            }
            else
            {
                // 防止定位跳跃
                float dis = (float) new_location.distanceTo(lastLocation);

                // The same 50-unit cap applies along the straight line when there is no road
                // graph.
                if (dis > 50)
                {
                    // only jump 50 once
                    new_location.x = lastLocation.x + (new_location.x - lastLocation.x) * 50 / dis;
                    new_location.y = lastLocation.y + (new_location.y - lastLocation.y) * 50 / dis;
                }
            }

            return new_location;
        }

        return null;
    }

}

/*
 * Orders weighted points heaviest first by negating Double.compare, so BinSorter keeps the largest
 * weights at the front.
 */
package yl.demo.rock.lbs.locate;

import java.util.Comparator;

import yl.demo.rock.lbs.datatype.WeightedPoint;

// 按权重从大到小排序
final class DescendingWeightComparator implements Comparator<WeightedPoint> {

    @Override
    public final int compare(WeightedPoint first, WeightedPoint second) {
        return -1 * Double.compare(first.weight, second.weight);
    }
}

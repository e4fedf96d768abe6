package yl.demo.rock.lbs.locate;

import java.util.Comparator;

import yl.demo.rock.lbs.datatype.WeightedPoint;

// 按权重从大到小排序
final class BinSorter$1 implements Comparator {
    /**
     * The enclosing sorter instance is kept as a field but the comparison never reads it.
     */
    final BinSorter outer;

    BinSorter$1(BinSorter binsorter) {
        outer = binsorter;
    }

    @Override
    public final int compare(Object left, Object right) {
        WeightedPoint first = (WeightedPoint) left;
        WeightedPoint second = (WeightedPoint) right;
        // Negating the result sorts by descending weight, so the heaviest point comes first.
        return -1 * Double.compare(first.weight, second.weight);
    }
}

package yl.demo.rock.lbs.locate;

import java.util.ArrayList;
import java.util.Collections;

import yl.demo.rock.lbs.datatype.WeightedPoint;

/**
 * 按权重选出最重的若干项
 */
public final class BinSorter<T extends WeightedPoint> {

    /**
     * Orders items itself, heaviest first, and returns a new list of its leading items: at most
     * count of them, each weighing at least minWeight.
     */
    public final ArrayList<T> sort(int count, double minWeight, ArrayList<T> items) {
        // Reorders the caller's list in place; use select to leave it alone.
        Collections.sort(items, new DescendingWeightComparator());
        ArrayList<T> selected = new ArrayList<T>();
        for (T item : items) {
            // Break rather than skip is correct only because the list is now heaviest first, so
            // every later item is lighter. A count of zero or less returns an empty list.
            if (selected.size() >= count || item.weight < minWeight) break;
            selected.add(item);
        }
        return selected;
    }

    /**
     * As sort, but works on a copy, so the caller's list keeps its order.
     */
    public final ArrayList<T> select(int count, double minWeight, ArrayList<T> items) {
        return sort(count, minWeight, new ArrayList<T>(items));
    }
}

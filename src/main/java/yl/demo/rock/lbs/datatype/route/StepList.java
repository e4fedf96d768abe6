/*
 * Keeps steps sorted by descending key under a fixed prefix.
 */
package yl.demo.rock.lbs.datatype.route;

import java.util.ArrayList;

public final class StepList extends ArrayList<Step> {
	public final String prefix;

	public StepList(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Returns the key's index, or -1 minus its insertion point; keys [9,5] with key 7 give -2, and
	 * an empty list gives -1.
	 */
	public final int indexOfKey(int key) {
		int firstIndex = 0;
		int lastIndex = size();

		if (lastIndex == firstIndex)
			return (-1 - lastIndex);

		while (firstIndex != lastIndex) {
			if (get(firstIndex).key == key)
				return firstIndex;
			else if (get(firstIndex).key < key)
				return (-1 - firstIndex);

			int midIndex = (firstIndex + lastIndex) / 2;
			if (get(midIndex).key == key)
				return midIndex;
			else if (get(midIndex).key < key) {
				lastIndex = midIndex;
				// The first element was already compared, so it is skipped.
				firstIndex++;
			} else
				firstIndex = (midIndex + 1);
		}
		return (-1 - lastIndex);
	}
	
	public final String toString(){
		String str = prefix;
		for(Step aStep: this){
			str = str + "," + aStep;
		}
		return str;
	}
}

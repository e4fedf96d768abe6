package yl.demo.rock.lbs.datatype.geo;

import java.util.ArrayList;

/**
 * Entries kept sorted by descending bssid, which indexOfBssid and reset rely on.
 */
public final class ScanList extends ArrayList<BssidLevel> {

	/**
	 * Returns the index, or -1 minus the insertion point in the descending order; an empty list
	 * gives -1.
	 */
	public final int indexOfBssid(String bssid) {
		int firstIndex = 0;
		int lastIndex = size();

		if (lastIndex == firstIndex)
			return -1 - lastIndex;
		int compRet;
		while (firstIndex != lastIndex) {
			// handle first element
			compRet = get(firstIndex).bssid.compareTo(bssid);
			if (compRet == 0)
				return firstIndex;
			else if (compRet < 0)
				return -1 - firstIndex;

			// handle the middle of the array
			int midIndex = (firstIndex + lastIndex) / 2;
			compRet = get(midIndex).bssid.compareTo(bssid);
			if (compRet == 0)
				return midIndex;
			else if (compRet < 0) {
				lastIndex = midIndex;
				firstIndex++;
			} else
				firstIndex = midIndex + 1;
		}
		return -1 - lastIndex;
	}

	/**
	 * Reset the signal strength belonging to the {@code bssid} to 0, or add a
	 * BssidLevel with signal strength 0 in case it hasn't been seen so far
	 */
	public final void reset(String bssid) {
		int index;
		BssidLevel apInfo;

		index = indexOfBssid(bssid);
		if (index < 0) {
			// Converts the encoded insertion point back, for example -3 gives 2, so the order
			// holds.
			index = -index - 1;
			apInfo = new BssidLevel(bssid);
			add(index, apInfo);
		} else {
			apInfo = get(index);
		}
		apInfo.level = 0;
		return;
	}
	
	/**
	 * Entries separated by single spaces, with no trailing space.
	 */
	public final String toString(){
		String str = "";
		if(size()>0) str = str + get(0);
		for(int i=1;i<size();i++){
			str = str + " " + get(i);
		}
		return str;
	}
}

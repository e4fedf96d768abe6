/*
 * Pairs an access point's BSSID with a signal level that starts at 0.
 */
package yl.demo.rock.lbs.datatype.geo;

public final class BssidLevel {
	public int level;
	public String bssid;

	public BssidLevel(String bssid) {
		super();
		this.level = 0;
		this.bssid = bssid;
	}
	
	public final String toString(){
		return bssid + ":" + level;
	}
}

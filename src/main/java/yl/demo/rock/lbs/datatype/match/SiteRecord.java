/*
 * Parses a space-separated line into a point and a map of sites by name.
 */
package yl.demo.rock.lbs.datatype.match;

import android.util.Log;

import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.WeightedPoint;

public final class SiteRecord extends WeightedPoint {
	public SiteMap sites;

	public SiteRecord() {
		super();
		this.sites = null;
	}

	public SiteRecord(String line) {
		super();
		// Colons count as commas, so the first item reads as x,y and each later item as
		// name,latitude,longitude.
		line = line.replaceAll(":", ",");
		String[] items = line.split(" ");
		String[] loc = items[0].split(",");
		point = new PointF(Float.parseFloat(loc[0]), Float.parseFloat(loc[1]));
		sites = new SiteMap();

		for (int i = 1; i < items.length; i++) {
			// Empty items from repeated spaces are skipped.
			if (items[i].length() > 0) {
				loc = items[i].split(",");

				Site s = new Site(loc[0]);

				if (loc.length < 2) {
					Log.v("encr", "error line: "+line);
				}

				s.latitude = Double.parseDouble(loc[1]);
				s.longitude = Double.parseDouble(loc[2]);

				// A repeated name replaces the earlier site.
				sites.put(loc[0], s);
			}
		}
	}
}

/*
 * Maps site names to Site objects, adding only a default constructor.
 */
package yl.demo.rock.lbs.datatype.match;

import java.util.HashMap;

public final class SiteMap extends HashMap<String, Site> {

	public SiteMap() {
		super();
	}

}

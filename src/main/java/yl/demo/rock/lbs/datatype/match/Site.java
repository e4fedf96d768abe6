/*
 * Holds a named site whose latitude and longitude are set after construction.
 */
package yl.demo.rock.lbs.datatype.match;

public final class Site {
	public String name;
	public double latitude;
	public double longitude;

	public Site(String name) {
		super();
		this.name = name;
	}
}

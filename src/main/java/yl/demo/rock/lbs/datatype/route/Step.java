/*
 * Counts occurrences of an integer key, starting at one on creation.
 */
package yl.demo.rock.lbs.datatype.route;

public final class Step {
	public int key;
	public int count;

	public Step(int key) {
		super();
		this.key = key;
		count = 1;
	}	
	
	public final String toString(){
		return key + "," + count;
	}
}

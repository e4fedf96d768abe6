/*
 * Path is an ordered list of step lists.
 */
package yl.demo.rock.lbs.datatype.route;

import java.util.ArrayList;

public final class Path extends ArrayList<StepList> {

}

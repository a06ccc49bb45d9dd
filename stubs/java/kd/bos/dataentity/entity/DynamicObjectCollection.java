/* Stand-in for the form platform's collection of data objects (query results, entry rows). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}

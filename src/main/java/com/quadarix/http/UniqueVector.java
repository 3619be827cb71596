/*
 * Vector whose add(Object) refuses an element already present by equals and returns false; each
 * add scans the whole vector through indexOf.
 */
package com.quadarix.http;

import java.util.Vector;

/*
 * Vector that ignores duplicate elements
 */

@SuppressWarnings("serial")
public class UniqueVector extends Vector
{
    @Override
    public boolean add(Object obj){
        return indexOf(obj) >= 0 ? false : super.add(obj);
    }
}

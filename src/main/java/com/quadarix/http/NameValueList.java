/*
 * Untyped Vector of NameValuePair entries with lookup by name.
 */
package com.quadarix.http;

import java.util.Vector;

public class NameValueList extends Vector {

    public NameValueList()
    {
        super();
    }

    public NameValuePair getPair(int nIndex)
    {
        return (NameValuePair)get(nIndex);
    }

    /**
     * Linear scan with a case-sensitive exact match; the first matching pair wins, and a null name
     * returns null.
     */
    public NameValuePair findPair(String pszName)
    {
        NameValuePair ret = null;

        if (null != pszName)
        {
            int len = size();

            for (int i = 0; i < len; i++)
            {
                NameValuePair pair = getPair(i);

                if (0 == pszName.compareTo(pair.getName()))
                {
                    ret = pair;

                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns "" for a missing name, so absence and an empty value look alike.
     */
    public String getValue(String name){
        NameValuePair np = findPair(name);
        return (np==null?"":np.getValue());
    }

}

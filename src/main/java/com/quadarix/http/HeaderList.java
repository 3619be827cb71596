/*
 * Raw Vector of Header objects with lookup by name; getHeaderValue builds on getHeader and turns a
 * miss into an empty string.
 */
package com.quadarix.http;

import java.util.Vector;

/**
 * Header集合
 */
public class HeaderList extends Vector {
    /** Returns header at the specified position */
    public Header getHeaderAt(int position)
    {
        return (Header)get(position);
    }

    // 根据属性名称 返回Header
    public Header getHeader(String name)
    {
        Header header = null;

        if (name != null)
        {
            int cnt = size();
            for (int i = 0; i < cnt; i++)
            {
                header = getHeaderAt(i);
                // Names are compared case-insensitively and the first match wins, so with two
                // Content-Type headers only the earlier one is found.
                if (name.equalsIgnoreCase(header.getName()))
                    return header;
            }
        }

        return null;
    }


    // 根据属性名称 返回属性值字符串, 未找到时返回 "" 而非 null
    public String getHeaderValue(String name)
    {
        Header header = getHeader(name);
        return (header == null) ? "" : header.getValue();
    }
}

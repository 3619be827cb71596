/*
 * Holds one mutable header name and value; the no-argument constructor leaves both as empty
 * strings, and HeaderList looks headers up by name.
 */
package com.quadarix.http;

/**
 * 消息头部
 * 单个Header元素 存入HeaderList
 */
public class Header {

    private String name = new String();
    private String value = new String();

    public Header(String name, String value) {
        setName(name);
        setValue(value);
    }

    public Header() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

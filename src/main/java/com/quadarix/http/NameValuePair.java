/*
 * Mutable pair of name and value strings; the no-argument constructor starts both as empty
 * strings, while the setters store whatever they receive, null included.
 */
package com.quadarix.http;

public class NameValuePair
{
    private String name;
    private String value;

    public NameValuePair(){
        name = new String();
        value = new String();
    }
    public NameValuePair(String _name, String _value){
        setName(_name);
        setValue(_value);
    }

    public String getName(){
        return name;
    }
    public String getValue(){
        return value;
    }
    public void setName(String _name){
        this.name = _name;
    }
    public void setValue(String _value){
        this.value = _value;
    }
}

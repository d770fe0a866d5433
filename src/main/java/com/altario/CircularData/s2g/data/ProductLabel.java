/*
 * Serializable key/value string pair, both empty by default; Product.getTags presents its tag list
 * as elements of this type.
 */
package com.altario.CircularData.s2g.data;

import java.io.Serializable;

public class ProductLabel implements Serializable 
{
    private String key = "";
    private String value = "";

    public String getKey() 
    {
        return key;
    }

    public void setKey(final String key) 
    {
        this.key = key;
    }

    public String getValue() 
    {
        return value;
    }

    public void setValue(final String value) 
    {
        this.value = value;
    }
}

package com.zalnoren.tools.par.model;

/**
 * Represents a name/value pair of the par: a device requirement or a catalog property.
 */
public final class NameValuePair {

    final String name;
    final String value;

    public NameValuePair(final String aName, final String aValue) {
        this(aName, aValue, true);
    }

    NameValuePair(final String aName, final String aValue, final boolean encode) {
        name = aName;
        value = aValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}

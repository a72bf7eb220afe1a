/*
 * Holds one name together with its list of values, built by NameValueConstants from a single
 * properties entry.
 */
package com.zalnoren.tools.par.model;

/**
 * Name-Value constant for catalog property and device requirement.
 */
public final class NameValueConstant {

    private final String name;
    private final String[] values;

    NameValueConstant(final String aName, final String[] aValues) {
        this.name = aName;
        this.values = aValues;
    }

    public String getName() {
        return name;
    }

    public String[] getValues() {
        // Returns the stored array itself, so changes to it are visible to every holder of this
        // constant.
        return values;
    }

}

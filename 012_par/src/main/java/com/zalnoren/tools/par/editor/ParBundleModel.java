package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.spi.AbstractBundleModel;

/**
 * A model class that contains information about a bundle included in a PAR
 * file.
 */
final class ParBundleModel extends AbstractBundleModel {

    /**
     * Creates a new model of a bundle included in a PAR file.
     *
     * @param aLocation the location of the bundle.
     */
    ParBundleModel(String aLocation) {
        super(aLocation);
    }

    /**
     * Returns the symbolic name of the bundle that this model encapsulates.
     *
     * @return the symbolic name of the bundle.
     */

    @Override
    public String getSymbolicName() {
        // The location holds "symbolicName version" separated by the first space. For "org.foo
        // 1.2.0" this returns "org.foo"; without a space it returns the whole location.
        String location = getLocation();
        int index = location.indexOf(' ');
        if (index == -1) {
            return location;
        }
        return location.substring(0, index);
    }

    /**
     * Returns the version of the bundle that this model encapsulates.
     *
     * @return the version of the bundle.
     */

    @Override
    public String getVersion() {
        // For "org.foo 1.2.0" this returns "1.2.0". A location without a space has no version, so
        // it returns null.
        String location = getLocation();
        int index = location.indexOf(' ');
        if (index == -1) {
            return null;
        }
        return location.substring(index + 1);
    }

    /**
     * Returns the type of the bundle.
     *
     * @return the type of the bundle - "host"
     */

    @Override
    public String getBundleType() {
        return "host"; //$NON-NLS-1$
    }
}

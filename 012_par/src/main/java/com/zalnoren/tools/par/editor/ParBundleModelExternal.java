package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.spi.AbstractBundleModel;

import java.io.File;
import java.net.URI;

/**
 * A model class that contains information about an external bundle included
 * in a PAR file.
 */
final class ParBundleModelExternal extends AbstractBundleModel {

    private final static String FILE = "file:"; //$NON-NLS-1$

    /**
     * Creates a new model of an external bundle included in a PAR file.
     *
     * @param aLocation the location of the bundle.
     */
    ParBundleModelExternal(String aLocation) {
        super(aLocation);
    }

    @Override
    public String getSymbolicName() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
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

    @Override
    public boolean equals(Object aObj) {
        // Two models are equal when their locations end in the same file name, as with "/a/x.jar"
        // and "/b/x.jar". Otherwise the full location strings must match.
        if (!(aObj instanceof AbstractBundleModel)) {
            return false;
        }

        String location = getLocation();
        String otherLocation = getLocation((AbstractBundleModel)aObj);

        if (new File(location).getName().equals(new File(otherLocation).getName())) {
            return true;
        }
        return location.equals(otherLocation);
    }

    @Override
    public int hashCode() {
        // Matches equals: models whose locations end in the same file name share a hash code.
        return new File(getLocation()).getName().hashCode();
    }

    /**
     * A file URI becomes an absolute path with forward slashes. new File(URI) throws for opaque,
     * relative or non-file URIs, and those take the fallback below.
     */
    static String getLocation(ComponentModel aModel) {
        String location = aModel.getLocation();
        try {
            location = new File(new URI(location)).getAbsolutePath();
            if (File.separatorChar != '/') {
                location = location.replace(File.separatorChar, '/');
            }
        } catch (Exception e) {
            // The fallback strips "file:" and then one leading slash, so "file:lib/x.jar" becomes
            // "lib/x.jar".
            if (location.startsWith(FILE)) {
                location = location.substring(FILE.length());
            }
            if (location.charAt(0) == '/') {
                location = location.substring(1);
            }
        }
        return location;
    }
}

package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.spi.AbstractBundleModel;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A model class for a Maven bundle included in a PAR file.
 */
final class ParBundleModelMaven extends AbstractBundleModel {

    private final static String POM_XML = "pom.xml";//$NON-NLS-1$
    private final static String MAVEN = "maven:"; //$NON-NLS-1$
    private final static String FILE = "file:"; //$NON-NLS-1$

    /**
     * Creates a new model of a Maven bundle included in a PAR file.
     *
     * @param aLocation the location of the bundle.
     */
    ParBundleModelMaven(String aLocation) {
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
        if (!(aObj instanceof AbstractBundleModel)) {
            return false;
        }

        // Both locations are normalized through getLocation before they are
        // compared.
        String otherLocation = getLocation((AbstractBundleModel)aObj);
        return getLocation(this).equals(otherLocation);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Only locations ending in pom.xml are rewritten; any other location is returned unchanged.
     */
    static String getLocation(ComponentModel aModel) {
        String location = aModel.getLocation();
        if (!location.endsWith(POM_XML)) {
            return location;
        }

        if (location.startsWith(MAVEN)) {
            location = location.substring(MAVEN.length());
        }
        try {
            // An unparsable URI keeps the string as it is, and the prefix stripping below still
            // applies.
            location = new URI(location).getPath();
        } catch (URISyntaxException e) {
        }

        if (location.startsWith(FILE)) {
            location = location.substring(FILE.length());
        }
        if (location.charAt(0) == '/') {
            location = location.substring(1);
        }

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IPath fullPath = Path.fromOSString(location);
        IFile file = workspace.getRoot().getFileForLocation(fullPath);

        // A path that resolves to a workspace file is replaced by its project's name; otherwise
        // the stripped path is returned.
        if (file != null) {
            location = file.getProject().getName();
        }
        return location;
    }
}

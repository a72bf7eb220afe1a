package com.zalnoren.tools.builder.maven;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.maven.core.internal.MavenBundleImpl;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Provides utility methods for simplifying operations with Maven bundles.
 * 
 */
public final class MavenModelHelper {
    
    private MavenModelHelper() {
        // do nothing
    }
    
    /**
     * Returns the filesystem location for the specified <code>mavenBundle</code>.
     * 
     * @param mavenBundle Maven bundle to determine location for
     * @return filesystem location
     * @throws IllegalArgumentException if the specified bundle has invalid or insufficient information
     *      set, that doesn't allow its location to be determined
     */
    public static File getPomLocation(MavenBundleModel mavenBundle) throws IllegalArgumentException {
        /* check image location in case bundle location is specified as relative */
        ImageDescription description = mavenBundle.getImageDescription();
        // Stays null when the bundle has no image or the image has no location. A relative pom
        // location then cannot be resolved, and the lookup below returns null.
        URI base = null;
        if (description != null && description.getLocation() != null) {
            try {
                base = new URI(description.getLocation());
                // Relative pom locations resolve against the folder holding the image file, not
                // against the image file itself.
                base = ModelHelper.getContainingFolder(base); // make sure relative locations are resolved correctly
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Image description has invalid location (it's not correct URI): " +
                        description.getLocation());
            }
        }
        // Only MavenBundleImpl instances are accepted. Any other MavenBundleModel fails here with
        // a ClassCastException.
        File pomLocation = ((MavenBundleImpl) mavenBundle).getPomLocation().locatePomFolder(base);
        // Null means one of two things. Either the pom location has a scheme other than file, or
        // it is relative and there was no base to resolve it against.
        if (pomLocation == null) {
            throw new IllegalArgumentException("Maven bundle location could not be found.");
        } else if (!pomLocation.exists() || !pomLocation.isDirectory()) {
            throw new IllegalArgumentException("Maven bundle location is not valid (non existing or not a directory): " +
                    pomLocation.getAbsolutePath());
        }
        return pomLocation;
    }
    
    /**
     * Reads Maven project from the file system and returns it as in memory descriptor.
     * This operation varies in execution time depending on Maven project's size.
     * 
     * @param mavenBundle bundle to read project descriptor for
     * @param progressMonitor monitor for tracking operation progress, cancellation of operation
     *      or <code>null</code> if not interested (not recommended)
     * @return read Maven project
     * @throws CoreException if project descriptor could not be read
     * @see MavenProject
     */
    public static MavenProject getMavenProject(MavenBundleModel mavenBundle, IProgressMonitor progressMonitor)
            throws CoreException {
        // Same cast rule as above. The project is read once per bundle and cached, so later calls
        // return that same instance.
        return ((MavenBundleImpl) mavenBundle).readProject(progressMonitor);
    }

}

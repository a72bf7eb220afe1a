package com.zalnoren.tools.builder.maven.core.internal;

import com.zalnoren.tools.builder.ModelHelper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Represents the location of a pom.xml file.
 * 
 */
public final class MavenPomLocation {

    private URI pomLocation;
    
    /**
     * Creates POM by the given location.
     * 
     * @param location Location of the pom file.
     * @throws IllegalArgumentException if the given location do not points to pom file or is in unexpected format.
     */
    public MavenPomLocation(String location) throws IllegalArgumentException {
        // A null or unprefixed location is rejected. The text after the prefix must be a valid
        // URI, e.g. maven:file:/ws/a/pom.xml yields file:/ws/a/pom.xml.
        if (location != null && location.startsWith(MavenProcessor.LOCATION_SCHEME)) {
            try {
                this.pomLocation = new URI(location.substring(MavenProcessor.LOCATION_SCHEME.length()));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid pom location URI: " + location, e);
            }
        } else {
            throw new IllegalArgumentException("Maven bundles must have location set, "
                    + "which starts with " + MavenProcessor.LOCATION_SCHEME + " " + location);
        }
    }

    /**
     * Returns location of pom file.
     * 
     * @return location of pom file.
     */
    public URI getPomLocation() {
        return this.pomLocation;
    }
    
    /**
     * Returns the folder containing the pom.xml file.
     * 
     * @param base base URI used to resolve a relative pom location; may be <code>null</code>
     * @return folder of the pom, or <code>null</code> if it could not be determined
     */
    public File locatePomFolder(URI base) {
        File pomFile;
        // A file URI converts directly and a relative one needs the base. Any other scheme cannot
        // be mapped to a File and yields null.
        if ("file".equals(this.pomLocation.getScheme())) { //NOI18N
            pomFile = new File(this.pomLocation);
        } else if (ModelHelper.isRelativePath(this.pomLocation.toString())) {
            if (base == null) {
                return null;
            }
            URI absolutePomLocation = ModelHelper.getAbsolutePath(this.pomLocation, base);
            pomFile = new File(absolutePomLocation);
        } else {
            return null;
        }
        // The stored location names the pom file itself, so its parent is the project folder.
        return pomFile.getParentFile();
    }
}

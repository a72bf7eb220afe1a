/*
 * Builds a Maven bundle component and reports the outcome as a result map. prepareComponent wraps
 * prepareComponent0 in a one-unit progress task. prepareComponent0 resolves the pom folder through
 * MavenModelHelper, runs the default Maven build and locates the artifact. For a jar, it reads the
 * manifest and pushes the symbolic name and version back into the MavenBundleImpl. Results carry a
 * preparation status, plus the output location on success. generateLocation supplies the "maven:"
 * prefix that MavenPomLocation requires.
 */
package com.zalnoren.tools.builder.maven.core.internal;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.maven.MavenModelHelper;
import com.zalnoren.tools.builder.spi.AbstractComponentProcessor;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ManifestUtils;
import com.zalnoren.tools.maven.MavenUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Component processor for Maven bundles.
 * 
 */
public final class MavenProcessor extends AbstractComponentProcessor {

    /** Prefix for maven bundles */
    public static final String LOCATION_SCHEME = "maven:"; //NOI18N

    @Override
    public Map<String, Object> prepareComponent(Component component, Map<String, Object> parameters,
            IProgressMonitor monitor) {
        // A null monitor is replaced so the beginTask, worked and done calls below need no null
        // checks.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask("Packaging Maven bundle", 1);
        try {
            return prepareComponent0(component);
        } finally {
            // Runs in finally so the task is marked done even when prepareComponent0 throws.
            monitor.worked(1);
            monitor.done();
        }
    }

    @Override
    public ComponentBase loadComponent(ComponentBase data) {
        // The constructor parses the stored location and throws IllegalArgumentException unless it
        // starts with LOCATION_SCHEME.
        return new MavenBundleImpl(data);
    }
    
    public static String generateLocation(String pomLocation) {
        // For example, "/work/app/pom.xml" becomes "maven:/work/app/pom.xml"; MavenPomLocation
        // strips the prefix off again.
        return LOCATION_SCHEME + pomLocation;
    }

    private static Map<String, Object> prepareComponent0(Component component) {
        // The cast assumes the component was built by loadComponent or MavenModelFactory; any
        // other type throws ClassCastException.
        MavenBundleImpl mavenBundle = (MavenBundleImpl) component;
        File pomLocation;
        try {
            pomLocation = MavenModelHelper.getPomLocation(mavenBundle);
        } catch (IllegalArgumentException e) {
            // A bad or missing pom folder becomes a failure map rather than an exception, so
            // callers read the outcome from the status entry.
            return failure(BuilderPlugin.newStatus(IStatus.ERROR, "Maven bundle location is not valid: " + //NOI18N
                    e.getMessage(), e));
        }
        try {
            MavenUtils.launchDefaultBuild(pomLocation, null);
            File resultingBundle = MavenUtils.locateMavenArtifact(pomLocation);
            if (!resultingBundle.exists()) {
                return failure(BuilderPlugin.newStatus(IStatus.ERROR,
                        "Unable to find Maven artifact at expected location: " + //NOI18N
                        resultingBundle.getAbsolutePath(), null));
            }
            // Only jar artifacts are opened for a manifest; other artifacts are returned without
            // updating metadata.
            if (resultingBundle.getName().endsWith(".jar")) { //NOI18N
                // Stores the manifest's symbolic name and version, which getSymbolicName and
                // getVersion then return instead of the pom's artifactId and version.
                updateBundleComponentMetadata(mavenBundle, resultingBundle);
            }
            return success(resultingBundle.toURI().toString());
        } catch (CoreException e) {
            return failure(e.getStatus());
        }
    }
    
    private static void updateBundleComponentMetadata(MavenBundleImpl component, File jar) {
        InputStream input = null;
        JarFile file = null;
        try {
            file = new JarFile(jar);
            input = file.getInputStream(file.getJarEntry("META-INF/MANIFEST.MF")); //NOI18N
            Map<String, String> headers = ManifestUtils.getManifestHeaders(input);
            String symbolicName = ManifestUtils.getBundleSymbolicName(headers);
            String version = ManifestUtils.getBundleVersion(headers);
            component.updateSymbolicNameAndVersion(symbolicName, version);
        } catch (IOException e) {
            // A manifest read failure only logs a warning; the build is still reported as a
            // success.
            BuilderPlugin.warning("Maven processor failed to parse bundle's manifest and determine its symbolic name and version for " + //NOI18N
                    jar.getAbsolutePath(), e);
        } finally {
            // Closing in finally releases the jar even when reading the manifest fails.
            FileUtils.close(input);
            FileUtils.close(file);
        }
    }

    private static Map<String, Object> success(String outputLocation) {
        Map<String, Object> result = new HashMap<String, Object>();
        // On success the output location is the artifact's file URI string, stored next to an OK
        // status.
        result.put("com.zalnoren.tools.builder.outputLocation", outputLocation);
        result.put("com.zalnoren.tools.builder.preparationStatus", Status.OK_STATUS);
        return result;
    }

    private static Map<String, Object> failure(IStatus status) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Failure maps carry only the status, with no output location key.
        result.put("com.zalnoren.tools.builder.preparationStatus", status);
        return result;
    }
}

package com.zalnoren.tools.builder.maven.core.internal;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.maven.MavenBundleComponent;
import com.zalnoren.tools.builder.maven.MavenBundleModel;
import com.zalnoren.tools.builder.maven.MavenModelHelper;
import com.zalnoren.tools.builder.spi.AbstractBundleModel;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.common.SourceLookupUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.project.IMavenProjectFacade;

/**
 * Represents a bundle created by a Maven project.
 * 
 */
public final class MavenBundleImpl extends AbstractBundleModel implements MavenBundleComponent, MavenBundleModel {

    /**
     * Artifact ids of the build plugins whose configuration getBundleType searches for a
     * Fragment-Host entry.
     */
    private static final String MAVEN_BUNDLE_PLUGIN_ID = "maven-bundle-plugin"; // NOI18N
    private static final String MAVEN_JAR_PLUGIN_ID = "maven-jar-plugin"; // NOI18N
    /**
     * Matched as plain text in the string form of the plugin configuration.
     */
    private static final String FRAGMENT_HOST_TAG = "<Fragment-Host>"; // NOI18N
    /**
     * Rebuilt by validate() from getLocation(), so it must be refreshed whenever the location
     * changes.
     */
    private MavenPomLocation pomLocation;
    private MavenProject project;
    private String symbolicName;
    private String version;
    /**
     * Cached result of getBundleType, either "fragment" or "host".
     */
    private String bundleType;

    /**
     * Constructs a new bundle from the specified {@link ComponentBase} instance 
     */
    public MavenBundleImpl(ComponentBase base) {
        super(base);
        // Fails unless the location starts with the maven: prefix.
        validate();
    }

    /**
     * Constructs a new bundle at given location.
     * 
     * @param pomLocation location of the pom file
     */
    public MavenBundleImpl(String pomLocation) {
        // The prefix is added here, so callers pass the pom location without it.
        super(MavenProcessor.generateLocation(pomLocation));
        validate();
    }

    public void validate() {
        this.pomLocation = new MavenPomLocation(this.getLocation());
    }

    /**
     * Returns object representing the location of the bundle.
     * 
     * @return object representing the location of the bundle
     */
    public MavenPomLocation getPomLocation() {
        return this.pomLocation;
    }

    /** {@inheritDoc} */
    @Override
    public String getSymbolicName() {
        // Until a built jar's manifest supplies the name, this falls back to the Maven artifact
        // id. That fallback is not cached. Null is returned when the project cannot be read.
        if (this.symbolicName == null) {
            try {
                return this.readProject(null).getArtifactId();
            } catch (Exception e) {
                // Ignore exception. symbolicName is null, 
                // as a result of this is problem it should be solved by the caller.
            }
        }
        return this.symbolicName;
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion() {
        // Same fallback as getSymbolicName, using the pom version.
        if (this.version == null) {
            try {
                return this.readProject(null).getVersion();
            } catch (Exception e) {
                // Ignore exception. version is null, 
                // as a result of this is problem it should be solved by the caller.
            }
        }
        return this.version;
    }

    /**
     * Determines whether this bundle is a bundle with fragment tag specified in it's
     * bundle plugin configuration
     * 
     * @return fragment or host
     */
    public String getBundleType() { 
        if (this.bundleType != null) {
            return this.bundleType;
        }
        // Any failure while reading the project, including an invalid location, falls through and
        // the bundle is treated as a host.
        try {
            List<Plugin> buildPlugins = this.readProject(null).getBuildPlugins();
            if (buildPlugins != null){
                for (Plugin p : buildPlugins) {
                    if ((MAVEN_BUNDLE_PLUGIN_ID.equals(p.getArtifactId())) ||
                        MAVEN_JAR_PLUGIN_ID.equals(p.getArtifactId())) {
                        Object conf = p.getConfiguration();
                        if (conf != null && conf.toString().indexOf(FRAGMENT_HOST_TAG) >= 0) {
                            this.bundleType = "fragment";
                            return this.bundleType;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        // Cached even when the project could not be read, so a later successful read does not
        // change the answer.
        this.bundleType = "host";
        return this.bundleType;
    }
    
    @Override
    public String toString() {
        if (this.symbolicName != null) {
            return this.symbolicName;
        }
        // Falls back to the raw location string, so toString never throws.
        try {
            return this.readProject(null).getArtifactId();
        } catch (Exception e) {
            return this.getLocation();
        }
    }

    @Override
    public Object getBundleObject() {
        try {
            return this.readProject(null);
        } catch (CoreException e) {
            return null;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void setParent(ComponentBase parent) {
        // After reparenting, an absolute pom location is rewritten relative to the image folder.
        // MavenModelHelper.getPomLocation later resolves it against that same folder.
        super.setParent(parent);
        
        ImageDescription image = getImageDescription();
        if (image == null) {
            return;
        }
        
        String imageLocation = image.getLocation();
        if (imageLocation == null) {
            return;
        }
        
        String bundleLocation = this.pomLocation.getPomLocation().toString();
        if (!ModelHelper.isRelativePath(bundleLocation)) {
            try {
                String scheme = new URI(imageLocation).getScheme();
                // Runtime and workspace images keep the absolute location unchanged.
                if ("runtime".equals(scheme)) {
                    return; // runtime image, do nothing
                } else if ("workspace".equals(scheme)) {
                    return; // workspace image, do nothing
                } else if ("file".equals(scheme)) { /* drop file name */
                    // For an image at file:/ws/images/a.img, this keeps file:/ws/images, the
                    // folder the relative path is computed from.
                    imageLocation = imageLocation.substring(0, imageLocation.lastIndexOf('/'));
                }
                bundleLocation = ModelHelper.getRelativePath(bundleLocation, imageLocation)
                        .toString();
                // The relative path must be re-prefixed and validate() rerun so that pomLocation
                // matches the new location.
                bundleLocation = MavenProcessor.generateLocation(bundleLocation);
                setLocation(bundleLocation);
                validate();
            } catch (URISyntaxException e) {
                // do nothing leave it as it is
            }
        }
    }
    
    @Override
    public ISourceContainer[] getSourceContainers() throws CoreException {
        // Returns null in two cases: the project cannot be read, or no project in the m2e registry
        // matches its group id, artifact id and version.
        Object bundleObject = this.getBundleObject();
        if (bundleObject instanceof org.apache.maven.project.MavenProject) {
            org.apache.maven.project.MavenProject project = ((org.apache.maven.project.MavenProject) bundleObject);
            IMavenProjectFacade facade = MavenPlugin.getMavenProjectRegistry().getMavenProject(
                    project.getGroupId(), project.getArtifactId(), project.getVersion());
            if (facade != null) {
                List<IRuntimeClasspathEntry> result = SourceLookupUtils.getProjectSourceContainers(
                        facade.getProject());
                IRuntimeClasspathEntry[] entries = result.toArray(new IRuntimeClasspathEntry[result.size()]);
                return JavaRuntime.getSourceContainers(entries);
            }
        }
        return null;
    }
    
    /**
     * Called after a build with the manifest's bundle symbolic name and version. From then on
     * these take priority over the pom's artifact id and version.
     */
    void updateSymbolicNameAndVersion(String symbolicName, String version) {
        this.symbolicName = symbolicName;
        this.version = version;
    }

    /**
     * Loads the Maven project of the bundle.
     * This operation varies in time depending on Maven project's size.
     * 
     * @param progressMonitor {@link IProgressMonitor} to track this process; may be <code>null</code>.
     * @throws CoreException if project descriptor could not be read
     * @return <code>{@link MavenProject}</code>
     */
    public MavenProject readProject(IProgressMonitor progressMonitor) throws CoreException {
        // Cached for the lifetime of this object. A location change made through setParent does
        // not clear it.
        if (this.project != null) {
            return this.project;
        }
        try {
            File pomLocation = MavenModelHelper.getPomLocation(this);
            File pomFile = new File(pomLocation, "pom.xml"); //NOI18N
            IMaven maven = MavenPlugin.getMaven();
            this.project = maven.readProject(pomFile, progressMonitor);
            return this.project;
        } catch (IllegalArgumentException e) {
            throw new CoreException(BuilderPlugin.newStatus(IStatus.ERROR, "Maven bundle location is not valid: " + //NOI18N
                    e.getMessage(), e));
        }
    }
}

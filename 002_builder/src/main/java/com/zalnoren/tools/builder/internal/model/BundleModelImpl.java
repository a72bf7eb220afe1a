/*
 * Models a bundle inside an image by its location and lazily reads its symbolic name, version and
 * host-or-fragment type from META-INF/MANIFEST.MF in the bundle archive. Each getter calls
 * checkCache, which parses while both cached values are unset or after the bundle file could not
 * be found. When the model gets a parent, setParent rewrites an absolute bundle location as one
 * relative to the image description's location. Locations other than file: and rel:, missing
 * manifests and read failures yield "(not available)" for name and version.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.spi.AbstractBundleModel;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ManifestUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

/**
 * Bundle model that reads its symbolic name, version and type from the
 * bundle's manifest.
 */
public final class BundleModelImpl extends AbstractBundleModel {
    /** Cached bundle symbolic name */
    private String cachedSymbolicName;

    /** Cached bundle version */
    private String cachedVersion;

    /**
     * Set when ModelHelper.getBundleFile finds no file, so later getters parse again. Nothing in
     * this class clears it, so from then on every getter call reparses.
     */
    private boolean recheckCache;

    /** Bundle type */
    private String type;

    /**
     * Both constructors reject a null location, so parseBundle can call startsWith on it right
     * after construction.
     */
    public BundleModelImpl(ComponentBase element) {
        super(element);
        validate();
    }

    public BundleModelImpl(String location) {
        super(location);
        validate();
    }

    public String getSymbolicName() {
        checkCache();
        return cachedSymbolicName;
    }

    public String getVersion() {
        checkCache();
        return cachedVersion;
    }

    public String getBundleType() {
        checkCache();
        // type is assigned only when a manifest was read, so this is null for bundles whose name
        // and version are "(not available)".
        return type;
    }

    public Object getBundleObject() {
        // The != is a reference comparison. It matches because parseBundle assigns the same string
        // literal, which the JVM interns, so an unreadable bundle yields null.
        return (getSymbolicName() != "(not available)") ? this : null; //$NON-NLS-1$
    }

    @Override
    public void setParent(ComponentBase parent) {
        super.setParent(parent);

        ImageDescription image = getImageDescription();
        if (image == null)
            return;

        String imageLocation = image.getLocation();
        if (imageLocation == null)
            return;

        // convert absolute bundle locations to locations relative to the
        // parent image's location
        String bundleLocation = getLocation();
        if (!ModelHelper.isRelativePath(bundleLocation)) {
            try {
                URI uri = new URI(imageLocation);
                String scheme = uri.getScheme();
                // Images at runtime: or workspace: locations leave the bundle's absolute location
                // unchanged.
                if ("runtime".equals(scheme)) { //$NON-NLS-1$
                    // ignore images stored in execution container
                    return;
                } else if ("workspace".equals(scheme)) { //$NON-NLS-1$
                    // ignore images stored in the workspace
                    return;
                } else {
                    // get directory the image is stored in
                    if ("file".equals(scheme)) { //$NON-NLS-1$
                        // For a file: location the part after the last '/' is dropped, so
                        // "file:/w/images/a.image" becomes "file:/w/images" and the bundle path is
                        // made relative to that folder. Other schemes use the image location
                        // unchanged.
                        imageLocation = imageLocation.substring(0,
                                imageLocation.lastIndexOf('/'));
                    }

                    bundleLocation = ModelHelper.getRelativePath(
                            bundleLocation, imageLocation).toString();
                    setLocation(bundleLocation);
                }
            } catch (URISyntaxException e) {
                // ignore all related errors
            }
        }
    }

    private void checkCache() {
        // Each branch of parseBundle that completes assigns both values, so a parsed or "(not
        // available)" result is kept unless recheckCache is set.
        if (recheckCache || cachedSymbolicName == null && cachedVersion == null)
            parseBundle(getLocation());
    }

    /**
     * Validates the created element
     * 
     * @throws IllegalStateException
     *             if the element doesn't satisfy the constraints
     */
    private void validate() {
        String location = getLocation();
        if (location == null) {
            throw new IllegalStateException(
                    "Bundle models must have defined location"); //$NON-NLS-1$
        }
    }

    private void parseBundle(String bundleLocation) {
        // Only file: and rel: locations name an archive that can be opened. Every other location
        // is reported as "(not available)".
        if (bundleLocation.startsWith("file:") || bundleLocation.startsWith("rel:")) { //$NON-NLS-1$ //$NON-NLS-2$
            ZipFile zipFile = null;

            try {
                File file = ModelHelper.getBundleFile(this);
                if (file == null) {
                    recheckCache = true;
                    // Throwing here reuses the IOException handler below to set both values to
                    // "(not available)", while recheckCache keeps a later retry possible.
                    throw new IOException("Bundle file could not be located."); //$NON-NLS-1$
                }

                // open the zip file to read its Manifest
                zipFile = new ZipFile(file);

                ZipEntry manifestEntry = zipFile
                        .getEntry("META-INF/MANIFEST.MF"); //$NON-NLS-1$

                if (manifestEntry != null) {
                    // This stream needs no separate close, since closing the ZipFile in finally
                    // also closes streams opened from it.
                    InputStream manifestStream = zipFile
                            .getInputStream(manifestEntry);
                    Map<String, String> manifestHeaders = ManifestUtils
                            .getManifestHeaders(manifestStream);
                    try {
                        ManifestElement[] bundleSymbolicName = ManifestElement
                                .parseHeader(
                                        Constants.BUNDLE_SYMBOLICNAME,
                                        manifestHeaders
                                                .get(Constants.BUNDLE_SYMBOLICNAME));
                        // parseHeader returns null for an absent header, which is cached as an
                        // empty name. Otherwise only the first element's value is kept, without
                        // attributes or directives.
                        if (bundleSymbolicName == null)
                            cachedSymbolicName = ""; //$NON-NLS-1$
                        else
                            cachedSymbolicName = bundleSymbolicName[0]
                                    .getValue();
                    } catch (BundleException e) {
                        // A header that fails to parse is kept raw behind a "*" marker, so a raw
                        // value x is cached as "*x".
                        cachedSymbolicName = "*" //$NON-NLS-1$
                                + manifestHeaders
                                        .get(Constants.BUNDLE_SYMBOLICNAME);
                    }

                    try {
                        ManifestElement[] bundleVersion = ManifestElement
                                .parseHeader(Constants.BUNDLE_VERSION,
                                        manifestHeaders
                                                .get(Constants.BUNDLE_VERSION));
                        if (bundleVersion == null)
                            cachedVersion = ""; //$NON-NLS-1$
                        else
                            cachedVersion = bundleVersion[0].getValue();

                    } catch (BundleException e) {
                        cachedVersion = "*" //$NON-NLS-1$
                                + manifestHeaders
                                        .get(Constants.BUNDLE_VERSION);
                    }

                    // get the type of the bundle
                    if (manifestHeaders.get(Constants.FRAGMENT_HOST) == null) {
                        // this is a host bundle
                        type = "host"; //$NON-NLS-1$
                    } else {
                        // this is a fragment bundle
                        type = "fragment"; //$NON-NLS-1$
                    }
                } else {
                    // no manifest in the bundle file
                    cachedSymbolicName = "(not available)"; //$NON-NLS-1$
                    cachedVersion = "(not available)"; //$NON-NLS-1$
                }
            } catch (IOException e) {
                // ignore errors
                cachedSymbolicName = "(not available)"; //$NON-NLS-1$
                cachedVersion = "(not available)"; //$NON-NLS-1$
            } catch (URISyntaxException e) {
                // ignore errors
                cachedSymbolicName = "(not available)"; //$NON-NLS-1$
                cachedVersion = "(not available)"; //$NON-NLS-1$
            } catch (IllegalArgumentException e) {
                // ignore errors
                cachedSymbolicName = "(not available)"; //$NON-NLS-1$
                cachedVersion = "(not available)"; //$NON-NLS-1$
            } finally {
                FileUtils.close(zipFile);
            }
        } else {
            cachedSymbolicName = "(not available)"; //$NON-NLS-1$
            cachedVersion = "(not available)"; //$NON-NLS-1$
        }
    }
}

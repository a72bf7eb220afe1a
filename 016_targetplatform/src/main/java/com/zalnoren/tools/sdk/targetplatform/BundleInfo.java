package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ManifestUtils;

import java.io.File;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.osgi.util.ManifestElement;

/**
 * This is target platform bundle info - the bundle location, start level, activation policy, boot
 * INI.
 */
public final class BundleInfo {

    /** The default activation policy. */
    public static final String DEFAULT_ACTIVATION_POLICY = "false";

    /** The bundle source location. */
    private final File sourceLocation;

    /** Does the bundle come from directory. */
    private final boolean fromDir;

    /** The bundle symbolic name. */
    private String symName;

    /** The bundle version. */
    private String version;

    /** The bundle start level. */
    private int startlevel;

    /** The bundle activation policy. */
    private String activation;

    /** The location of the boot INI file. */
    private String bootIni;

    /** Is bundle excluded from image build. */
    private boolean excluded;


    /**
     * Creates new bundle info. Manifest parsing failures are logged.
     *
     * @param sourceLocaton
     *            - the bundle location
     * @param fromDir
     *            - does the bundle come from directory
     * @throws IllegalArgumentException
     *             declared for callers
     */
    public BundleInfo(final File sourceLocaton, final boolean fromDir) throws IllegalArgumentException {
        // Never fails on a bad bundle. An unreadable archive, a missing manifest entry or a bad
        // header is logged, and symName and version stay null.
        this.sourceLocation = sourceLocaton;
        this.fromDir = fromDir;

        // parse manifest headers
        ZipFile zip = null;
        try {
            zip = new ZipFile(sourceLocation);

            final ZipEntry mf = zip.getEntry("META-INF/MANIFEST.MF");
            final Map<String, String> headers = ManifestUtils.getManifestHeaders(zip.getInputStream(mf));
            this.symName = ManifestUtils.getBundleSymbolicName(headers);

            final String ver = headers.get("Bundle-Version");
            // The version is kept only when the header parses to exactly one element, e.g. "1.2.3"
            // gives "1.2.3"; otherwise version stays null.
            ManifestElement[] elements = ManifestElement.parseHeader("Bundle-Version", ver);

            if (elements != null && elements.length == 1) {
                this.version = elements[0].getValue();
            }
        } catch (final Exception e) {
            Activator.error(new StringBuilder("Failed to parse manifest for ").append(sourceLocaton).toString(),
                            e);
        } finally {
            // Runs on every path, including when opening the archive failed and zip is still null.
            FileUtils.close(zip);
        }
    }

    /**
     * Returns the bundle source location.
     *
     * @return the bundle source location.
     */
    public File getSourceLocation() {
        return sourceLocation;
    }

    /**
     * Returns true if the bundle comes from directory, false if from zip.
     *
     * @return true if the bundle comes from directory, false if from zip
     */
    public boolean isFromDir() {
        return fromDir;
    }

    /**
     * Sets the bundle start level.
     *
     * @param startlevel
     *            - the bundle start level
     */
    public void setStartLevel(final int startlevel) {
        this.startlevel = startlevel;
    }

    /**
     * Returns the bundle start level.
     *
     * @return the bundle start level
     */
    public int getStartLevel() {
        // Zero when never set, from the int default.
        return startlevel;
    }

    /**
     * Sets the bundle activation policy.
     *
     * @param activation
     *            - the bundle activation policy.
     */
    public void setActivation(final String activation) {
        this.activation = activation;
    }

    /**
     * Returns the bundle activation policy.
     *
     * @return the bundle activation policy.
     */
    public String getActivation() {
        // An unset policy reads as "false". toString prints the raw field, so it may show null.
        return activation == null ? DEFAULT_ACTIVATION_POLICY : activation;
    }

    /**
     * Sets the boot INI location.
     *
     * @param bootIni
     *            - the boot INI location.
     */
    public void setBootIni(final String bootIni) {
        this.bootIni = bootIni;
    }

    /**
     * Returns the boot INI location.
     *
     * @return the boot INI location.
     */
    public String getBootIni() {
        return bootIni;
    }

    /**
     * Returns the bundle symbolic name.
     *
     * @return the bundle symbolic name
     */
    public String getSymName() {
        return symName;
    }

    /**
     * Returns the bundle version.
     *
     * @return the bundle version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Whether bundle is excluded from image build.
     *
     * @return <code>true</code> if the bundle is excluded, <code>false</code> otherwise
     */
    public boolean isExcluded() {
        return excluded;
    }

    /**
     * Sets whether bundle is excluded from image build.
     *
     * @param excluded
     *            - <code>true</code> if the bundle is excluded, <code>false</code> otherwise
     */
    public void setExcluded(final boolean excluded) {
        this.excluded = excluded;
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(symName)).append('/').append(startlevel).append('/').append(activation)
                .toString();
    }

    /**
     * Identity rests on the source location alone, so two infos for one file are equal even if
     * their other fields differ. augment and removeBundle rely on this, and sourceLocation must be
     * non-null.
     */
    @Override
    public int hashCode() {
        return sourceLocation.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof BundleInfo)) {
            return false;
        }

        return sourceLocation.equals(((BundleInfo) obj).sourceLocation);
    }
}

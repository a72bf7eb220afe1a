package com.zalnoren.tools.sdk.targetplatform;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Information about a target platform: its names, runtime, extensions and the bundle metadata
 * grouped by location directory.
 */
public final class TPInfo {

    /** The symbolic name. */
    private final String symName;

    /** The build runtime. */
    private final String runtimeDir;

    /** The target platform name. */
    private final String name;

    /** Whether TP should be activated. */
    private final boolean active;

    /** Possible extensions for the TP. */
    private final List<String> extensions;

    /** The available metadata. */
    private final Map<File, List<BundleInfo>> metadata = new HashMap<File, List<BundleInfo>>(2, 1);

    /** The location of the definition file. */
    private File sourceFile;

    /** The memento ID. */
    private String mementoID;

    /** The TP file. */
    private final File targetFile;


    /**
     * Creates new TPInfo.
     *
     * @param symName
     *            - the symbolic name
     * @param runtimeDir
     *            - the build runtime
     * @param name
     *            - target platform name
     * @param active
     *            - whether TP should be activated
     * @param ext
     *            - possible extensions for the TP
     */
    TPInfo(final String symName, final String runtimeDir, final String name, final boolean active, final String ext) {
        // Needs this bundle to have a context, because the target file is placed in its data area.
        // E.g. symName "base" gives "base.target" there, and a null symName gives "null.target".
        this.symName = symName;
        this.runtimeDir = runtimeDir;
        this.active = active;
        this.name = name;

        // Extensions come from splitting on commas without trimming: "a,b" gives [a, b], but "a,
        // b" gives [a, " b"]. A null or empty string gives null, which marks a non-extension
        // platform.
        final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
        targetFile = context.getDataFile(new StringBuilder(String.valueOf(getSymName())).append(".target").toString());

        // calculate the extensions
        extensions = ext != null && ext.length() != 0 ? Arrays.asList(ext.split(",")) : null;
    }

    /**
     * Returns the source file.
     *
     * @return the source file
     */
    File getSourceFile() {
        return sourceFile;
    }

    /**
     * Sets the source file.
     *
     * @param sourceFile
     *            - the source file
     */
    void setSourceFile(final File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Returns the metadata.
     *
     * @return the metadata
     */
    Map<File, List<BundleInfo>> getMetadata() {
        // The map is read-only, but the lists inside it are the live ones.
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Returns the symbolic name of this target platform.
     *
     * @return the symbolic name.
     */
    String getSymName() {
        return symName;
    }

    /**
     * Returns true if this target platform should be activated.
     *
     * @return true if this target platform should be activated, false otherwise.
     */
    boolean isActive() {
        return active;
    }

    /**
     * Returns the memento id.
     *
     * @return the memento id
     */
    String getMementoID() {
        return mementoID;
    }

    /**
     * Sets the memento ID.
     *
     * @param mementoID
     *            - the memento ID
     */
    void setMementoID(final String mementoID) {
        this.mementoID = mementoID;
    }

    /**
     * Returns the build runtime.
     *
     * @return the build runtime
     */
    String getRuntimeDir() {
        return runtimeDir;
    }

    /**
     * Returns the target platform name.
     *
     * @return the target platform name
     */
    String getName() {
        return name;
    }

    /**
     * Provides {@link BundleInfo} for the {@link File} with the source location.
     *
     * @param sourceLocation
     *            - file with the source location
     * @return corresponding BundleInfo or <code>null</code>
     */
    BundleInfo getBundleByLocation(final File sourceLocation) {
        if (sourceLocation == null) {
            return null;
        }

        // Bundles without a parent directory are never stored by addBundle, so they cannot be
        // found here.
        File parentFile = sourceLocation.getParentFile();
        if (parentFile == null) {
            return null;
        }

        final List<BundleInfo> locData = metadata.get(parentFile);
        if (locData == null) {
            return null;
        }

        for (final BundleInfo bundle : locData) {
            if (sourceLocation.equals(bundle.getSourceLocation())) {
                return bundle;
            }
        }

        return null;
    }

    /**
     * Provides {@link BundleInfo} for the bundle symbolic name.
     *
     * @param symName
     *            - the bundle symbolic name
     * @return corresponding BundleInfo or <code>null</code>
     */
    BundleInfo getBundleBySymName(final String symName) {
        if (symName == null) {
            return null;
        }

        // Directories are visited in HashMap order, so when one name appears under several
        // directories, which info is returned is not fixed.
        for (final List<BundleInfo> locData : metadata.values()) {
            for (final BundleInfo bi : locData) {
                if (symName.equals(bi.getSymName())) {
                    return bi;
                }
            }
        }

        return null;
    }

    /**
     * Adds new bundle metadata.
     *
     * @param info
     *            - the bundle info
     */
    void addBundle(final BundleInfo info) {
        if (info == null) {
            return;
        }

        // The source location must be non-null; a location with no parent is silently ignored.
        File parentFile = info.getSourceLocation().getParentFile();
        if (parentFile == null) {
            return;
        }

        List<BundleInfo> locData = metadata.get(parentFile);
        if (locData == null) {
            locData = new ArrayList<BundleInfo>();
            metadata.put(parentFile, locData);
        }

        // No duplicate check is made here, unlike in augment.
        locData.add(info);
    }

    /**
     * Removes bundle metadata.
     *
     * @param info
     *            - the bundle info.
     */
    void removeBundle(final BundleInfo info) {
        if (info == null) {
            return;
        }

        File parentFile = info.getSourceLocation().getParentFile();
        if (parentFile == null) {
            return;
        }

        List<BundleInfo> locData = metadata.get(parentFile);
        if (locData != null) {
            // Removal matches by source location. An emptied list also drops its directory key, so
            // keys exist only for directories that hold bundles.
            locData.remove(info);

            if (locData.isEmpty()) {
                metadata.remove(parentFile);
            }
        }
    }

    /**
     * Returns the file with the TP.
     *
     * @return the file with the TP.
     */
    File getTargetFile() {
        return targetFile;
    }

    /**
     * Compares the newest time of the definition file and every location directory with the target
     * file time, which setLastModified stamps to that same value. E.g. source 1000 and directories
     * 1500 and 1200 give 1500, so the platform is dirty unless the target file time is exactly
     * 1500. A missing target file reads as 0.
     */
    boolean isDirty() {
        long lm = sourceFile == null ? -1 : sourceFile.lastModified();
        for (final File loc : metadata.keySet()) {
            lm = Math.max(lm, loc.lastModified());
        }

        return lm == getTargetFile().lastModified() ? false : true;
    }

    void setLastModified() {
        long lm = sourceFile == null ? -1 : sourceFile.lastModified();

        for (File loc : metadata.keySet()) {
            lm = Math.max(lm, loc.lastModified());
        }

        // lm stays -1 with no source file and no directories, and is 0 when the files are missing.
        // Only a positive time is written.
        if (lm > 0) {
            getTargetFile().setLastModified(lm);
        }
    }

    /**
     * Piggyback input metadata with provided TPInfo info.
     *
     * @param tpi
     *            - the target platform info to provide extension metadata
     */
    public void augment(final TPInfo tpi) {
        // Called only on extension platforms, since extensions must be non-null. The other
        // platform merges in only if its symbolic name is listed as an extension.
        if (!extensions.contains(tpi.getSymName())) {
            return;
        }

        for (Map.Entry<File, List<BundleInfo>> entry : tpi.metadata.entrySet()) {
            final File locdir = entry.getKey();
            final List<BundleInfo> locData = entry.getValue();
            List<BundleInfo> infos = metadata.get(locdir);

            if (infos == null) {
                // A new directory gets its own copy of the list, so later adds do not leak into
                // the other platform. The BundleInfo objects are still shared.
                metadata.put(locdir, new ArrayList<BundleInfo>(locData));
            } else {
                for (BundleInfo bi : locData) {
                    // Duplicates are detected through BundleInfo.equals, which compares source
                    // locations.
                    if (!infos.contains(bi)) {
                        infos.add(bi);
                    }
                }
            }
        }
    }

    /**
     * Retuns platform names of the TPs that need to be piggybacked.
     * 
     * @return platform names of the TPs that need to be piggybacked
     */
    public List<String> getExtensions() {
        return extensions;
    }

    @Override
    public String toString() {
        return new StringBuilder("[TargetPlatform] name=").append(symName).append(';').append(" runtime=")
                .append(getRuntimeDir()).append(';').append(" active=").append(active).append(';').append(" memento=")
                .append(mementoID).toString();
    }
}

package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Workspace job that copies the bundles of the given target platforms into
 * their target directories. Files in a target directory that do not belong to
 * any of the platform's bundles are deleted.<br>
 * Target platforms whose directory contents changed are collected in
 * {@link #dirtyTps}.
 */
final class SynchronizeTargetPlatformsJob extends WorkspaceJob {

    /**
     * Family id of this job.
     */
    public static final String JOB_FAMILY_ID = "LoadTargetDefinitionJob"; //$NON-NLS-1$

    private final List<TPInfo> tpInfos;

    /**
     * Contains all TP definitions which contents has been updated on the file system 
     */
    public final List<TPInfo> dirtyTps = new ArrayList<TPInfo>();

    public SynchronizeTargetPlatformsJob(List<TPInfo> tpInfos) {
        super("Synchronizing target platforms"); //$NON-NLS-1$
        this.tpInfos = tpInfos;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor)
            throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        try {

            // A total of -1 marks the amount of work as unknown.
            monitor.beginTask("Synchronizing target platforms...", -1); //$NON-NLS-1$

            for (TPInfo tpi : this.tpInfos) {
                boolean dirty = false;
                // ensure target dir
                File targetDir = new File(tpi.getTargetDir());
                if (!targetDir.isDirectory())
                    targetDir.mkdirs();

                //list obsolete files to remove
                List<File> toRemove = new ArrayList<File>();
                File[] existing = targetDir.listFiles();
                if (existing == null) {
                    Activator.error("Failed to create target directory " + targetDir, null); //$NON-NLS-1$
                    continue;
                }
                toRemove.addAll(Arrays.asList(existing));

                if (tpi.getBundles() != null) { // check for bundles
                    for (BundleInfo bi : tpi.getBundles()) {
                        File source = bi.getSourceLocation();
                        File target = new File(targetDir, source.getName());

                        if (syncFile(source, target))
                            dirty = true;
                        // The target is built from targetDir and the source name, so it equals the
                        // listed child and is kept, even when its source is missing.
                        toRemove.remove(target);
                    }
                }

                //delete obsolete files
                for (File obsolete : toRemove) {
                    obsolete.delete();
                }

                //removing obsolete files also changes the contents
                dirty = dirty || toRemove.size() > 0;

                if (dirty) {
                    this.dirtyTps.add(tpi);
                }
            }
        } finally {
            // Runs even when a platform fails, so the monitor is always closed.
            monitor.done();
        }
        return Status.OK_STATUS;
    }

    @Override
    public boolean belongsTo(Object family) {
        // Lets callers find, wait for or cancel this job by its family id.
        return JOB_FAMILY_ID.equals(family);
    }

    /**
     * Returns true when the target was written or a write was attempted, false when nothing was
     * touched.
     */
    private static boolean syncFile(File src, File dst) {
        if (!src.exists())
            return false; // src not available for sync

        // A target with the same length and modification time as its source counts as current and
        // is not copied again.
        if (dst.isFile() && dst.length() == src.length() && dst.lastModified() == src.lastModified()) {
            return false; // file up-to-date, skip synching
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            FileUtils.copy(in, out);
        } catch (IOException ioe) {
            Activator.error("Failed to synchronize TP bundle " + src, ioe); //$NON-NLS-1$
            // A failed copy may have left the target partly written, so the bundle still counts as
            // changed.
            return true; // report as changed
        } finally {
            FileUtils.close(in, out);
        }

        // Copying the source time onto the target makes the check above match on the next run.
        if (!dst.setLastModified(src.lastModified())) {
            Activator.error("Failed to synchronize TP bundle " + src, null); //$NON-NLS-1$
        }
        return true; // target was updated
    }

}

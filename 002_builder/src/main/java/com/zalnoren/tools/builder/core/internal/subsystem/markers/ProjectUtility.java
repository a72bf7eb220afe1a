/*
 * Removes this builder's problem markers from a project's OSGI-INF/SUBSYSTEM.MF and
 * OSGI-INF/DEPLOYMENT.MF. Each file is cleaned only if it exists, and progress is reported through
 * one two-unit monitor.
 */
package com.zalnoren.tools.builder.core.internal.subsystem.markers;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public final class ProjectUtility {
  private ProjectUtility() {
  }

  public static void cleanMarkers(final IProject project, IProgressMonitor monitor)
      throws CoreException {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    // The two units stand for the two manifests; when a file is absent, its child monitor is never
    // created.
    SubMonitor progress = SubMonitor.convert(monitor, 2);

    IFile subsysManifest = project.getFile("/OSGI-INF/SUBSYSTEM.MF");
    if (subsysManifest.exists()) {
      cleanMarkers(subsysManifest, progress.newChild(1));
    }
    IFile depManifest = project.getFile("/OSGI-INF/DEPLOYMENT.MF");
    if (depManifest.exists()) {
      cleanMarkers(depManifest, progress.newChild(1));
    }
  }

  private static void cleanMarkers(IFile file, IProgressMonitor monitor) throws CoreException {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    // Converting again gives this child a task name that includes the file name, plus one unit,
    // which worked(1) uses before done().
    monitor = SubMonitor.convert(monitor, NLS.bind("Cleaning {0}", file.getName()), 1);
    try {
      // Marker subtypes are included (true), but only the file itself is searched (DEPTH_ZERO).
      file.deleteMarkers(MarkerFactory.MARKER_ID, true, IResource.DEPTH_ZERO);
      monitor.worked(1);
    } finally {
      monitor.done();
    }
  }
}

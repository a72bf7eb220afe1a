/*
 * Creates problem markers of one fixed marker type on workspace files, setting id, category,
 * message, severity and line number in a single call; ProjectUtility deletes markers of this same
 * type.
 */
package com.zalnoren.tools.builder.core.internal.subsystem.markers;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Marker creation utility.
 */
public final class MarkerFactory {
  public static final String MARKER_ID = "com.zalnoren.tools.builder.core.problem"; //$NON-NLS-1$
  public static final int NO_RESOLUTION = -1;

  public static final String FATAL = "fatal";
  public static final String OTHER = "other";
  public static final String CAT_ID = "catid";

  private MarkerFactory() {
  }

  public static IMarker createMarker(
      IFile file, String message, int lineNumber, int severity, int id, String category) {
    IMarker marker = null;
    try {
      marker = file.createMarker(MARKER_ID);
      marker.setAttribute("id", id); //$NON-NLS-1$
      marker.setAttribute(CAT_ID, category);
      marker.setAttribute(IMarker.MESSAGE, message);
      marker.setAttribute(IMarker.SEVERITY, severity);

      // Line numbers of zero or below are moved to the first line, so a lineNumber of 0 or -5 is
      // stored as 1.
      if (lineNumber <= 0) {
        lineNumber = 1;
      }

      marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
    } catch (CoreException ce) {
      // A CoreException is logged and null is returned, so callers must check the result before
      // using the marker.
      BuilderPlugin.log(ce.getStatus());
      return null;
    }

    return marker;
  }
}

/*
 * Shared constants for PAR-related file extensions, the jar MIME type, and the project-relative
 * location of the provisioning descriptor.
 */
package com.zalnoren.tools.par;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public interface IParConstants {

  final static String PAR_FILE_EXT = "par"; //$NON-NLS-1$

  final static String MIME_JAR = "application/java-archive"; //$NON-NLS-1$

  final static String PAR_TGT_EXT = "tgt"; //$NON-NLS-1$

  final static String PAR_MPRM_EXT = "mprm"; //$NON-NLS-1$


  final static String PAR_FILENAME = "provisioning.xml"; //$NON-NLS-1$

  final static String PAR_PATHNAME = "META-INF/" + PAR_FILENAME; //$NON-NLS-1$

  /**
   * Relative path META-INF/provisioning.xml, used with IProject.getFile.
   */
  final static IPath PAR_PATH = new Path(PAR_PATHNAME);

}

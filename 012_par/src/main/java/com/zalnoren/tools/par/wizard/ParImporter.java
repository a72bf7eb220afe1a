package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.FileUtils;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class for importing a par file into a new or existing project.
 * 
 */
final class ParImporter {
  
  /**
   * No-op constructor.
   */
  private ParImporter() {}
  
  /**
   * Import a *.par file into a new or existing location.
   * 
   * @param aSrcPar
   *          the *.par file that should be imported.
   * @param aDestDir
   *          the directory in which the par file will be imported.
   * @param aMonitor
   *          a progress monitor, or null if progress reporting and cancellation
   *          are not desired.
   * @return a status, if the import has been completed successfully.
   * @throws CoreException
   *          if the operation fails.
   */
  static IStatus importPar(final File aSrcPar, final File aDestDir,
                                  final IProgressMonitor aMonitor)
      throws CoreException {
    // Import is a plain zip extraction into the destination directory. The returned status is
    // always OK; failures surface only as CoreException.
    FileUtils.extractZip(aSrcPar, aDestDir, aMonitor);
    return Status.OK_STATUS;
  }
}

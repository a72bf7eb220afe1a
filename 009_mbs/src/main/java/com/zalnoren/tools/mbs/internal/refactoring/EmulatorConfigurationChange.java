/*
 * Repoints one emulator launch configuration from an old image description location to a new one
 * and, when it can, renames the configuration to match. The constructor takes a working copy at
 * once and settles the new name; getName reports either a rename or a plain update, and isValid
 * fails fatally once the configuration no longer exists. perform writes the new location into the
 * working copy, renames it if a name was chosen, saves it, and returns the inverse change built
 * from the saved configuration with the two paths swapped.
 */
package com.zalnoren.tools.mbs.internal.refactoring;

import com.zalnoren.tools.builder.ModelHelper;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

final class EmulatorConfigurationChange extends Change {
  private final ILaunchConfiguration configuration;
  /**
   * Working copy taken in the constructor; perform edits and saves this copy, so the change is
   * meant to be performed once.
   */
  private final ILaunchConfigurationWorkingCopy newLaunchConfiguration;

  private final IPath newImageLocation;
  private final IPath oldImageLocation;
  /**
   * Null means the configuration keeps its current name and only its image attribute is updated.
   */
  private String newLaunchConfigurationName;

  public EmulatorConfigurationChange(
      ILaunchConfiguration launchConfiguration,
      IPath oldBuildFileName,
      IPath newBuildfileName,
      boolean undo)
      throws CoreException {
    this.configuration = launchConfiguration;
    this.newLaunchConfiguration = launchConfiguration.getWorkingCopy();
    this.newImageLocation = newBuildfileName;
    this.oldImageLocation = oldBuildFileName;
    String launchConfigurationName = configuration.getName();

    // String.replace swaps every occurrence of the old file name, e.g. name "boot.imgd run" with
    // old segment "boot.imgd" and new "main.imgd" becomes "main.imgd run".
    newLaunchConfigurationName = launchConfigurationName.replace(
        oldBuildFileName.lastSegment(),
        newBuildfileName.lastSegment());

    ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
    // No rename when the name does not contain the old file name, or, on a forward change, when
    // another configuration already has the new name; the undo change skips the existence check so
    // it can restore the name the forward change replaced.
    if (launchConfigurationName.equals(newLaunchConfigurationName)
        || (!undo && launchManager.isExistingLaunchConfigurationName(newLaunchConfigurationName))) {
      newLaunchConfigurationName = null;
    }
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.Change#getName()
   */
  public String getName() {
    if (newLaunchConfigurationName != null) {
      return MessageFormat.format(
          RefactoringMessages.EmulatorConfigurationChange_RenameLaunchConfig,
          new String[]{configuration.getName(), newLaunchConfigurationName});
    } else {
      return MessageFormat.format(
          RefactoringMessages.EmulatorConfigurationChange_UpdateLaunchConfig, new String[]{configuration.getName()});
    }
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.Change#initializeValidationData(org.eclipse.core.runtime.IProgressMonitor)
   */
  public void initializeValidationData(IProgressMonitor pm) {
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.Change#isValid(org.eclipse.core.runtime.IProgressMonitor)
   */
  public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    if (configuration.exists()) {
      return new RefactoringStatus();
    } else {
      return RefactoringStatus
          .createFatalErrorStatus(MessageFormat.format(RefactoringMessages.EmulatorConfigurationChange_ConfigNotExists,
              new String[]{configuration.getName()}));
    }
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.Change#perform(org.eclipse.core.runtime.IProgressMonitor)
   */
  public Change perform(IProgressMonitor pm) throws CoreException {
    // The location is stored in the same form that RefactoringUtil compares against when it looks
    // for matching configurations.
    String newBuildFileLocation = ModelHelper.getWorkspaceDescriptionLocation(newImageLocation);
    newLaunchConfiguration.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", newBuildFileLocation); //$NON-NLS-1$
    if (newLaunchConfigurationName != null)
      newLaunchConfiguration.rename(newLaunchConfigurationName);
    // The undo change works on the saved configuration (renamed, the old one is gone), swaps the
    // old and new paths and passes undo=true.
    ILaunchConfiguration saved = newLaunchConfiguration.doSave();
    return new EmulatorConfigurationChange(saved, newImageLocation, oldImageLocation, true);
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.Change#getModifiedElement()
   */
  public Object getModifiedElement() {
    // The original configuration, not the working copy, is reported as the element this change
    // modifies.
    return configuration;
  }
}

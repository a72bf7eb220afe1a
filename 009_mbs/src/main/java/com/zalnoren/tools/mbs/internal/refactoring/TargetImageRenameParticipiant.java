/*
 * Takes part in renaming a single file so that emulator launch configurations using it as their
 * image description follow the new name. initialize stores the file, checkConditions reports no
 * problems, and createChange checks the file is an image description, builds the renamed path in
 * the same folder and asks RefactoringUtil for the configuration changes.
 */
package com.zalnoren.tools.mbs.internal.refactoring;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public final class TargetImageRenameParticipiant extends RenameParticipant {
  private IFile imageFile;

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object)
   */
  protected boolean initialize(Object element) {
    // The cast assumes the renamed element is a file; any other type throws ClassCastException.
    imageFile = (IFile) element;
    return true;
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
   */
  public String getName() {
    return RefactoringMessages.TargetImageRenameParticipiant_Name;
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor,
   *      org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
   */
  public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
      throws OperationCanceledException {
    return new RefactoringStatus();
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createChange(org.eclipse.core.runtime.IProgressMonitor)
   */
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    // Non-image files, or files whose content description cannot be read, add nothing to the
    // refactoring.
    if (!RefactoringUtil.isImageDescription(imageFile))
      return null;

    IPath oldImagePath = imageFile.getFullPath();
    // Only the last segment changes, e.g. renaming /p/img/old.imgd to new.imgd gives
    // /p/img/new.imgd; matching configurations whose names contain old.imgd are renamed too where
    // that name is free.
    IPath newImagePath = oldImagePath.removeLastSegments(1).append(getArguments().getNewName());
    return RefactoringUtil.createChangesForImageDescription(oldImagePath, newImagePath);
  }

}

/*
 * Takes part in moving a single file so that emulator launch configurations using it as their
 * image description are updated. initialize stores the file, checkConditions reports no problems,
 * and createChange first confirms the file's content type is an image description, then computes
 * the file's path under the destination and asks RefactoringUtil for the configuration changes.
 */
package com.zalnoren.tools.mbs.internal.refactoring;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

public final class TargetImageMoveParticipiant extends MoveParticipant {
  private IFile imageFile;

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object)
   */
  protected boolean initialize(Object element) {
    // The cast assumes the moved element is a file; any other type throws ClassCastException.
    imageFile = (IFile) element;
    return true;
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
   */
  public String getName() {
    return RefactoringMessages.TargetImageMoveParticipiant_Name;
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
    // Files that are not image descriptions, or whose content description cannot be read, produce
    // no change.
    if (!RefactoringUtil.isImageDescription(imageFile))
      return null;

    Object destination = getArguments().getDestination();
    if (!(destination instanceof IContainer))
      return null;

    IPath oldImagePath = imageFile.getFullPath();
    // The file keeps its name, so moving /p/a/boot.imgd into /p/b gives /p/b/boot.imgd.
    IPath newImagePath = ((IContainer) destination).getFullPath().append(imageFile.getName());
    // Returns null when no emulator configuration refers to the old location, one change for a
    // single match, or a composite for several.
    return RefactoringUtil.createChangesForImageDescription(oldImagePath, newImagePath);
  }

}

/*
 * Takes part in moving a folder or project so that emulator launch configurations pointing at
 * image descriptions inside it follow the move. initialize stores the moved container,
 * checkConditions reports no problems, and createChange hands the destination's full path to
 * RefactoringUtil.createChangesForContainer in move mode, which builds one configuration change
 * per match.
 */
package com.zalnoren.tools.mbs.internal.refactoring;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

public final class TargetImageContainerMoveParticipiant extends MoveParticipant {
  private IContainer container;

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object)
   */
  protected boolean initialize(Object element) {
    // The cast assumes the refactoring passes a container; any other element type throws
    // ClassCastException.
    container = (IContainer) element;
    return true;
  }

  /*
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
   */
  public String getName() {
    return RefactoringMessages.TargetImageContainerMoveParticipiant_Name;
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
    Object destination = getArguments().getDestination();
    // A destination that is not a container yields null, which means this participant adds no
    // change.
    if (!(destination instanceof IContainer)) {
      return null;
    }

    IPath newImagePath = ((IContainer) getArguments().getDestination()).getFullPath();
    // With rename false the container's parent path is replaced by the destination path, e.g.
    // moving /p/images into /q turns /p/images/a.imgd into /q/images/a.imgd; null is returned when
    // no configuration matches.
    return RefactoringUtil.createChangesForContainer(container, newImagePath.toPortableString(), false);
  }
}

package com.zalnoren.tools.builder.ui;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * A helper class that provide common functionalities for the UI builder parts.
 * 
 */
public final class UIHelper {  
  /**
   * Only static helpers; no instances.
   */
  private UIHelper() {    
  }

  /**
   * Retrieves the default builder if any.
   * 
   * @param context describes a context in which long running operations can be
   *        run; it is also used to provide progress monitor, which is used to
   *        provide builder retrieve status and to allow user to cancel the
   *        operation if possible (if specified by <code>canCancel</code>
   *        argument)
   * @param canCancel indicates whether or not the builder retrieve operation
   *        can be canceled
   * @return the default builder, or <code>null</code> if such builder is not
   *         found
   * @throws CoreException if there are some problems while retrieving the
   *         default builder
   */
  public static ImageBuilder retrieveDefaultBuilder(final IRunnableContext context, final boolean canCancel) throws CoreException {
    try {
      // A one-slot array lets the anonymous runnable hand its result back to this method.
      final ImageBuilder[] builder = new ImageBuilder[1];
      // With fork true the work may run on another thread; the result is read only after run
      // returns.
      context.run(true, canCancel, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          try {          	
            builder[0] = BuilderCore.retrieveDefaultBuilderSync(monitor);
          } catch (CoreException ex) {
            // A cancel status becomes InterruptedException, which the outer catch turns into
            // OperationCanceledException.
            if (ex.getStatus().getSeverity() == IStatus.CANCEL) {
              /* if the operation is canceled or if the progress
               * monitor has been canceled it cannot be determined which is the
               * actual reason so the interruption should be treated as canceling the whole process  
               */
              throw new InterruptedException(ex.getStatus().getMessage());
            }
            
            // The runnable wraps only CoreException, so the outer catch unwraps it back to that
            // type.
            throw new InvocationTargetException(ex);
          }
        }
      });

      // Stays null when no default builder was found.
      return builder[0];
    } catch(InvocationTargetException e) {
      throw (CoreException)e.getTargetException();
    } catch(InterruptedException e) {
      throw new OperationCanceledException(e.getMessage());
    }
  }
  
  /**
   * Creates an image builder for specified <code>location</code>.
   * 
   * @param shell the parent shell for the progress monitor
   * @param location the base location of the requested builder
   * @param canCancel indicates whether or not the builder create operation can
   *        be canceled
   * @return the newly created builder; never <code>null</code>
   * @throws CoreException if the requested builder cannot be created. Valid
   *         reasons include:
   *         <ul>
   *         <li>the <code>location</code> doesn't represent a valid image
   *         folder</li>
   *         <li>there is already existing builder for the image </li>
   *         <li>the create operation fails for some another reason</li>
   *         </ul>
   * @see OperationCanceledException
   */
  public static ImageBuilder createBuilder(final Shell shell, final String location,                                  
                                           final boolean canCancel) throws CoreException, OperationCanceledException {
    // Fails at once with an AssertionFailedException, before any dialog opens, when shell is null.
    Assert.isNotNull(shell);
    final ImageBuilder[] builder = new ImageBuilder[1];
    
    try {
      new ProgressMonitorDialog(shell).run(true, canCancel, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          try {
            /* creates the builder and initializes it with default values */
            builder[0] = BuilderCore.createBuilder(location, monitor);
          } catch (CoreException ex) {
            // Cancellation follows the same path as in retrieveDefaultBuilder.
            if (ex.getStatus().getSeverity() == IStatus.CANCEL) {              
              /* if the operation is canceled or if the progress
               * monitor has been canceled it cannot be determined which is the
               * actual reason so the interruption should be treated as canceling the whole process  
               */
              throw new InterruptedException(ex.getStatus().getMessage());
            }
            
            throw new InvocationTargetException(ex);
          }
        }
      });

      return builder[0];
    } catch(InvocationTargetException e) {
      throw (CoreException)e.getTargetException();
    } catch(InterruptedException e) {
      throw new OperationCanceledException(e.getMessage());
    }
  }
}

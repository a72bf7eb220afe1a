package com.zalnoren.tools.osgimanagement.model;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.Util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job that does a remote operation on a tree node. When the operation does not succeed, the message of
 * {@link #getMessage(IStatus)} is shown with its status.
 * 
 * @param <T> the type of the node
 */
public abstract class AbstractRemoteModelOperation<T> extends Job {

  private final T model;

  public AbstractRemoteModelOperation(String name, T model) {
    super(name);
    this.model = model;
  }

  public T getModel() {
    return model;
  }

  protected abstract IStatus doOperation(IProgressMonitor monitor) throws IAgentException;

  /**
   * @return the status of a failed operation
   */
  protected IStatus handleException(IAgentException e) {
    return Util.newStatus(IStatus.ERROR, e.getMessage(), e);
  }

  /**
   * @return the message shown for a status that is not OK
   */
  protected abstract String getMessage(IStatus operationStatus);

  protected IStatus run(IProgressMonitor monitor) {
    IStatus status;
    try {
      status = doOperation(monitor);
    } catch (IAgentException e) {
      status = handleException(e);
    }
    if (!status.isOK()) {
      Util.showMessageDialog(status, getMessage(status));
    }
    return status;
  }
}

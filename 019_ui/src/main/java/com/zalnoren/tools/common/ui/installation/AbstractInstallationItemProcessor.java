package com.zalnoren.tools.common.ui.installation;

import com.zalnoren.tools.common.ui.internal.CommonUI;
import com.zalnoren.tools.common.ui.internal.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Base of the {@link InstallationItemProcessor}s: holds the processor's properties and prepares items.
 */
public abstract class AbstractInstallationItemProcessor implements InstallationItemProcessor {

  /** The properties of this processor; subclasses put theirs, e.g. <code>testing_supported</code>. */
  protected final Map properties = new HashMap();

  public Map getProperties() {
    return properties;
  }

  /**
   * Prepares the items one after the other with the same properties. It stops at the first item whose preparation fails
   * or is cancelled and returns that status; warnings of the others are gathered in the result.
   * 
   * @param items
   *          the items to prepare
   * @param properties
   *          the preparation properties, e.g. <code>signing_certificates</code>
   * @param monitor
   *          the progress monitor
   * @return OK, the first ERROR or CANCEL status, or a status with the warnings
   */
  public static IStatus prepareItems(InstallationItem[] items, Map properties, IProgressMonitor monitor) {
    SubMonitor sub = SubMonitor.convert(monitor, items.length);
    MultiStatus result = new MultiStatus(CommonUI.PLUGIN_ID, IStatus.OK, Messages.AbstractInstallationItemProcessor_Prepare,
        null);
    for (InstallationItem item : items) {
      if (sub.isCanceled()) {
        return Status.CANCEL_STATUS;
      }
      sub.subTask(item.getName() != null ? item.getName() : ""); //$NON-NLS-1$
      IStatus status = item.prepare(sub.newChild(1), properties);
      if (status == null) {
        continue;
      }
      if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
        return status;
      }
      if (!status.isOK()) {
        result.add(status);
      }
    }
    return result.isOK() ? Status.OK_STATUS : result;
  }
}

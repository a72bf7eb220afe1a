package com.zalnoren.tools.common.ui.installation;

import com.zalnoren.tools.common.ui.internal.CommonUI;
import com.zalnoren.tools.common.ui.internal.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;

/**
 * Installs the selected objects to one target: a user job gets their items from the providers, prepares them with the
 * target's signing properties and hands them to the processor of the target.
 */
public class InstallToAction extends Action {

  /**
   * A selected object with the provider of its item and the MIME type of that item.
   */
  public static final class Mapping {
    private final Object resource;
    private final InstallationItemProvider provider;
    private final String mimeType;

    public Mapping(Object resource, InstallationItemProvider provider, String mimeType) {
      this.resource = resource;
      this.provider = provider;
      this.mimeType = mimeType;
    }

    public Object getResource() {
      return resource;
    }

    public InstallationItemProvider getProvider() {
      return provider;
    }

    public String getMimeType() {
      return mimeType;
    }
  }

  private final InstallationItemProcessor processor;
  private final InstallationTarget target;
  private final List<Mapping> mappings;

  public InstallToAction(InstallationItemProcessor processor, InstallationTarget target, List<Mapping> mappings) {
    super(target.getName(), target.getIcon());
    this.processor = processor;
    this.target = target;
    this.mappings = mappings;
  }

  @Override
  public void run() {
    // The items are built from the workspace, so unsaved editors are saved first; cancelling the prompt installs nothing.
    if (PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().saveAllEditors(true)) {
      return;
    }
    Job job = new Job(NLS.bind(Messages.InstallToAction_Installing, target.getName())) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        return install(monitor);
      }
    };
    job.setUser(true);
    job.schedule();
  }

  /**
   * Records the target in the history, then gets, prepares, processes and disposes the items.
   * 
   * @param monitor
   *          the progress monitor
   * @return the status of the preparation or, if it succeeded, of the processor
   */
  public IStatus install(IProgressMonitor monitor) {
    InstallationHistory.getDefault().promoteHistory(target, processor);
    InstallationHistory.getDefault().saveHistory();
    SubMonitor sub = SubMonitor.convert(monitor, 2);
    List<InstallationItem> items = new ArrayList<InstallationItem>(mappings.size());
    try {
      for (Mapping mapping : mappings) {
        InstallationItem item = mapping.getProvider().getInstallationItem(mapping.getResource());
        if (item == null) {
          return CommonUI.newStatus(IStatus.ERROR, NLS.bind(Messages.InstallToAction_No_Item, mapping.getResource()), null);
        }
        items.add(item);
      }
      InstallationItem[] array = items.toArray(new InstallationItem[items.size()]);
      Map<String, Object> properties = new HashMap<String, Object>();
      if (target.getSigningProperties() != null) {
        properties.putAll(target.getSigningProperties());
      }
      IStatus status = AbstractInstallationItemProcessor.prepareItems(array, properties, sub.newChild(1));
      if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
        return status;
      }
      return processor.processInstallationItems(array, properties, target, sub.newChild(1));
    } finally {
      for (InstallationItem item : items) {
        item.dispose();
      }
    }
  }
}

package com.zalnoren.tools.common.ui.installation;

import com.zalnoren.tools.common.ui.internal.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * The "Install to" menu of the selected objects: one submenu per processor that supports the MIME types of all their
 * items, listing its targets (recently used first). Subclasses change the label, the processors offered and the action.
 */
public class InstallToMenu extends CompoundContributionItem {

  public InstallToMenu() {
    super();
  }

  public InstallToMenu(String id) {
    super(id);
  }

  @Override
  protected IContributionItem[] getContributionItems() {
    List<InstallToAction.Mapping> mappings = getMappings(getSelection());
    if (mappings == null) {
      return new IContributionItem[0];
    }
    MenuManager menu = new MenuManager(getMenuText());
    for (InstallationItemProcessor processor : InstallationRegistry.getInstance().getProcessors()) {
      InstallationTarget[] targets = processor.getInstallationTargets();
      if (targets == null || targets.length == 0 || !isCapable(processor, mappings)) {
        continue;
      }
      MenuManager processorMenu = new MenuManager(processor.getGeneralTargetName(),
          processor.getGeneralTargetImageDescriptor(), null);
      for (InstallationTarget target : InstallationHistory.getDefault().sortTargets(processor, targets)) {
        Action action = createInstallationAction(processor, target, mappings);
        if (action != null) {
          processorMenu.add(action);
        }
      }
      if (!processorMenu.isEmpty()) {
        menu.add(processorMenu);
      }
    }
    return menu.isEmpty() ? new IContributionItem[0] : new IContributionItem[] { menu };
  }

  /**
   * @return the label of the menu
   */
  protected String getMenuText() {
    return Messages.InstallToMenu_Label;
  }

  /**
   * @return <code>true</code> if the processor supports the MIME types of all the items
   */
  protected boolean isCapable(InstallationItemProcessor processor, List<InstallToAction.Mapping> installationMappings) {
    String[] types = processor.getSupportedMimeTypes();
    if (types == null) {
      return false;
    }
    List<String> supported = Arrays.asList(types);
    for (InstallToAction.Mapping mapping : installationMappings) {
      if (!supported.contains(mapping.getMimeType())) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return the action that installs the items to the target
   */
  protected Action createInstallationAction(InstallationItemProcessor processor, InstallationTarget target,
                                            List<InstallToAction.Mapping> mappings) {
    return new InstallToAction(processor, target, mappings);
  }

  /**
   * @return the selection of the active workbench window, or an empty selection
   */
  protected IStructuredSelection getSelection() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    ISelection selection = window != null ? window.getSelectionService().getSelection() : null;
    return selection instanceof IStructuredSelection ? (IStructuredSelection) selection : StructuredSelection.EMPTY;
  }

  /**
   * Maps each selected object (or the resource it adapts to) to the first provider capable of it.
   * 
   * @return the mappings, or <code>null</code> if the selection is empty or holds an object no provider supports
   */
  static List<InstallToAction.Mapping> getMappings(IStructuredSelection selection) {
    if (selection.isEmpty()) {
      return null;
    }
    List<InstallationItemProvider> providers = InstallationRegistry.getInstance().getProviders();
    List<InstallToAction.Mapping> mappings = new ArrayList<InstallToAction.Mapping>();
    for (Object element : selection.toList()) {
      InstallToAction.Mapping mapping = getMapping(providers, element);
      if (mapping == null) {
        IResource resource = Adapters.adapt(element, IResource.class);
        mapping = resource != null ? getMapping(providers, resource) : null;
      }
      if (mapping == null) {
        return null;
      }
      mappings.add(mapping);
    }
    return mappings;
  }

  private static InstallToAction.Mapping getMapping(List<InstallationItemProvider> providers, Object element) {
    for (InstallationItemProvider provider : providers) {
      if (provider.isCapable(element)) {
        // The item is made only to learn its type; the action makes a new one to prepare.
        InstallationItem item = provider.getInstallationItem(element);
        if (item != null) {
          String mimeType = item.getMimeType();
          item.dispose();
          return new InstallToAction.Mapping(element, provider, mimeType);
        }
      }
    }
    return null;
  }
}

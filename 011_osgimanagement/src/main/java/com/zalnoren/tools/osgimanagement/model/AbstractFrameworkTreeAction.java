package com.zalnoren.tools.osgimanagement.model;

import com.zalnoren.tools.osgimanagement.IStateAction;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * An action on the selection of the frameworks tree; it is enabled for a non-empty selection.
 */
public abstract class AbstractFrameworkTreeAction extends SelectionProviderAction implements IStateAction {

  protected AbstractFrameworkTreeAction(ISelectionProvider provider, String text) {
    super(provider, text);
  }

  public void selectionChanged(IStructuredSelection selection) {
    updateState(selection);
  }

  public void updateState(IStructuredSelection selection) {
    setEnabled(!selection.isEmpty());
  }
}

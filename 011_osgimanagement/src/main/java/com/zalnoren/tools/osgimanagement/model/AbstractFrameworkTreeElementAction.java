package com.zalnoren.tools.osgimanagement.model;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An action on the selected tree nodes of one type. It is enabled when every selected node has that type and
 * {@link #isEnabledFor(Model)} accepts it, and runs {@link #execute(Model)} for each of them.
 * 
 * @param <T> the type of the nodes
 */
public abstract class AbstractFrameworkTreeElementAction<T extends Model> extends AbstractFrameworkTreeAction {

  private final boolean multiSelection;
  private final Class<T> type;

  /**
   * @param multiSelection <code>true</code> if the action runs on more than one node at a time
   * @param type the type of the nodes
   */
  protected AbstractFrameworkTreeElementAction(boolean multiSelection, Class<T> type, ISelectionProvider provider,
      String text) {
    super(provider, text);
    this.multiSelection = multiSelection;
    this.type = type;
  }

  protected abstract void execute(T element);

  protected boolean isEnabledFor(T element) {
    return true;
  }

  public void updateState(IStructuredSelection selection) {
    boolean enabled = !selection.isEmpty() && (multiSelection || selection.size() == 1);
    for (Iterator it = selection.iterator(); enabled && it.hasNext();) {
      Object element = it.next();
      enabled = type.isInstance(element) && isEnabledFor(type.cast(element));
    }
    setEnabled(enabled);
  }

  public void run() {
    for (Iterator it = getStructuredSelection().iterator(); it.hasNext();) {
      Object element = it.next();
      if (type.isInstance(element)) {
        execute(type.cast(element));
      }
    }
  }
}

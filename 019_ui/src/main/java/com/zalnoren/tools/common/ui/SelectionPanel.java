package com.zalnoren.tools.common.ui;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel for choosing among items: a tree with check boxes, or, with the style {@link SWT#SINGLE}, a tree with single
 * selection. The items are shown sorted by their labels unless the comparator of the viewer is changed.
 */
public class SelectionPanel extends Composite {

  private final TreeViewer viewer;

  /**
   * @param parent
   *          the parent
   * @param style
   *          {@link SWT#SINGLE} for single selection, else check boxes
   */
  public SelectionPanel(Composite parent, int style) {
    super(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    setLayout(layout);
    int treeStyle = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;
    if ((style & SWT.SINGLE) != 0) {
      viewer = new TreeViewer(this, treeStyle | SWT.SINGLE);
    } else {
      viewer = new CheckboxTreeViewer(this, treeStyle | SWT.MULTI);
    }
    viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    viewer.setContentProvider(new ArrayTreeContentProvider());
    viewer.setComparator(new ViewerComparator());
  }

  /**
   * @return the viewer of the items; a {@link CheckboxTreeViewer} unless the panel has single selection
   */
  public TreeViewer getViewer() {
    return viewer;
  }

  /**
   * @param items
   *          the items to show
   */
  public void setItems(Object[] items) {
    viewer.setInput(items);
  }

  /**
   * @return the checked items, or the selected one with single selection
   */
  public Object[] getSelected() {
    if (viewer instanceof CheckboxTreeViewer) {
      return ((CheckboxTreeViewer) viewer).getCheckedElements();
    }
    return ((IStructuredSelection) viewer.getSelection()).toArray();
  }

  /**
   * Checks or unchecks all the items (with single selection: selects none when unchecking).
   */
  public void selectAll(boolean select) {
    if (viewer instanceof CheckboxTreeViewer) {
      Object[] items = select && viewer.getInput() != null ? (Object[]) viewer.getInput() : new Object[0];
      ((CheckboxTreeViewer) viewer).setCheckedElements(items);
    } else if (!select) {
      viewer.getTree().deselectAll();
    }
  }

  /**
   * Adds a listener of the check boxes (none with single selection).
   */
  public void addCheckStateListener(ICheckStateListener listener) {
    if (viewer instanceof CheckboxTreeViewer) {
      ((CheckboxTreeViewer) viewer).addCheckStateListener(listener);
    }
  }
}

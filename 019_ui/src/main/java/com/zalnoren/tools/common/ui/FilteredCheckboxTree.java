package com.zalnoren.tools.common.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * A {@link FilteredTree} with check boxes whose viewer keeps the check state of the elements that the filter hides.
 */
public class FilteredCheckboxTree extends FilteredTree {

  /**
   * Told before each refresh of the viewer whether a filter text is active.
   */
  public interface PreRefreshNotifier {
    void preRefresh(FilterableCheckboxTreeViewer viewer, boolean filtered);
  }

  /**
   * A check box tree viewer that remembers the checked and grayed elements, shown or not.
   */
  public class FilterableCheckboxTreeViewer extends CheckboxTreeViewer {

    private final Set<Object> checked = new LinkedHashSet<Object>();
    private final Set<Object> grayed = new LinkedHashSet<Object>();
    private final List<PreRefreshNotifier> notifiers = new ArrayList<PreRefreshNotifier>();

    public FilterableCheckboxTreeViewer(Composite parent, int style) {
      super(parent, style);
    }

    public void addPreRefreshNotifier(PreRefreshNotifier notifier) {
      notifiers.add(notifier);
    }

    /**
     * @return the checked children of the element, the hidden ones included
     */
    public Object[] getCheckedChildren(Object element) {
      List<Object> result = new ArrayList<Object>();
      Object[] children = ((ITreeContentProvider) getContentProvider()).getChildren(element);
      if (children != null) {
        for (Object child : children) {
          if (checked.contains(child)) {
            result.add(child);
          }
        }
      }
      return result.toArray();
    }

    @Override
    public Object[] getCheckedElements() {
      return checked.toArray();
    }

    @Override
    public boolean getChecked(Object element) {
      return checked.contains(element);
    }

    @Override
    public boolean getGrayed(Object element) {
      return grayed.contains(element);
    }

    @Override
    public boolean setChecked(Object element, boolean state) {
      update(checked, element, state);
      return super.setChecked(element, state);
    }

    @Override
    public boolean setGrayed(Object element, boolean state) {
      update(grayed, element, state);
      return super.setGrayed(element, state);
    }

    @Override
    public boolean setGrayChecked(Object element, boolean state) {
      update(checked, element, state);
      update(grayed, element, state);
      return super.setGrayChecked(element, state);
    }

    @Override
    public void setCheckedElements(Object[] elements) {
      checked.clear();
      for (Object element : elements) {
        checked.add(element);
      }
      super.setCheckedElements(elements);
    }

    /**
     * Checks the element and its children that pass the filters.
     */
    @Override
    public boolean setSubtreeChecked(Object element, boolean state) {
      checkSubtree(element, state);
      return super.setSubtreeChecked(element, state);
    }

    private void checkSubtree(Object element, boolean state) {
      update(checked, element, state);
      for (Object child : getFilteredChildren(element)) {
        checkSubtree(child, state);
      }
    }

    @Override
    public void refresh(Object element) {
      notifyRefresh();
      super.refresh(element);
    }

    @Override
    public void refresh(Object element, boolean updateLabels) {
      notifyRefresh();
      super.refresh(element, updateLabels);
    }

    @Override
    protected void fireCheckStateChanged(CheckStateChangedEvent event) {
      update(checked, event.getElement(), event.getChecked());
      super.fireCheckStateChanged(event);
    }

    /** Items made or updated after a refresh or an expansion show the remembered state. */
    @Override
    protected void doUpdateItem(Item item, Object element) {
      super.doUpdateItem(item, element);
      if (item instanceof TreeItem && !item.isDisposed()) {
        ((TreeItem) item).setChecked(checked.contains(element));
        ((TreeItem) item).setGrayed(grayed.contains(element));
      }
    }

    private void notifyRefresh() {
      String text = getFilterString();
      boolean filtered = text != null && text.length() > 0 && !text.equals(getInitialText());
      for (PreRefreshNotifier notifier : notifiers.toArray(new PreRefreshNotifier[notifiers.size()])) {
        notifier.preRefresh(this, filtered);
      }
    }

    private void update(Set<Object> set, Object element, boolean state) {
      if (state) {
        set.add(element);
      } else {
        set.remove(element);
      }
    }
  }

  /**
   * @param parent
   *          the parent
   * @param treeStyle
   *          the style of the tree; {@link SWT#CHECK} is added
   * @param filter
   *          the filter of the elements
   */
  public FilteredCheckboxTree(Composite parent, int treeStyle, PatternFilter filter) {
    super(parent, treeStyle, filter, true, true);
  }

  @Override
  protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
    return new FilterableCheckboxTreeViewer(parent, style | SWT.CHECK);
  }

  /**
   * @return the distance from the top of this control to the top of the tree, to align controls beside the tree
   */
  public int getTreeLocationOffset() {
    GridLayout layout = (GridLayout) getLayout();
    int offset = layout.marginHeight + layout.marginTop;
    if (filterComposite != null) {
      offset += filterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + layout.verticalSpacing;
    }
    return offset;
  }

  /**
   * Clears the filter text, showing every element again.
   */
  public void resetFilter() {
    clearText();
  }
}

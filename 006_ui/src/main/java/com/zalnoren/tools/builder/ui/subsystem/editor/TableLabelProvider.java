package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.CommonLabelProvider;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the manifest header tables and of their selection dialogs. The first column shows the
 * header element with its icon through the shared label provider; the other columns are empty
 * unless a subclass fills them.
 */
class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

  private final CommonLabelProvider provider;

  TableLabelProvider() {
    provider = Activator.getDefault().getLabelProvider();
    provider.connect(this);
  }

  public String getText(Object element) {
    return getColumnText(element, 0);
  }

  public Image getImage(Object element) {
    return getColumnImage(element, 0);
  }

  public String getColumnText(Object element, int columnIndex) {
    return columnIndex == 0 ? provider.getColumnText(element, 0) : ""; //$NON-NLS-1$
  }

  public Image getColumnImage(Object element, int columnIndex) {
    return columnIndex == 0 ? provider.getColumnImage(element, 0) : null;
  }

  public void dispose() {
    provider.disconnect(this);
    super.dispose();
  }
}

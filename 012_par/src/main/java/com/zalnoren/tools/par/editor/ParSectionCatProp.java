/*
 * Table section of the catalog-properties page. It shows each catalog property as a name/value row
 * and lets the user add, edit and remove properties. Rows come from getElements, and the handlers
 * treat a row's index in the tree as its index into getCatalogProperties(). The add and edit paths
 * both go through openDialog, which writes to the model, refreshes the view, marks the editor
 * dirty and selects the result. getTextToFilter supplies cell text both for filtering and for the
 * label providers, and the label provider grays everything after the first space in a name.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.dialog.NameValueDialog;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.NameValueConstants;
import com.zalnoren.tools.par.model.NameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.editor.FormPage;

final class ParSectionCatProp extends ParTableSection {

  /** Enabled state of the section buttons */
  private static final boolean[] BUTTONS= { true, true, true, false, false};

  /**
   * Constructs an instance of this class
   * 
   * @param aPage
   *            the current PAR page
   * @param aParent
   *            the parent to be used for this section
   */
  ParSectionCatProp(FormPage aPage, Composite aParent) {
    // BUTTONS passes five enable flags to ParTableSection, and only the first three are true.
    super(aPage, aParent, NLSMessages.ParEditor_SectionCatProp_Text, NLSMessages.ParEditor_SectionCatProp_Descr, BUTTONS);
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParTableSection#getTextToFilter(java.lang.Object, int)
   */
  protected String getTextToFilter(Object aElement, int aColumn) {
    // An element that is not a pair, or a column other than 0 or 1, yields an empty string.
    if(!(aElement instanceof NameValuePair)) {
      return "";
    }
    NameValuePair pair= (NameValuePair)aElement;
    switch(aColumn) {
    case 0:
      return pair.getName();
    case 1:
      return pair.getValue();
    }
    return "";
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParTableSection#initTable()
   */
  protected void initTable() {
    // ParLabelProvider serves as a plain label provider through getText and as a cell label
    // provider through its update method.
    treeViewer.setLabelProvider(new ParLabelProvider());
    // Init columns
    initColumns(new String[] {
                    NLSMessages.ParEditor_SectionCatProp_Col0,
                    NLSMessages.ParEditor_SectionCatProp_Col1});
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParTableSection#handleAdd()
   */
  protected void handleAdd() {
    // Passing -1 tells openDialog to start with empty fields and to append the result instead of
    // replacing an existing row.
    openDialog(-1);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.tools.par.editor.ParTableSection#handleEdit()
   */
  protected void handleEdit() {
    TreeItem[] selection= tree.getSelection();
    if(selection != null && selection.length > 0) {
      // Only the first selected row is edited, even when several rows are selected.
      int index= tree.indexOf(selection[0]);
      openDialog(index);
    }
  }

  /**
   * Open dialog to add/edit new catalog property
   * 
   * @param aIndex
   *            index of the catalog property. if -1 - add new, otherwise edit
   */
  private void openDialog(int aIndex) {
    IParModel parModel= getParModel();

    String name= null;
    String value= null;
    // For an edit, the dialog is pre-filled with the row's current name and value. For an add,
    // both stay null.
    if(aIndex != -1) {
      NameValuePair oldPair= parModel.getCatalogProperties()[aIndex];
      name= oldPair.getName();
      value= oldPair.getValue();
    }

    // Along with the initial values, the dialog receives the current properties and the known
    // catalog property names from NameValueConstants.
    NameValueDialog dlg= new NameValueDialog(tree.getShell(), parModel.getCatalogProperties(), NameValueConstants.getCatalogProperties(), name, value);
    int res= dlg.open();
    // If the dialog is cancelled, neither the model nor the view changes.
    if(res == Window.OK) {
      name= dlg.getName();
      value= dlg.getValue();
      // A new pair object is built even for an edit, and this same object is later used as the
      // target of the selection.
      NameValuePair pair= new NameValuePair(name, value);
      if(aIndex == -1) {
        // add new
        parModel.addCatalogProperty(pair, -1);
      } else {
        // edit existing
        parModel.editCatalogProperty(pair, aIndex);
      }
      // refresh runs before setSelection so the viewer already contains the new pair when it is
      // selected. The true argument asks the viewer to reveal it.
      refresh();
      markDirty();
      treeViewer.setSelection(new StructuredSelection(pair), true);
      updateButtons();
    }
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParTableSection#handleRemove()
   */
  protected void handleRemove() {
    IParModel parModel= getParModel();
    TreeItem[] selection= tree.getSelection();
    int[] selected= new int[selection.length];
    for(int i= 0; i < selection.length; i++) {
      selected[i]= tree.indexOf(selection[i]);
    }
    // Rows are removed from the highest index down so that earlier removals do not shift rows
    // still waiting to be removed. With rows 1 and 3 selected, removing 3 first leaves row 1 in
    // place, whereas removing 1 first would move the old row 3 to index 2.
    Arrays.sort(selected);
    for(int i= selected.length - 1; i >= 0; i--) {
      parModel.removeCatalogProperty(selected[i]);
    }
    refresh();
    markDirty();
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParTableSection#getElements(com.zalnoren.tools.par.model.IParModel)
   */
  Object[] getElements(IParModel aParModel) {
    // The order of this array is the row order that handleEdit, openDialog and handleRemove use
    // when they map tree indices back to the model.
    return aParModel.getCatalogProperties();
  }

  /**
   * Base provider that gives the column-0 text and no image. Its update does nothing and is
   * overridden by ParLabelProvider.
   */
  private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider{
    public Image getImage(Object aElement) {
      return null;
    }

    public String getText(Object aElement) {
      return getTextToFilter(aElement, 0);
    }

    public void update(ViewerCell aCell) {
    }
  }

  private class ParLabelProvider extends ToolTipLabelProvider {

    public Image getColumnImage(Object aElement, int aColumnIndex) {
      return null;
    }

    public String getColumnText(Object aElement, int aColumnIndex) {
      return getTextToFilter(aElement, aColumnIndex);
    }

    public void update(ViewerCell aCell) {
      Object element= aCell.getElement();
      int columnIndex= aCell.getColumnIndex();
      String text= getColumnText(element, columnIndex);
      if(columnIndex == 0) {
        // A name is split only at a space that comes after at least one character. For "alpha
        // beta", pos is 5, so the first 5 characters keep the default colors (a new TextStyle has
        // null foreground and background) and the 4 characters from index 6 turn dark gray. A
        // leading space, or no space at all, leaves the text unstyled.
        int pos= text.indexOf(' ');
        if(pos > 0) {
          String name=text.substring(0,pos);
          List styles= new ArrayList();
          TextStyle style= new TextStyle();
          styles.add(new StyleRange(0, name.length(), style.foreground, style.background));
          // Display.getCurrent() returns a display only on the UI thread, which is the thread
          // viewers call update on.
          styles.add(new StyleRange(name.length()+1, text.length() - name.length() - 1, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));
          aCell.setStyleRanges((StyleRange[]) styles.toArray(new StyleRange[styles.size()]));
        }
      }
      aCell.setText(text);
      // getColumnImage always returns null here, so cells carry no image.
      aCell.setImage(getColumnImage(element, columnIndex));
    }
  }
}

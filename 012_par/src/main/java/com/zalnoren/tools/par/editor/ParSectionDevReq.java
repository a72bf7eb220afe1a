/*
 * Edits the device requirements of a PAR as name/value rows in a two-column tree. Adding and
 * editing both go through openDialog, where index -1 means a new entry, and removal deletes by row
 * index. Each change is written to the PAR model and followed by refresh and markDirty so the tree
 * and the editor state follow the model.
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

/**
 * Represents the PAR editor part for editing device requirements of the application.
 */
final class ParSectionDevReq extends ParTableSection {
    private static final boolean[] BUTTONS = { true, true, true, false, false };

    ParSectionDevReq(final FormPage aPage, final Composite aParent) {
        super(aPage, aParent, NLSMessages.ParEditor_SectionDevReq_Text, NLSMessages.ParEditor_SectionDevReq_Descr, BUTTONS);
    }

    /**
     * Column 0 shows the name, column 1 the value; other columns and elements that are not
     * NameValuePair give an empty string.
     */
    protected String getTextToFilter(final Object aElement, final int aIndex) {
        if (!(aElement instanceof NameValuePair)) {
            return "";
        }
        final NameValuePair pair = (NameValuePair) aElement;
        switch (aIndex) {
            case 0 : return pair.getName();
            case 1 : return pair.getValue();
            default : return "";
        }
    }

    protected void initTable() {    	
        treeViewer.setLabelProvider(new ParTreeLabelProvider());
        this.initColumns(new String[]{ NLSMessages.ParEditor_SectionDevReq_Col0, NLSMessages.ParEditor_SectionDevReq_Col1 });
    }

    protected void handleAdd() {
        openDialog(-1);
    }

    /**
     * Needs at least one selected row; only the first one is edited, using its tree index as the
     * index into the requirements array.
     */
    protected void handleEdit() {
        TreeItem[] selection = tree.getSelection();
        int index = tree.indexOf(selection[0]);
        openDialog(index);
    }
    
    /**
     * Index -1 opens an empty dialog for a new requirement; any other index prefills the dialog
     * from that requirement and replaces it on OK.
     */
    private void openDialog(final int aIndex) {
        IParModel parModel = getParModel();

        String name = null;
        String value = null;
        
        if (aIndex != -1) {
            final NameValuePair oldPair = parModel.getDeviceRequirements()[aIndex];
            name = oldPair.getName();
            value = oldPair.getValue();
        }
        // The dialog gets the current requirements and the known requirement constants together
        // with the starting name and value.
        final NameValueDialog dlg = new NameValueDialog(tree.getShell(), parModel.getDeviceRequirements(), NameValueConstants.getDeviceRequirementsConstants(), name, value);
        final int res = dlg.open();
        if (res == Window.OK) {
            name = dlg.getName();
            value = dlg.getValue();
            NameValuePair pair = new NameValuePair(name, value);
            if (aIndex == -1) {
                parModel.addDeviceRequirement(pair, -1);
            } else {
                parModel.editDeviceRequirement(pair, aIndex);
            }
            refresh();
            this.markDirty();
            // A new pair object is selected after the refresh so the viewer already has its row.
            treeViewer.setSelection(new StructuredSelection(pair), true);
            updateButtons();
        }
    }
    

    /**
     * Removes every selected requirement by its tree row index.
     */
    protected void handleRemove() {
        IParModel parModel = getParModel();
        TreeItem[] selection = tree.getSelection();
        int[] selected = new int[selection.length];
        for (int i = 0; i < selection.length; i++) {
            selected[i] = tree.indexOf(selection[i]);
        }
        // Sorted and removed from the highest index down so each removal leaves the lower indices
        // valid; for rows {1,3}, removing 1 first would shift row 3 to 2 and delete the wrong
        // entry.
        Arrays.sort(selected);
        
        for (int i = selected.length - 1; i >= 0; i--) {
            parModel.removeDeviceRequirement(selected[i]);
        }
        this.refresh();
        this.markDirty();
    }

    Object[] getElements(final IParModel aParModel) {
        return aParModel.getDeviceRequirements();
    }

    private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {
        public Image getImage(final Object aElement) {
            return null;
        }
        public String getText(final Object aElement) {
            return ParSectionDevReq.this.getTextToFilter(aElement, 0);
        }
        
        public void update(ViewerCell aCell) {
        }
    }
    
    private class ParTreeLabelProvider extends ToolTipLabelProvider {
        public Image getColumnImage(final Object aElement, final int aColumnIndex) {
            return null;
        }
        public String getColumnText(final Object aElement, final int aColumnIndex) {
            return ParSectionDevReq.this.getTextToFilter(aElement, aColumnIndex);
        }
        
        /**
         * For a name with a space in column 0 the text after the first space is drawn in dark
         * gray; a leading space (pos 0) gets no styling.
         */
        public void update(final ViewerCell aCell) {
            Object element = aCell.getElement();
            int columnIndex = aCell.getColumnIndex();
            String text = getColumnText(element, columnIndex);

            if (columnIndex == 0) {
                int pos = text.indexOf(' ');
                if (pos > 0) {
                    String name = text.substring(0, pos);
                    
                    List styles = new ArrayList();
                    TextStyle style = new TextStyle();
                    styles.add(new StyleRange(0, name.length(),
                                              style.foreground, style.background));
                    styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1,
                                              Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));
                    
                    aCell.setStyleRanges((StyleRange[]) styles.toArray(new StyleRange[styles.size()]));
                }
            }
            
            aCell.setText(text);
            aCell.setImage(getColumnImage(element, columnIndex));
        }
    }
}

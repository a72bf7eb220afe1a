/*
 * Builds a dialog panel that lets the user pick the content id of a workspace PAR project and
 * returns it as a ParRefModel. createContents lays out a label, a text field and a filtered,
 * sorted tree. It fills the tree with the content ids read from each PAR project's file, skipping
 * empty ids and ids already referenced among the components of the model given to initialize.
 * Selecting a tree item copies its id into the text field through updateRef, and getSelected turns
 * that field's text into the result. initialize must run before createContents, since
 * createContents reads the model's components.
 */
package com.zalnoren.tools.par.dialog;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;
import com.zalnoren.tools.common.ui.ArrayTreeContentProvider;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;
import com.zalnoren.tools.par.editor.ParRefModel;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * This is an implementation of the {@link ComponentSelectionPanel} interface
 * for selecting a PAR reference.
 */
final class ParRefPanel implements ComponentSelectionPanel {

    /**
     * One shared status object that getStatus returns on every call, so the panel reports the same
     * OK status whatever is selected.
     */
    private static final IStatus STATUS = Activator.newStatus(IStatus.OK,
            NLSMessages.AddDialog_ParRefMsg, null);

    /**
     * Set by initialize and dereferenced in createContents, so initialize has to be called first.
     */
    private ImageDescriptionModel model;

    private Text txtRef;
    private TreeViewer treeViewer;

    @Override
    public void initialize(ImageDescriptionModel aModel,
            IRunnableContext aContext, IStatusHandler aHandler) {
        model = aModel;
    }

    @Override
    public Control createContents(Composite aParent, boolean aIsMultiSelection) {
        Composite composite = new Composite(aParent,
                aIsMultiSelection ? SWT.NONE : SWT.SINGLE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label lblSelectPar = new Label(composite, SWT.NONE);
        lblSelectPar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false));
        lblSelectPar.setText(NLSMessages.AddDialog_ParRefLabel);

        txtRef = new Text(composite, 8390660);
        txtRef.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Composite c = new Composite(composite,
                aIsMultiSelection ? SWT.NONE : SWT.SINGLE);
        c.setLayout(new GridLayout());
        // The inner composite spans both grid columns, so the tree sits below the label and text
        // field and takes the remaining space.
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        // create viewer
        PatternFilter patternFilter = new PatternFilter() {
            // Tests the element's toString rather than the text the label provider renders, and
            // matches only when the viewer uses a CellLabelProvider on a Tree control, which holds
            // for the ParTreeLabelProvider set below.
            @Override
            protected boolean isLeafMatch(Viewer viewer, Object element) {
                // The cast succeeds here because ParTreeLabelProvider implements ILabelProvider
                // through ToolTipLabelProvider.
                ILabelProvider labelProvider = (ILabelProvider) ((StructuredViewer)viewer).getLabelProvider();
                if (!(labelProvider instanceof CellLabelProvider)) {
                    return false;
                }
                Control c = viewer.getControl();
                if (!(c instanceof Tree)) {
                    return false;
                }

                String text = getColumnText(element, 0);
                if (text == null) {
                    return false;
                }
                return wordMatches(text);
            }
        };
        // Lets typed text match inside an id rather than only where a word of the id begins.
        patternFilter.setIncludeLeadingWildcard(true);

        FilteredTree parTree = new FilteredTree(c, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL, patternFilter, true);
        treeViewer = parTree.getViewer();
        Tree tree = treeViewer.getTree();
        tree.setLinesVisible(true);

        // Plain String.compareTo on toString makes the order case-sensitive: "Zeta" sorts before
        // "alpha" because uppercase code points come first.
        treeViewer.setSorter(new ViewerSorter() {
            @Override
            public int compare(Viewer aViewer, Object aE1, Object aE2) {
                return aE1.toString().compareTo(aE2.toString());
            }
        });
        treeViewer.setLabelProvider(new ParTreeLabelProvider());
        treeViewer.setContentProvider(new ArrayTreeContentProvider());

        // Each selection change rewrites the text field, which also clears it when the selection
        // becomes empty.
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent aEvent) {
                updateRef();
            }
        });

        // get model
        List<Component> components = model.getComponents();
        // Projects without a PAR file are skipped. A CoreException from one project is logged and
        // the loop continues with the next project.
        IProject[] projects = Activator.getParProjects();
        ArrayList<String> list = new ArrayList<String>(projects.length);
        for (int i = 0; i < projects.length; i++) {
            try {
                IFile parFile = projects[i].getFile(IParConstants.PAR_PATH);
                if (parFile.exists()) {
                    IParModel parModel = new ParModel(parFile);
                    String id = parModel.getContentId();
                    // Ids already present as a ParRefModel location are left out, so a PAR that is
                    // already referenced is not offered again.
                    if (!"".equals(id) && !isDuplicate(components, id)) { //$NON-NLS-1$
                        list.add(id);
                    }
                }
            } catch (CoreException cex) {
                Activator.error(cex.getMessage(), cex);
            }
        }
        // The tree's elements are these id strings, which updateRef later reads back as item data.
        treeViewer.setInput(list.toArray(new String[list.size()]));
        return composite;
    }

    @Override
    public String getComponentType() {
        return NLSMessages.AddDialog_ParRef;
    }

    @Override
    public ComponentModel[] getSelected() {
        // The field may hold text the user typed rather than picked, and it is used as the
        // reference as is. An empty field yields an empty array, not null.
        String id = txtRef.getText();
        if (id.length() == 0) {
            return new ComponentModel[0];
        }
        return new ComponentModel[] {new ParRefModel(id)};
    }

    @Override
    public IStatus getStatus() {
        return STATUS;
    }

    /*
     * Shows the identifier of the selected PAR in the reference field.
     */
    private void updateRef() {
        // Guards against a selection event arriving before createContents has created the text
        // field.
        if (txtRef == null) {
            return;
        }

        Tree tree = treeViewer.getTree();
        TreeItem[] selection = tree.getSelection();
        if (selection != null && selection.length > 0) {
            TreeItem item = selection[0];
            // Item data is the element passed to setInput, a String id, hence the cast.
            String id = (String) item.getData();
            txtRef.setText(id);
        } else {
            txtRef.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * The column index is ignored. A null element maps to "", so callers never receive null.
     */
    private static String getColumnText(Object aElement, int aColumnIndex) {
        return aElement == null ? "" : aElement.toString(); //$NON-NLS-1$
    }

    /*
     * Check if the specified identifier is a duplicate of an
     * already added component.
     */
    private static boolean isDuplicate(List<Component> aComponents, String aId) {
        // A null id is never a duplicate. Only ParRefModel components are compared, and every
        // other component type is skipped.
        if (aId == null) {
            return false;
        }

        for (Component comp : aComponents) {
            if (comp instanceof ParRefModel) {
                ParRefModel refModel = (ParRefModel)comp;
                if (ParRefModel.getLocation(refModel).equals(aId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Supplies ILabelProvider text so the pattern filter's cast and checks succeed. Its update
     * does nothing, and the subclass does the painting.
     */
    private class ToolTipLabelProvider extends CellLabelProvider implements
            ILabelProvider {

        @Override
        public Image getImage(Object aElement) {
            return null;
        }

        @Override
        public String getText(Object aElement) {
            return getColumnText(aElement, 0);
        }

        @Override
        public void update(ViewerCell aCell) {}
    }

    private class ParTreeLabelProvider extends ToolTipLabelProvider {

        public Image getColumnImage(Object aElement, int aColumnIndex) {
            return UIImage.getImage("icons/obj16/par_obj.gif"); //$NON-NLS-1$
        }

        public String getColumnText(Object aElement, int aColumnIndex) {
            return ParRefPanel.getColumnText(aElement, aColumnIndex);
        }

        /**
         * For "app 1.0" the space is at 3: the first range covers "app" at 0 with length 3 in
         * default colors, and the second starts at 4 with length 7-3-1=3, painting "1.0" dark
         * gray. Text without a space, or starting with one (pos 0), gets no style ranges.
         */
        @Override
        public void update(ViewerCell aCell) {
            Object element = aCell.getElement();
            int columnIndex = aCell.getColumnIndex();
            String text = getColumnText(element, columnIndex);

            // if this is the location column, paint the version gray
            if (columnIndex == 0) {
                int pos = text.indexOf(' ');
                if (pos > 0) {
                    String name = text.substring(0, pos);
                    List<StyleRange> styles = new ArrayList<StyleRange>();
                    // A fresh TextStyle has null foreground and background, so the name range
                    // keeps the cell's default colors.
                    TextStyle style = new TextStyle();
                    styles.add(new StyleRange(0, name.length(),
                            style.foreground, style.background));
                    styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1,
                            Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));
                    aCell.setStyleRanges(styles.toArray(new StyleRange[styles.size()]));
                }
            }
            aCell.setText(text);
            // Every cell gets the same PAR icon regardless of element or column.
            aCell.setImage(getColumnImage(element, columnIndex));
        }
    }
}

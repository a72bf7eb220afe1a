/*
 * Lists the subsystem bundle components of an image description model as a flat two-column tree,
 * showing each symbolic name and its parent subsystem name. The viewer input is the model itself,
 * and getChildren picks out its SubsystemBundleModel components. The section listens to the model
 * from construction until dispose and refreshes the tree asynchronously on each change. Add,
 * remove, move up, move down and parent edits all change the model inside imageModel.execute, then
 * refresh the viewer and re-evaluate button enablement. Double-clicking the second column opens an
 * in-place combo, which commits its text on Enter or when it loses focus.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemBundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.ui.TableSection;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.subsystem.editor.AddSubsystemDialog;
import com.zalnoren.tools.common.ui.UIUtils;

import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class SubsystemsSection extends TableSection implements ModelListener {
    
    private Button           btnUp;
    private Button           btnDown;

    /**
     * Flags read by index in createButtons: Add (0) and Remove (2) are created and Edit (1) is
     * not.
     */
    private static final boolean[] BUTTONS = new boolean[] {true, false, true }; 
    
    /**
     * The same instance serves as viewer input, as mutation target and as listener source, so
     * dispose must unregister from this exact object.
     */
    private final ImageDescriptionModel imageModel;

    public SubsystemsSection(FormPage page, Composite parent, ImageDescriptionModel model)
    {
        super(page, parent, NLSMessages.SubsystemsSection_Title, null, BUTTONS, SWT.V_SCROLL);
        this.imageModel = model;
        // The viewer calls getElements with this model, which yields its subsystem bundles as the
        // rows.
        this.treeViewer.setInput(imageModel);
        // Paired with removeModelListener in dispose; otherwise the model would keep notifying a
        // section whose tree is gone.
        imageModel.addModelListener(this);
    }
    
    @Override
    public void modelChanged(ModelChangedEvent event) {
        final Control control = treeViewer.getControl();
        if (!control.isDisposed())
        {
            // The refresh is queued on the display thread with asyncExec, and disposal is checked
            // again inside the runnable because the tree can be disposed between scheduling and
            // running.
            control.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!control.isDisposed())
                    {
                        treeViewer.refresh();
                    }
                }
            });
        }
    }
    
    public Object[] getElements(Object parent)
    {
        // The root rows are just the input's children, so the top level comes from getChildren.
        return getChildren(parent);
    }
    
    public Object[] getChildren(Object parent)
    {
        if (parent instanceof ImageDescriptionModel)
        {
            final ImageDescriptionModel imageModel = (ImageDescriptionModel) parent;
            // Row order follows the model's component order, which the up and down actions change
            // through swapComponents.
            final List<SubsystemBundleModel> bundles = imageModel.getComponents(SubsystemBundleModel.class);
            return bundles.toArray(new SubsystemBundleModel[bundles.size()]);
        }
        else 
        {
            // Every other parent, including a subsystem row, has no children, so the tree never
            // shows a second level.
            return EMPTY_TABLE;
        }
    }
    
    public void dispose()
    {
        // Unregisters before super.dispose so that no model event is handled during or after
        // teardown.
        imageModel.removeModelListener(this);
        super.dispose();
    }
    
    protected void createButtons(Composite parent, FormToolkit toolkit, boolean[] buttons)
    {
        final Composite buttonContainer = toolkit.createComposite(parent);
        buttonContainer.setLayout(createButtonsLayout());
        buttonContainer.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        
        // Each optional button is created only when its flag is set, so with BUTTONS the Edit
        // field stays unassigned.
        if (buttons[0])
            btnAdd = createButton(buttonContainer, toolkit, NLSMessages.TableSection_Add);
        if (buttons[1])
            btnEdit = createButton(buttonContainer, toolkit, NLSMessages.TableSection_Edit);
        if (buttons[2])
            btnRemove = createButton(buttonContainer, toolkit, NLSMessages.TableSection_Remove);
        
        // move up / move down
        btnUp = createButton(buttonContainer, toolkit, NLSMessages.SubsystemsSection_Up);
        // Up and Down are created whatever the flags say and are handled in widgetSelected.
        btnDown = createButton(buttonContainer, toolkit, NLSMessages.SubsystemsSection_Down);
        
        final Composite comp = toolkit.createComposite(buttonContainer);
        comp.setLayout(createButtonsLayout());
        // This nested composite is aligned to the bottom so that the count label sits below the
        // buttons.
        comp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END | GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL));
        
        lblCount = toolkit.createLabel(comp, ""); //$NON-NLS-1$
        lblCount.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        lblCount.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The count label is refreshed on every repaint of the tree, so it follows each refresh
        // without explicit calls from the action handlers.
        tree.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent event) {
                updateLabel();
            }
            
        });
    }
    
    public void widgetSelected(SelectionEvent event)
    {
        final Object source = event.getSource();
        
        // Up and Down are handled here, and every other source, such as Add or Remove, goes to
        // TableSection.
        if (source == btnUp)
        {
            handleUp();
            updateButtons();
        }
        else if (source == btnDown)
        {
            handleDown();
            updateButtons();
        }
        else
        {
            super.widgetSelected(event);
        }
    }
    
    protected void fillContextMenu(IMenuManager manager)
    {
        //
        // Nothing to do
        //
    }
    
    /**
     * Filtering matches only the symbolic name, whatever the column index, and the cast expects
     * every row to be a subsystem bundle.
     */
    protected String getTextToFilter(Object element, int index)
    {
        final SubsystemBundleModel entry = (SubsystemBundleModel) element;
        return entry.getSymbolicName();
    }

    protected void initTable()
    {
        treeViewer.setLabelProvider(new SubsystemTableLabelProvider());

        // Name column
        TreeColumn name = new TreeColumn(tree, SWT.NONE);
        name.setText(NLSMessages.SubsystemColName);
        // The column order must match the label provider, where column 0 shows name and icon and
        // column 1 shows the parent name.
        name.setWidth(600);
        // Parent Subsystem column
        TreeColumn parent = new TreeColumn(tree, SWT.NONE);
        parent.setText(NLSMessages.ParentSubsystemColName);
        parent.setWidth(300);
        tree.setHeaderVisible(true);
        
        // A single shared editor lets at most one combo be open, because the previous one is
        // disposed on each double-click.
        final TreeEditor editor = new TreeEditor(tree);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;

        tree.addMouseListener(new MouseAdapter()
        {
            public void mouseDown(MouseEvent event)
            {
                Point pt = new Point(event.x, event.y);
                // Only double-clicks go on, and the old combo is disposed before the hit test, so
                // double-clicking empty space still closes an open editor.
                if (event.count != 2) return;
                Control old = editor.getEditor();
                if (old != null) old.dispose();
                TreeItem item = tree.getItem(pt);
                if (item == null) return;
                ViewerCell cell = treeViewer.getCell(pt);
                if (cell == null) return;
                int colIndex = cell.getColumnIndex();

                // Only the parent-subsystem column is editable, and double-clicks on the name
                // column do nothing more.
                if (colIndex == 1)
                {
                    createParentSubsystemEditor(item, editor, colIndex);
                }
            }
        });
    }
    
    protected void handleRemove()
    {
        final TreeItem[] selected = tree.getSelection();
        if (selected == null || selected.length == 0)
            return;
        
        // The first selected row's index is kept to restore the selection position; for example,
        // removing rows 2 and 3 of 5 leaves 3 rows, so index 2 now selects the former row 4.
        int selectedIndex = tree.indexOf(selected[0]);
        
        imageModel.execute(new ModelProcessor()
        {
            public void process(ImageDescriptionModel model)
            {
                for (int i = selected.length - 1; i >= 0; i--) {
                    // subsystem to remove
                    final ComponentModel component = (ComponentModel) selected[i].getData();
                    model.removeComponent(component);
                }

            }
        });
        
        // Refreshing first makes the item counts below reflect the removal, not the old rows.
        treeViewer.refresh();
        if (tree.getItemCount() > selectedIndex)
        {
            tree.setSelection(tree.getItem(selectedIndex));
        }
        else if (tree.getItemCount() > 0)
        {
            // When the kept index is now past the end, for example after removing rows 3 and 4 of
            // 5, the new last row (index 2) is selected.
            tree.setSelection(tree.getItem(tree.getItemCount() - 1));
        }
        
        updateButtons();
    }
    
    /**
     * Pops up dialog to select new subsystems to be added to the model.
     */
    protected void handleAdd()
    {
        final Shell sh = UIUtils.getActiveWorkbenchShell();
        final AddSubsystemDialog dialog = new AddSubsystemDialog(sh, imageModel, null, true);
        if (dialog.open() != Window.OK)
            return;

        final ComponentModel[] selected = dialog.getSelected();
        // An empty choice leaves the model untouched and skips the refresh.
        if (selected.length == 0)
            return;

        imageModel.execute(new ModelProcessor() {
            public void process(ImageDescriptionModel model)
            {
                for (Object element : selected)
                {
                    model.addComponent((ComponentModel) element);
                }
            }
        });

        treeViewer.refresh();
        // The true flag reveals the newly added rows as well as selecting them.
        treeViewer.setSelection(new StructuredSelection(selected), true);
        updateButtons();
    }
    
    /* @see TableSection#updateButtons() */
    protected void updateButtons()
    {
        super.updateButtons();
        
        TreeItem[] sel = tree.getSelection();
        
        // Only the first and last entries of the selection array are checked, and an empty
        // selection counts as both first and last, so both buttons become disabled.
        boolean isFirstSelected = sel.length == 0 ? true : tree.indexOf(sel[0]) == 0;
        boolean isLastSelected = sel.length == 0 ? true : tree.indexOf(sel[sel.length - 1]) == tree.getItemCount() - 1;
        
        btnUp.setEnabled(!isFirstSelected);
        btnDown.setEnabled(!isLastSelected);    
    }
    
    private void handleUp()
    {
        final TreeItem[] selected = tree.getSelection();
        if (selected == null || selected.length == 0)
        {
            return;
        }
        
        imageModel.execute(new ModelProcessor() {

            public void process(ImageDescriptionModel model)
            {
                // Tree rows are not refreshed inside this loop, so indexOf and getItem see the
                // pre-move layout; going from last to first, selecting c and d in a, b, c, d swaps
                // c with d and then b with c, giving a, c, d, b if swapComponents exchanges
                // positions.
                for (int i = selected.length - 1; i >= 0; i--)
                {
                    ComponentModel component1 = (ComponentModel) tree.getItem(tree.indexOf(selected[i]) - 1).getData();
                    ComponentModel component2 = (ComponentModel) selected[i].getData();
                    model.swapComponents(component1, component2);                  
                }
            }  
        });
        
        refresh();
        markDirty();
        updateButtons();
    }
    
    private void handleDown()
    {
        final TreeItem[] selected = tree.getSelection();
        if (selected == null || selected.length == 0)
        {
            return;
        }
        
        imageModel.execute(new ModelProcessor() {

            public void process(ImageDescriptionModel model)
            {
                // Going forward with pre-move indices, selecting b and c in a, b, c, d swaps b
                // with c and then c with d, giving a, d, b, c if swapComponents exchanges
                // positions.
                for (TreeItem element : selected)
                {
                    ComponentModel component1 = (ComponentModel) element.getData();
                    int elementIndex = tree.indexOf(element);
                    ComponentModel component2 = (ComponentModel) tree.getItem(elementIndex + 1).getData();
                    model.swapComponents(component1, component2);
                }
            }  
        });
        
        refresh();
        markDirty();
        updateButtons();
    }
    
    private void setParentSubsystem(final SubsystemBundleModel smodel, final String parentSubsystem)
    {
        // When the text matches the current parent name, the method skips the model change and the
        // row update.
        if (parentSubsystem.equals(smodel.getParentSymbolicName()))
            return;
           
        imageModel.execute(new ModelProcessor() {

            public void process(ImageDescriptionModel model)
            {
                smodel.setParentSymbolicName(parentSubsystem);
            }         
        });

        // Only this row's labels are updated instead of a full refresh.
        treeViewer.update(smodel, null);
    }
    
    private void createParentSubsystemEditor(TreeItem selected, TreeEditor editor, int colIndex)
    {        
        final SubsystemBundleModel model = (SubsystemBundleModel) selected.getData();
        // Without READ_ONLY the combo is editable, so any name can be typed besides the one listed
        // entry.
        final CCombo parentSubsystemEditor = new CCombo(tree, SWT.DROP_DOWN);
        parentSubsystemEditor.add("org.osgi.service.subsystem.root"); //$NON-NLS-1$
        parentSubsystemEditor.setText(model.getParentSymbolicName());
        
        // Focus is set after the editor has been placed, so clicking elsewhere later fires
        // focusLost and commits the value.
        parentSubsystemEditor.getDisplay().asyncExec(new Runnable() {
            public void run()
            {
                parentSubsystemEditor.setFocus();
            }
        });
        
        editor.setEditor(parentSubsystemEditor, selected, colIndex);
        
        parentSubsystemEditor.addSelectionListener(new SelectionAdapter()
        {
            // Enter (default selection) and focus loss both commit the current text and dispose
            // the combo.
            public void widgetDefaultSelected(SelectionEvent event)
            {
                setParentSubsystem(model, parentSubsystemEditor.getText());
                parentSubsystemEditor.dispose();
            }
        });
        
        parentSubsystemEditor.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                setParentSubsystem(model, parentSubsystemEditor.getText());
                parentSubsystemEditor.dispose();
            }
            
        });
    }
    
    /**
     * Defines the text and image to be displayed in the table
     * 
     */
    private static class SubsystemTableLabelProvider extends LabelProvider implements ITableLabelProvider
    {
        /**
         * Non-subsystem elements and every column but the first fall back to the base provider's
         * image.
         */
        public Image getColumnImage(Object obj, int columnIndex)
        {
            if (!(obj instanceof SubsystemBundleModel))
                return super.getImage(obj);

            return (columnIndex == 0) ? ImageHolder.getImage("/icons/obj16/esa_obj.gif") : super.getImage(obj); //$NON-NLS-1$
        }

        public String getColumnText(Object obj, int columnIndex)
        {
            if (!(obj instanceof SubsystemBundleModel))
                return super.getText(obj);

            SubsystemBundleModel element = (SubsystemBundleModel) obj;
            // Column 1 shows the parent name; every other column uses LabelProvider's text, which
            // is called with super to avoid recursing into the getText override below.
            return (columnIndex == 1) ? element.getParentSymbolicName() : super.getText(element);
        }

        public Image getImage(Object element)
        {
            // The single-label accessors show the first column's content.
            return getColumnImage(element, 0);
        }

        public String getText(Object element)
        {
            return getColumnText(element, 0);
        }
    }
}

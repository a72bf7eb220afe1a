/*
 * Shows a Yes/No dialog that lists the bundle models from the map's keys in a single-selection
 * two-column tree, the second column giving the version of the mapped plug-in model. The return
 * code is the id of the pressed button, YES_ID or NO_ID. A 'remember decision' checkbox writes its
 * state to a field, which callers read through isRememberDecision after the dialog has closed.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.common.ui.SelectionPanel;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for 'foreign' bundle versions synchronization
 * 
 * 
 */
public class SynchronizeBundlesDialog extends TitleAreaDialog
{

    /**
     * The keys become the rows and each value is looked up per row for the version column; a null
     * map is rejected in the constructor.
     */
    private final Map<BundleModel, IPluginModelBase> bundlesToUpdate;

    /**
     * Set only by the checkbox listener, so it stays false unless the box is ticked.
     */
    private boolean                          rememberDecision;

    /**
     * Public constructor
     * 
     * @param parentShell
     *            is the parent shell
     * @param bundlesToUpdate
     *            updated bundles.
     */
    public SynchronizeBundlesDialog(Shell parentShell, Map<BundleModel, IPluginModelBase> bundlesToUpdate)
    {
        super(parentShell);

        if (bundlesToUpdate == null)
        {
            // Failing here keeps keySet and get in the dialog area and label provider from meeting
            // a null map later.
            throw new NullPointerException("bundlesToUpdate");//$NON-NLS-1$
        }

        this.bundlesToUpdate = bundlesToUpdate;

    }
    
    /**
     * @return whether the user chose to remember the decision
     */
    public boolean isRememberDecision()
    {
        return rememberDecision;
    }

    /**
     * Override for HELP context
     * 
     * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent)
    {
        // Attaches the help context to the parent before the standard contents are built.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.builder.synchronize_bundles_dialog"); //$NON-NLS-1$
        return super.createContents(parent);
    }

    /**
     * Creates just the dialog area.
     * 
     * @see TrayDialog#createContents(Composite)
     * @see Dialog#createDialogArea(Composite)
     * @see Dialog#createButtonBar(Composite)
     */
    protected Control createDialogArea(Composite parent)
    {
        Composite control = (Composite) super.createDialogArea(parent);
        setTitle(NLSMessages.SynchronizeBundlesDialog_Title);
        setMessage(NLSMessages.SynchronizeBundlesDialog_Description);
        getShell().setText(NLSMessages.SynchronizeBundlesDialog_Title);
        
        Composite container = new Composite(control, SWT.NONE);
        container.setLayout(new GridLayout());
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.widthHint = 500;
        gridData.heightHint = 450;
        container.setLayoutData(gridData);

        SelectionPanel panel = new SelectionPanel(container, SWT.SINGLE);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        panel.getViewer().setLabelProvider(new SynchBundlesLabelProvider());
        Tree table = ((Tree) panel.getViewer().getTree());
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TreeColumn tc1 = new TreeColumn(table, SWT.LEFT);
        tc1.setWidth(300);
        tc1.setText(NLSMessages.SynchronizeBundlesDialog_BundleColumn);
        TreeColumn tc2 = new TreeColumn(table, SWT.LEFT);
        tc2.setWidth(120);
        tc2.setText(NLSMessages.SynchronizeBundlesDialog_AvailableVersionColumn);
        // Row order follows the map's keySet iteration order.
        Object[] input = bundlesToUpdate.keySet().toArray();
        panel.setItems(input);
        
        Composite checkGroup = new Composite(container, SWT.NONE);
        checkGroup.setLayout(new GridLayout());
        checkGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        
        final Button rememberDecisionChk = new Button(checkGroup, SWT.CHECK);
        rememberDecisionChk.setText(NLSMessages.SynchronizeBundlesDialog_RememberDecision);
        rememberDecisionChk.setLayoutData(new GridData());
        rememberDecisionChk.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Mirrored into a field because the checkbox widget is disposed when the dialog
                // closes, while callers still need the value.
                SynchronizeBundlesDialog.this.rememberDecision = rememberDecisionChk.getSelection();
            }
        });
        Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return control;
    }

    protected void createButtonsForButtonBar(Composite parent)
    {
        createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, false);
        // No is the default button, so pressing Enter declines.
        createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, true);
    }

    protected void buttonPressed(int buttonId)
    {
        if (IDialogConstants.YES_ID == buttonId || IDialogConstants.NO_ID == buttonId)
        {
            // Yes and No close the dialog with their own id as return code; any other id goes to
            // the default handling.
            setReturnCode(buttonId);
            close();
            return;
        }
        super.buttonPressed(buttonId);
    }

    protected int getShellStyle()
    {
        // Adds resizing to the inherited shell style.
        return super.getShellStyle() | SWT.RESIZE;
    }

    protected Point getInitialSize()
    {
        // Fixes the opening size instead of using one computed from the container's width and
        // height hints.
        return new Point(550, 500);
    }

    private class SynchBundlesLabelProvider extends OSGILabelProvider
    {

        /* @see ITableLabelProvider#getColumnImage(Object, int) */
        public Image getColumnImage(Object element, int columnIndex)
        {
            if (columnIndex == 0)
            {
                // Only the bundle column gets an icon, taken from OSGILabelProvider's getImage.
                return getImage(element);
            }

            return null;
        }

        /* @see ITableLabelProvider#getColumnText(Object, int) */
        public String getColumnText(Object element, int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return getText(element);
                case 1:
                    // When a row has no mapped plug-in model or no bundle description, control
                    // leaves the switch and the cell shows an empty string.
                    IPluginModelBase pluginModel = bundlesToUpdate.get(element);
                    BundleDescription bundleDescription = (pluginModel != null ? pluginModel.getBundleDescription() : null);
                    if (bundleDescription != null)
                    {
                        return bundleDescription.getVersion().toString();
                    }
            }
            return ""; //$NON-NLS-1$
        }
    }
}

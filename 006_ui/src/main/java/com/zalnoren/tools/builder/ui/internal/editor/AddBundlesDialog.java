package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBook;

/**
 * Implements a dialog used to add different type components to the image which is
 * going to be built.
 */
public class AddBundlesDialog extends TitleAreaDialog implements IRunnableContext, IStatusHandler {

    /**
     * The key into a composite dialog settings to specify the last viewed panel.
     */
    private static final String LAST_PANEL = "lastPanel";

    /**
     * The image model that this Dialog works with.
     */
    private final ImageDescriptionModel model;

    /**
     * Flag indicating if this dialog will allow the user to add multiple
     * components.
     */
    private final boolean isMultiSelection;

    /**
     * The dialog settings for this dialog. They keep the last viewed panel and the
     * dialog bounds from one invocation of the dialog to another.
     */
    private final IDialogSettings settings;

    /**
     * The list of panels to show inside the polling combo. The order is TARGET
     * bundles, EXTERNAL bundles and things plugged using the extension point.
     */
    private final List<ComponentSelectionPanel> panels = new ArrayList<ComponentSelectionPanel>();

    /**
     * The map which maps the panels to their controls. Controls are created once,
     * to be reused if necessary.
     */
    private final Map<ComponentSelectionPanel, Control> panelControls = new HashMap<ComponentSelectionPanel, Control>();

    /**
     * Upper composite holding the type label and combo; it is disabled during a
     * runnable's work.
     */
    private Composite upperComposite;

    /**
     * Combobox which shows the different types of components possible to be added.
     * Based on the selection the corresponding page is shown in the dialog.
     */
    private Combo comboTypes;

    /**
     * Page book which hosts currently visible page.
     */
    private PageBook pageBook;

    /**
     * Progress monitor reference.
     */
    private ProgressMonitorPart progressMonitorPart;

    /**
     * Number of currently running operations.
     */
    private long currentRunningOperations;

    /**
     * Contains the currently visible page.
     */
    private Control currentPage;

    /**
     * The components selected when the dialog was confirmed.
     */
    private ComponentModel[] selected;

    /**
     * Creates a new component add dialog
     * 
     * @param parentShell
     *            the parent shell
     * @param imm
     *            the image model which will be changed if the user did add of image
     *            component(s).
     * @param multiSelection
     *            indicates if this dialog is allowed to select more than one
     *            component
     */
    public AddBundlesDialog(final Shell parentShell, final ImageDescriptionModel imm, final boolean multiSelection) {
        // Uses the plug-in's dialog settings, so the last panel and the bounds persist between
        // openings.
        this(parentShell, imm, multiSelection, Activator.getDefault().getDialogSettings());
    }

    /**
     * Creates a new add bundles dialog.
     * 
     * @param parentShell
     *            the parent shell.
     * @param imm
     *            the ImageModel which this dialog will work onto.
     * @param multiSelection
     *            indicates if this dialog is allowed to select more than one
     *            component.
     * @param settings
     *            dialog settings with the last selected panel.
     */
    public AddBundlesDialog(final Shell parentShell, final ImageDescriptionModel imm, final boolean multiSelection,
            final IDialogSettings settings) {
        super(parentShell);
        this.model = imm;
        this.isMultiSelection = multiSelection;
        // The section is named after the runtime class, so a subclass keeps its last panel and
        // bounds apart from this class.
        IDialogSettings dialogSettings = settings.getSection(this.getClass().getName());
        if (dialogSettings == null) {
            dialogSettings = settings.addNewSection(this.getClass().getName());
        }
        this.settings = dialogSettings;
        // init the panels
        this.addDefaultPanels();
        // Defaults are added before extensions. The stored last-panel index refers to this order,
        // so reordering changes which panel is restored.
        this.addPanelExtensions();
    }

    /**
     * Default panels.
     */
    protected void addDefaultPanels() {
        // the first panel is the default panel for this dialog
        this.addPanel(new TargetBundlesPanel());
        this.addPanel(new ExternalBundlesPanel());
    }

    /**
     * Fill the panels with the extensions provided by other plugins.
     */
    protected void addPanelExtensions() {
        this.panels.addAll(getPanelExtensions());
    }

    /**
     * Used to extend the dialog with additional panels.
     * 
     * @param panel
     *            the panel to add.
     */
    protected void addPanel(final ComponentSelectionPanel panel) {
        this.panels.add(panel);
    }

    /**
     * Retrieves the panels provided using the extension point
     * com.zalnoren.tools.builder.ui.componentPanels.
     * 
     * @return list with ComponentSelectionPanels.
     */
    private static List<ComponentSelectionPanel> getPanelExtensions() {
        final IExtensionRegistry registry = Platform.getExtensionRegistry();
        final IConfigurationElement[] elements = registry
                .getConfigurationElementsFor("com.zalnoren.tools.builder.ui.componentPanels");
        final List<ComponentSelectionPanel> panelExtensions = new ArrayList<ComponentSelectionPanel>();
        for (final IConfigurationElement element : elements) {
            // Only componentPanel elements are used. A missing class attribute or a failed
            // instantiation is logged and that contribution is skipped, so one bad extension does
            // not stop the dialog from opening.
            if (element.getName().equals("componentPanel")) {
                try {
                    final String clazz = element.getAttribute("class");
                    if (clazz == null) {
                        throw Activator.newException(IStatus.ERROR, NLSMessages.AddBundlesDialog_ErrorClassAttribute, null);
                    }
                    panelExtensions.add((ComponentSelectionPanel) element
                            .createExecutableExtension("class"));
                } catch (CoreException e) {
                    Activator.error(NLSMessages.AddBundlesDialog_ExtensionsException, e);
                }
            }
        }
        return panelExtensions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.
     * Composite )
     */
    @Override
    protected Control createContents(final Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.builder.add_bundles_dialog");

        final Control contents = super.createContents(parent);

        // show the last used panel asynchronously, after the contents are created
        this.getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Showing a panel calls setMessage(IStatus), which touches the OK button, so this
                // runs only after super.createContents has built the button bar. The stored index
                // can exceed the panel count when the set of extension panels changes, so an
                // out-of-range index falls back to the first panel.
                final int lastPanel = AddBundlesDialog.this.getLastPanel();
                AddBundlesDialog.this.showPanel((lastPanel < AddBundlesDialog.this.panels.size()) ? lastPanel : 0);
            }
        });

        return contents;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.TrayDialog#createDialogArea(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        // dialog area
        final Composite control = (Composite) super.createDialogArea(parent);

        // title and message
        this.setTitle(NLSMessages.AddBundlesDialog_AddBundlesTitle);
        this.setMessage(NLSMessages.AddBundlesDialog_AddBundles);
        this.getShell().setText(NLSMessages.AddBundlesDialog_AddBundlesTitle);

        // main container
        final Composite composite = new Composite(control, SWT.NONE);
        composite.setLayout(new GridLayout());
        // provide reasonable initial height for the panel
        final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Size hints give the panel area a starting size of 500 by 450 pixels. The shell is
        // resizable, and its bounds are kept in the dialog settings.
        gridData.widthHint = 500;
        gridData.heightHint = 450;
        composite.setLayoutData(gridData);

        // create the label and polling combo
        this.upperComposite = new Composite(composite, SWT.NONE);
        this.upperComposite.setLayout(new GridLayout(2, false));
        this.upperComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        final Label lblTypes = new Label(this.upperComposite, SWT.NONE);
        lblTypes.setText(this.getPanelSectionLabel());
        lblTypes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        this.comboTypes = new Combo(this.upperComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        this.comboTypes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.comboTypes.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                AddBundlesDialog.this.showPanel(AddBundlesDialog.this.comboTypes.getSelectionIndex());
            }
        });

        // page area
        this.pageBook = new PageBook(composite, SWT.NONE);
        this.pageBook.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        this.createExtentions(composite);

        // progress
        this.progressMonitorPart = new ProgressMonitorPart(composite, new GridLayout(), -1);
        this.progressMonitorPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        this.progressMonitorPart.setVisible(false);

        // separator
        final Label separator = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        this.applyDialogFont(this.progressMonitorPart);

        // init combo
        this.fillComboTypes();

        return control;
    }

    /**
     * Fill the combo with the types from the panels
     */
    private void fillComboTypes() {
        final List<String> items = new ArrayList<String>();
        for (final ComponentSelectionPanel panel : this.panels) {
            items.add(panel.getComponentType());
        }
        // Combo items follow the panel order, so a combo index is also an index into panels.
        this.comboTypes.setItems(items.toArray(new String[items.size()]));
    }

    /**
     * Show the passed panel.
     * 
     * @param ind
     *            the index of the panel to show
     */
    private void showPanel(final int ind) {
        final ComponentSelectionPanel panel = this.panels.get(ind);
        this.setMessage(panel.getStatus());
        // get the appropriate control
        Control control = this.panelControls.get(panel);
        // Each panel is initialized and its control created only on first display. Later switches
        // reuse the cached control, so the panel keeps its state.
        if (control == null) {
            panel.initialize(this.model, this, this);
            control = panel.createContents(this.pageBook, this.isMultiSelection);
            this.panelControls.put(panel, control);
        }
        // show the control
        this.pageBook.showPage(control);
        // Keeps the combo in step when the panel is chosen from code, as when the last panel is
        // restored.
        if (this.comboTypes.getSelectionIndex() != ind) {
            this.comboTypes.select(ind);
        }
        // save current page
        this.currentPage = control;
        // Saved on every switch, both for the next opening and for okPressed.
        this.setLastPanel(ind);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // The index is read back from the settings, which showPanel updates on every switch, so
        // this is the panel currently shown.
        final ComponentSelectionPanel panel = this.panels.get(this.getLastPanel());
        this.selected = panel.getSelected();
        super.okPressed();
    }

    /**
     * @return the added ComponentModel(s) or <code>null</code> if none selected (if
     *         user cancels the dialog).
     */
    public ComponentModel[] getSelected() {
        return this.selected;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.operation.IRunnableContext#run(boolean,
     * boolean, org.eclipse.jface.operation.IRunnableWithProgress)
     */
    public void run(final boolean fork, final boolean cancelable, final IRunnableWithProgress runnable)
            throws InvocationTargetException, InterruptedException {
        Map state = null;
        // Only the outermost call shows progress and saves the enable state. A nested call sees a
        // non-zero count, keeps a null state and leaves restoring to the outer call. For example,
        // the outer run raises the count to 1, the inner run sees 1 and skips showProgress, and
        // only the outer finally hides progress.
        if (this.currentRunningOperations == 0) {
            // Cancel stays enabled only when the runnable is both forked and cancelable. Otherwise
            // it is disabled for the whole run.
            state = this.showProgress(fork && cancelable);
        }
        this.currentRunningOperations++;
        try {
            ModalContext.run(runnable, fork, this.progressMonitorPart, this.getShell().getDisplay());
        } finally {
            // The count is lowered and the state restored in finally. An exception from the
            // runnable therefore still re-enables the dialog and lets it close again.
            this.currentRunningOperations--;
            if (state != null) {
                this.hideProgress(state);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#close()
     */
    @Override
    public boolean close() {
        // Closing is refused while a runnable is still running, so the shell is not disposed under
        // it.
        if (this.currentRunningOperations > 0) {
            return false;
        }
        return super.close();
    }

    /**
     * Set the message of this dialog
     * 
     * @param status
     *            the status with message to set
     */
    public void setMessage(final IStatus status) {
        boolean okEnabled = true;
        switch (status.getSeverity()) {
        case IStatus.ERROR:
            this.setMessage(status.getMessage(), IMessageProvider.ERROR);
            okEnabled = false;
            break;
        case IStatus.OK:
            this.setMessage(status.getMessage(), IMessageProvider.NONE);
            break;
        case IStatus.WARNING:
            this.setMessage(status.getMessage(), IMessageProvider.WARNING);
            break;
        }
        // Only ERROR disables OK. INFO, CANCEL and other severities enable OK and leave the
        // previous message text in place.
        super.getButton(IDialogConstants.OK_ID).setEnabled(okEnabled);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.debug.core.IStatusHandler#handleStatus(org.eclipse.core.runtime
     * .IStatus, java.lang.Object)
     */
    public Object handleStatus(final IStatus status, final Object source) throws CoreException {
        this.setMessage(status);
        // The source is returned unchanged. The status is only shown in the title area.
        return source;
    }

    // PROGRESS HELPER METHODS

    /**
     * Disable buttons and show progress
     * 
     * @param enableCancelButton
     *            <code>true</code> if cancel button should be enabled, <code>false</code>
     *            if it should be disabled.
     * @return a map with saved state so that it can be restored when progress
     *         monitor is hidden
     */
    private Map showProgress(final boolean enableCancelButton) {
        Map savedState = null;
        if (this.getShell() != null) {
            // Save focus control
            Control focusControl = this.getShell().getDisplay().getFocusControl();
            // A focus owner in another shell is not restored later, so only focus inside this
            // dialog is remembered.
            if (focusControl != null && focusControl.getShell() != this.getShell()) {
                focusControl = null;
            }

            // The returned map holds button states and ControlEnableState objects for hideProgress
            // to undo.
            savedState = this.saveEnableState(enableCancelButton);

            if (focusControl != null) {
                savedState.put("focusControl", focusControl); //$NON-NLS-1$
            }

            // Attach the progress monitor part to the cancel button
            this.progressMonitorPart.attachToCancelComponent(this.getButton(IDialogConstants.CANCEL_ID));
            this.progressMonitorPart.setVisible(true);
        }
        return savedState;
    }

    /**
     * Enable dialog controls and hide progress.
     * 
     * @param savedState
     *            previously saved state which has to be restored.
     */
    private void hideProgress(final Map savedState) {
        // The shell may be disposed by the time the runnable returns. In that case nothing is
        // restored.
        if (this.getShell() != null && !this.getShell().isDisposed()) {
            // Hide the progress monitor part
            this.progressMonitorPart.setVisible(false);

            // Remove the progress monitor part from the cancel button
            this.progressMonitorPart.removeFromCancelComponent(this.getButton(IDialogConstants.CANCEL_ID));

            // Bring back the enabled state for all components within the
            // dialog.
            final Map state = savedState;

            this.restoreEnableState(state);

            // restore focus control
            final Control focusControl = (Control) state.get("focusControl"); //$NON-NLS-1$
            // The remembered control may have been disposed during the run, so it is checked
            // before it gets focus again.
            if (focusControl != null && !focusControl.isDisposed()) {
                focusControl.setFocus();
            }
        }
    }

    /**
     * Save enable state of buttons.
     * 
     * @param keepCancelEnabled
     *            <code>true</code> if we should keep the cancel button enable,
     *            <code>false</code> if we should disable it.
     * @return stored states
     */
    private Map saveEnableState(final boolean keepCancelEnabled) {
        final Map state = new HashMap(10);

        // OK and Help are always disabled during a run, while Cancel gets the requested state.
        // Each button's previous enablement is stored under its key.
        saveControlEnableStateAndSet(this.getButton(IDialogConstants.OK_ID), state, "ok", false); //$NON-NLS-1$
        saveControlEnableStateAndSet(this.getButton(IDialogConstants.CANCEL_ID), state, "cancel", keepCancelEnabled); //$NON-NLS-1$
        saveControlEnableStateAndSet(this.getButton(IDialogConstants.HELP_ID), state, "help", false); //$NON-NLS-1$

        if (this.upperComposite != null) {
            // ControlEnableState disables the combo area and the visible page together with their
            // children, and remembers each child's prior state for restore.
            state.put("composite", ControlEnableState.disable(this.upperComposite)); //$NON-NLS-1$
        }

        if (this.currentPage != null) {
            state.put("page", ControlEnableState.disable(this.currentPage)); //$NON-NLS-1$
        }

        return state;
    }

    /**
     * Save enable state of the control and set enable
     * 
     * @param control
     *            to save enablement for
     * @param state
     *            to state insert stored control enable state
     * @param key
     *            key for control stored state
     * @param enabled
     *            True for enable, false - for disable
     */
    private static void saveControlEnableStateAndSet(final Control control, final Map state, final String key,
            final boolean enabled) {
        if (control != null) {
            state.put(key, control.getEnabled() ? Boolean.TRUE : Boolean.FALSE);
            control.setEnabled(enabled);
        }
    }

    /**
     * Restore the enabled state of the dialogs buttons
     * 
     * @param state
     *            saved controls state
     */
    private void restoreEnableState(final Map state) {
        restoreControlEnableState(this.getButton(IDialogConstants.OK_ID), state, "ok"); //$NON-NLS-1$
        restoreControlEnableState(this.getButton(IDialogConstants.CANCEL_ID), state, "cancel"); //$NON-NLS-1$
        restoreControlEnableState(this.getButton(IDialogConstants.HELP_ID), state, "help"); //$NON-NLS-1$

        final Object compositeValue = state.get("composite"); //$NON-NLS-1$
        if (compositeValue != null) {
            ((ControlEnableState) compositeValue).restore();
        }

        final Object pageValue = state.get("page"); //$NON-NLS-1$
        if (pageValue != null) {
            ((ControlEnableState) pageValue).restore();
        }

    }

    /**
     * Restore enable state of the control from the saved state.
     * 
     * @param control
     *            to restore enablement
     * @param state
     *            to restore in the control enable state
     * @param key
     *            key for control stored state
     */
    private static void restoreControlEnableState(final Control control, final Map state, final String key) {
        if (control != null) {
            final Boolean enabled = (Boolean) state.get(key);
            // A key absent from the map, such as a button that did not exist when the state was
            // saved, leaves that control unchanged.
            if (enabled != null) {
                control.setEnabled(enabled.booleanValue());
            }
        }
    }

    /**
     * Store the last selected panel in the settings.
     * 
     * @param ind
     *            the index of the last viewed panel
     */
    private void setLastPanel(final int ind) {
        this.settings.put(LAST_PANEL, ind);
    }

    /**
     * Restore the last selected panel from the settings.
     * 
     * @return the index of the panel to show
     */
    private int getLastPanel() {
        final String lastPanel = this.settings.get(LAST_PANEL);
        if (lastPanel == null) {
            return 0;
        }
        // A missing entry means the dialog was never shown before. Otherwise the value is the
        // index written by setLastPanel.
        return Integer.parseInt(lastPanel);
    }

    // HELPER METHODS THAT CAN BE OVERRIDDEN

    /**
     * Provide content extensions to the dialog area.
     * 
     * @param parent
     *            the parent composite to hold the content
     */
    protected void createExtentions(final Composite parent) {
        // Default implementation does nothing
    }

    /**
     * Get the label from the combo section.
     * 
     * @return localized string for the combo label
     */
    protected String getPanelSectionLabel() {
        return NLSMessages.AddBundlesDialog_TypeLabel;
    }

    /**
     * Returns the dialog settings section of this dialog, used to store the
     * dialog bounds.
     * 
     * @return the dialog settings
     */
    protected IDialogSettings getDialogBoundsSettings() {
        // Returning this section makes the dialog store its size and position next to the last
        // panel index.
        return this.settings;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
     */
    @Override
    protected void cancelPressed() {
        // With no operation running this is a normal cancel. Otherwise the dialog stays open and
        // only the button is disabled.
        if (this.currentRunningOperations <= 0) {
            super.cancelPressed();
        } else {
            // disable the cancel button to stop running actions
            this.getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#getShellStyle()
     */
    @Override
    protected int getShellStyle() {
        // Resizing is added to the default style so that the stored bounds can take effect.
        return super.getShellStyle() | SWT.RESIZE;
    }
}

package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.model.PlatformModel;
import com.zalnoren.tools.builder.model.ScriptModel;
import com.zalnoren.tools.builder.model.VMModel;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.common.CMultiStatus;
import com.zalnoren.tools.common.ui.StatusLine;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;
import com.zalnoren.tools.common.ui.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Platform Settings Section that handles platforms, VMs and startup scripts selections.
 * Platforms and startup scripts are shown in check lists, VMs in a multi selection list.
 * Startup scripts referenced by a VM are shown grayed and can't be unchecked.
 */
public final class PlatformSettingsSection implements SelectionListener, ModifyListener {

  /**
   * Platform name that always shows the install location field, even when the platform does not
   * report that a location is required.
   */
  private static final String WIN_CE_PLATFORM = "WinCE";

  /** Platform model whose install location is edited in the absolute path field. */
  private PlatformModel absPathModel;

  /** Model handled by this Section. */
  private ImageDescriptionModel model;
  private final ImageBuilderProvider provider;
  private Composite control;
  private CheckboxTableViewer platformsViewer;
  private CheckboxTableViewer scriptsViewer;
  private ListViewer vmsViewer;

  private Button addButton;
  private Button removeButton;

  /**
   * Absolute path beneath the viewers which sets the install location of the tracked platform model.
   */
  private Composite absPathComposite;
  private Label absPathLabel;
  private Text absPathText;

  /**
   * Raised around programmatic setText calls on the path field so modifyText does not write that
   * text back into the platform model.
   */
  private boolean skipModifyEvent = false;

  // Status handling
  private StatusSectionDecoration statusSectionDecoration;
  private StatusLine statusLine;
  /**
   * Shared with the status line; refreshStatus toggles its exclude flag to take the line in or out
   * of the layout.
   */
  private final GridData statusLineData = new GridData(GridData.FILL_HORIZONTAL);

  /**
   * Create a new <code>PlatformSettingsSection</code>.
   */
  public PlatformSettingsSection(Composite parent,
                          StatusSectionDecoration statusSectionDecoration,
                          FormToolkit toolkit,
                          ImageBuilderProvider provider) {
    this.statusSectionDecoration = statusSectionDecoration;
    this.provider = provider;
    control = new Composite(parent, SWT.NONE);
    // Two columns: the three lists on the left, the Add and Remove buttons on the right.
    control.setLayout(new GridLayout(2, false));
    SashForm listsComposite = new SashForm(control, SWT.HORIZONTAL);
    listsComposite.setLayout(new FillLayout());
    listsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite platformsComposite = new Composite(listsComposite, SWT.NONE);
    Composite scriptsComposite = new Composite(listsComposite, SWT.NONE);
    Composite vmsComposite = new Composite(listsComposite, SWT.NONE);

    // One layout object, with zero margins, is shared by all three list composites.
    GridLayout gl = new GridLayout();
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    platformsComposite.setLayout(gl);
    scriptsComposite.setLayout(gl);
    vmsComposite.setLayout(gl);

    // Labels

    Label platformsLabel = new Label(platformsComposite, SWT.NONE);
    Label scriptsLabel = new Label(scriptsComposite, SWT.NONE);
    Label vmsLabel = new Label(vmsComposite, SWT.NONE);

    platformsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    scriptsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    vmsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    platformsLabel.setText(NLSMessages.PlatformSettingsSection_Platforms_Label);
    scriptsLabel.setText(NLSMessages.PlatformSettingsSection_Startup_Scripts_Label);
    vmsLabel.setText(NLSMessages.PlatformSettingsSection_VMs_Label);
    // Buttons

    Composite buttonsComposite = new Composite(control, SWT.NONE);
    buttonsComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
    GridLayout bcgl = new GridLayout(1, true);
    bcgl.marginHeight = 0;
    buttonsComposite.setLayout(bcgl);

    // Create a label in order to align properly the buttons with the tree browser horizontally 
    // (if the browser has a label on the top, then the buttons should be created in the same position).
    toolkit.createLabel(buttonsComposite, "");

    addButton = toolkit.createButton(buttonsComposite, NLSMessages.PlatformSettingsSection_Add_Button, SWT.PUSH);
    removeButton = toolkit.createButton(buttonsComposite, NLSMessages.PlatformSettingsSection_Remove_Button, SWT.PUSH);

    // Each button has its own layout data object, so a change to one does not affect the other.
    addButton.setLayoutData(new GridData());
    removeButton.setLayoutData(new GridData());

    // set buttons width hint
    UIUtils.setButtonWidthHint(addButton);
    UIUtils.setButtonWidthHint(removeButton);
    // Viewers

    // checked list widget for target platforms with check boxes in front of each item 
    platformsViewer = CheckboxTableViewer.newCheckList(platformsComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    // checked list widget for startup scripts with check boxes in front of each item
    scriptsViewer = CheckboxTableViewer.newCheckList(scriptsComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    // multiple selection list for target VMs 
    vmsViewer = new ListViewer(vmsComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    // Delete acts only while Remove is enabled, which means at least one VM is selected.
    vmsViewer.getControl().addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Delete key pressed and remove button is enabled
        if (removeButton.isEnabled() && e.keyCode == SWT.DEL) {
          // delete selected VMs from the model
          handleVMRemove();
        }
      }
    });

    GridData platformsGD = new GridData(GridData.FILL_BOTH);
    platformsViewer.getControl().setLayoutData(platformsGD);

    GridData scriptsGD = new GridData(GridData.FILL_BOTH);
    scriptsViewer.getControl().setLayoutData(scriptsGD);

    GridData vmsGD = new GridData(GridData.FILL_BOTH);
    vmsViewer.getControl().setLayoutData(vmsGD);

    // Absolute path

    absPathComposite = new Composite(control, SWT.NONE);
    GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
    gd3.horizontalIndent = 0;
    gd3.grabExcessHorizontalSpace = true;
    absPathComposite.setLayoutData(gd3);
    absPathComposite.setLayout(new GridLayout(2, false));
    absPathLabel = new Label(absPathComposite, SWT.NONE);
    absPathLabel.setText(NLSMessages.PlatformSettingsSection_Image_Location_Label);

    absPathLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    absPathText = new Text(absPathComposite, SWT.BORDER);
    absPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    absPathText.addModifyListener(this);
    // Label Provider 

    platformsViewer.setLabelProvider(new LabelProvider() {
      public String getText(Object element) {
        return ((PlatformComponent)element).getName();
      }
    });
    // Content Provider

    platformsViewer.setContentProvider(new IStructuredContentProvider() {
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      public void dispose() {
      }

      // On CoreException the platform list is shown empty and the error is logged, so the section
      // still opens.
      public Object[] getElements(Object inputElement) {
        List<PlatformComponent> platforms;
        try {
          platforms = provider.getBuilder().getSupportedPlatforms();
        } catch (CoreException e) {
          platforms = new ArrayList<PlatformComponent>();
          Activator.error(e.getMessage(), e);
        }
        return platforms.toArray(new PlatformComponent[platforms.size()]);
      }
    });
    // Checked listeners 

    // Listener that track usage of a platform's checkbox
    // it adds or removes the platform
    platformsViewer.addCheckStateListener(new ICheckStateListener() {
      public void checkStateChanged(CheckStateChangedEvent event) {
        boolean checked = event.getChecked();

        PlatformComponent platform = (PlatformComponent)event.getElement();
        if (checked) {
          addPlatform(platform);
        } else {
          removePlatform(platform);
        }
      }
    });
    // Label Provider
      
    scriptsViewer.setLabelProvider(new LabelProvider() {
      public String getText(Object element) {
        return ((ScriptComponent)element).getName();
      }
    });

    // Content Provider

    scriptsViewer.setContentProvider(new IStructuredContentProvider() {
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      public void dispose() {
      }

      // If the builder throws, the list is shown empty and the error is logged.
      public Object[] getElements(Object inputElement) {
        List<ScriptComponent> scr;
        try {
          scr = provider.getBuilder().getSupportedVMs(null);
        } catch (CoreException e) {
          scr = new ArrayList<ScriptComponent>();  
          Activator.error(e.getMessage(), e);
        }
        return scr.toArray(new ScriptComponent[scr.size()]);
      }
    });
    // Checked listener

    // Listener that track usage of a checked script's checkbox
    // add or remove a checked script, if the check box is grayed it 
    // can't be unchecked
    scriptsViewer.addCheckStateListener(new ICheckStateListener() {
      public void checkStateChanged(CheckStateChangedEvent event) {
        ScriptComponent script = (ScriptComponent)event.getElement();
        // A grayed script is referenced by a VM, so any attempt to uncheck it is undone by
        // checking it again.
        if(scriptsViewer.getGrayed(script)) {
          scriptsViewer.setChecked(script, true);
        } else {
          boolean checked = event.getChecked();
          if (checked) {
            addScript(script);
          } else {
            removeScript(script);
          }          
        }
      }
    });
    // Label Provider

    vmsViewer.setLabelProvider(new LabelProvider() {
      public String getText(Object element) {
        return ((VMModel)element).getName();
      }
    });
    
    // Content Provider

    vmsViewer.setContentProvider(new IStructuredContentProvider() {
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      public void dispose() {
      }

      // Unlike the other two lists, VMs come from the image model, not from the builder.
      public Object[] getElements(Object inputElement) {
        List<VMModel> vms = model.getComponents(VMModel.class);
        return (VMModel[])vms.toArray(new VMModel[vms.size()]);
      }
    });
    // Listener that tracks VM selections
    vmsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        updateVMsButtonsState();
      }
    });
    // Status line
    statusLine = (StatusLine) statusSectionDecoration.createStatusLine(control);
    // Hidden until refreshStatus finds a non-OK status.
    statusLineData.exclude = true;
    statusLineData.horizontalSpan = 2;
    statusLine.setLayoutData(statusLineData);
    // Listeners
    addButton.addSelectionListener(this);
    removeButton.addSelectionListener(this);
    // Nothing is selected yet, so Remove starts disabled.
    updateVMsButtonsState();
  }

  /**
   * @return the <code>Composite</code> containing the complete section control.
   */
  public Composite getControl() {
	return control;
  }

  /**
   * Set the model that will be handled by this Tab.
   * Model should be used in the update*() method to set the data in this tab.
   * @param model
   */
  public void setModel(ImageDescriptionModel model) {
    this.model = model;
    // Every viewer needs its input set before updateView can check, gray or list its items.
    platformsViewer.setInput(model);
    scriptsViewer.setInput(model);
    vmsViewer.setInput(model);
    
    updateView();
  }

  /**
   * Update model changes.
   */
  public void updateView() {
    try {
      // Redraw is turned off during the bulk update and turned back on in finally, even if an
      // update throws.
      control.setRedraw(false);

      updatePlatformsView();
      updateVMsView();
      updateScriptsView();
    } finally {
      control.setRedraw(true);
    }
  }

  /**
   * Refresh the status line. 
   */
  public void refreshStatus() {
    // Only statuses about platforms, scripts or VMs are collected; if none match, the multi status
    // keeps the OK severity it was built with.
    List<ValidationStatus> statuses = model.getStatus();
    CMultiStatus mStatus = new CMultiStatus("com.zalnoren.tools.builder.ui", IStatus.OK, null);
    if (statuses != null && statuses.size() > 0) {
      for (ValidationStatus status : statuses) {
        if(status.getElement() instanceof PlatformModel ||
           status.getElement() instanceof ScriptModel ||
           status.getElement() instanceof VMModel) {
          mStatus.add(new Status(status.getSeverity(), "com.zalnoren.tools.builder.ui", status.getMessage()));
        }
      }
    }

    // Excluding the line hides it and frees its space; control.layout below applies the change.
    if (mStatus.getSeverity() == IStatus.OK) {
      // hide status line
      statusLineData.exclude = true;
    } else {
      statusLineData.exclude = false;
    }


    // update status in the status line
    statusSectionDecoration.updateStatus(mStatus);

    // update the status text
    statusLine.updateStatus(mStatus);

    control.layout(true, true);
  }

  // SelectionListener

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  public void widgetSelected(SelectionEvent e) {
    if (e.getSource() == addButton) {
      // The dialog is modal; the VM is added only when it closes with OK.
      ADDVMDialog addDialog = new ADDVMDialog(control.getShell(), model, provider.getBuilder());
      int result = addDialog.open();
      if (result == IDialogConstants.OK_ID) {
        final VMModel vm = addDialog.getVMModel();

        model.execute(new ModelProcessor() {
          public void process(ImageDescriptionModel model) {
            model.addComponent(vm);
            // A VM may name a startup script by its ID attribute; that script is then added to the
            // model if it is not already checked.
            String scriptID = (String)vm.getAttribute("com.zalnoren.tools.builder.scriptReference");
            if (scriptID != null) {
              // Refresh first so the scanned table items match what the builder currently
              // supplies.
              scriptsViewer.refresh();
              for (int i = 0; i < scriptsViewer.getTable().getItemCount(); i++){
                ScriptComponent script = (ScriptComponent)scriptsViewer.getElementAt(i);
                // Check whether the VM is associated to a startup script but the script is unchecked.
                // If it is unchecked - add it
                if (!scriptsViewer.getChecked(script) &&
                     scriptID.equals(script.getAttribute("com.zalnoren.tools.builder.idAttribute"))) {
                  addScript(script);
                }                
              }
            }
          }
        });
      }
    } else if (e.getSource() == removeButton) {
      handleVMRemove();
    }
  }

  // Helper methods

  /**
   * Performs a delete of the selected VMs from the model.
   */
  private void handleVMRemove() {
    // Each selected VM is removed on its own; null elements are skipped.
    for (Iterator selectedVMs = ((IStructuredSelection)vmsViewer.getSelection()).iterator(); selectedVMs.hasNext();) {
      VMModel vm = (VMModel) selectedVMs.next();
      if (vm != null) {
        model.removeComponent(vm);
      }
    }
  }
  
  /**
   * The new platform model is initialized against the image model before it is added.
   */
  private void addPlatform(PlatformComponent platform) {
    PlatformModel platformModel = ModelFactory.createPlatform(platform);
    // initialize platform model
    provider.getBuilder().initializeComponent(platformModel, model);
    // add it to the model
    model.addComponent(platformModel);
  }

  /**
   * Matches by name, so every platform model with that name is removed.
   */
  private void removePlatform(PlatformComponent platform) {

    // Find the platform by name, delete it if exist
    List<PlatformModel> platformModels = model.getComponents(PlatformModel.class);

    for (PlatformModel pModel : platformModels) {
      if (pModel.getName().equals(platform.getName())) {
        model.removeComponent(pModel);
      }
    }
  }

  private void addScript(ScriptComponent script) {
    ScriptModel scriptModel = ModelFactory.createScript(script);
    // initialize script model
    provider.getBuilder().initializeComponent(scriptModel, model);
    // add it to the model
    model.addComponent(scriptModel);
    scriptsViewer.refresh();
  }

  /**
   * Matches by ID and removes only the first match; the script's ID must not be null.
   */
  private void removeScript(ScriptComponent script) {
    
    String scriptID = script.getId();
    // Find the script by ID, delete it if exist.
    List<ScriptModel> scripts = model.getComponents(ScriptModel.class);
    for (ScriptModel sModel : scripts) {
      if (scriptID.equals(sModel.getId())) {
        model.removeComponent(sModel);
        break;
      }
    }
  }


  /**
   * The list is rebuilt from the model each time; Remove is updated because the rebuild can change
   * the selection.
   */
  private void updateVMsView() {
    List<VMModel> vmModels = model.getComponents(VMModel.class);
    // clear the view
    vmsViewer.getList().removeAll();
    for (VMModel vm : vmModels) {
      vmsViewer.add(vm);
    }
    updateVMsButtonsState();
  }

  /**
   * Check and gray states are cleared and rebuilt: checked means a script model with the same ID
   * exists, grayed means some VM references the script. A grayed script is not checked here unless
   * it is also in the model.
   */
  private void updateScriptsView() {
    
    scriptsViewer.refresh();
    List<ScriptModel> scripts = model.getComponents(ScriptModel.class);
    scriptsViewer.setAllChecked(false);
    scriptsViewer.setAllGrayed(false);
    
    List<VMModel> vmModels = model.getComponents(VMModel.class);
    for (ScriptModel sModel : scripts) {
      String id = sModel.getId();
      // Script models without an ID leave every item unchecked.
      if (id != null) {      
        for (int i = 0; i < scriptsViewer.getTable().getItemCount(); i++) {
          ScriptComponent script = (ScriptComponent)scriptsViewer.getElementAt(i);
          if (id.equals(script.getId())) {
            scriptsViewer.setChecked(script, true);
          }
        }
      }
    }
    for (int i = 0; i < scriptsViewer.getTable().getItemCount(); i++) {
      ScriptComponent script = (ScriptComponent)scriptsViewer.getElementAt(i);
      for (VMModel vm : vmModels) {
        Object idVM = vm.getAttribute("com.zalnoren.tools.builder.scriptReference");
        // A VM without a script reference grays nothing.
        if (idVM != null && idVM.equals(script.getAttribute("com.zalnoren.tools.builder.idAttribute"))) {
          scriptsViewer.setGrayed(script, true);
        }
      }
    }
  }

  private void updatePlatformsView() {
    
    platformsViewer.refresh();
    
    // all checked platforms in the model
    List<PlatformModel> checkedPlatforms = model.getComponents(PlatformModel.class);
    
    platformsViewer.setAllChecked(false);
    
    // The double cast reads the platform models as PlatformComponent; each element must be one, or
    // the loop throws ClassCastException. Each must also have a non-null ID attribute.
    for (PlatformComponent checkedPlatform : (List<PlatformComponent>) (List) checkedPlatforms) {
     
      Object id = checkedPlatform.getAttribute("com.zalnoren.tools.builder.idAttribute");
      int size = platformsViewer.getTable().getItemCount();
      for (int i = 0; i < size; i++) {
        PlatformComponent platform = (PlatformComponent)platformsViewer.getElementAt(i);
        if (id.equals(platform.getAttribute("com.zalnoren.tools.builder.idAttribute"))) {
          platformsViewer.setChecked(platform, true);
        }
      }
    }

    // platform model tracked by the section
    absPathModel = null;

    // Absolute path section is displayed only if a WinCE platform or a platform
    // requiring an install location is checked
    for (PlatformModel platformModel : checkedPlatforms) {
        if (platformModel.getName().equals(WIN_CE_PLATFORM)
            || platformModel.getInstallLocationRequired()) {
          absPathModel = platformModel;
          break;
        }
      }

    if (absPathModel != null) {
      String modelPath = absPathModel.getInstallLocation();
      String tfPath = absPathText.getText();

      // the tracked model has no path
      if (modelPath == null) {
        // With no location in the model, the field is cleared unless it holds text while the label
        // is disabled; in that case the typed text stays.
        if (tfPath.equals("") || absPathLabel.isEnabled()) {
          skipModifyEvent = true;
          absPathText.setText("");
          skipModifyEvent = false;
        } else {
          modelPath = absPathText.getText();
        }
      } else {
        skipModifyEvent = true;
        absPathText.setText(modelPath);
        skipModifyEvent = false;
      }
    }

    // if we can't track a model - hide the path field
    GridData gd = (GridData)absPathComposite.getLayoutData();
    // exclude removes the field's space from the grid and setVisible hides the widget; both are
    // needed to fully hide it.
    gd.exclude = absPathModel == null;
    absPathComposite.setVisible(absPathModel != null);
  }

  /**
   * Synchronizes the changes in the text related to the installation path 
   * with the tracked platform model.
   */
  public void modifyText(ModifyEvent e) {

    // Text set by updatePlatformsView must not be written back into the model.
    if (skipModifyEvent) return;

    // The caret is saved before the model update and put back after, so typing position is kept if
    // the text was reset meanwhile.
    int caret = absPathText.getCaretPosition();

    // Relies on absPathModel being set; the field is shown only while a platform is tracked.
    absPathModel.setInstallLocation(absPathText.getText());

    absPathText.setSelection(caret, caret);

  }

  /**
   * Updates the enabled state of the `Remove` VM button.
   */
  private void updateVMsButtonsState() {
    int selSize = ((IStructuredSelection)vmsViewer.getSelection()).size();

    // Remove is enabled only while at least one VM is selected.
    removeButton.setEnabled(selSize > 0);
  }
}

/*
 * Lets the user pick a VM to add to an image description: either one the builder already includes,
 * or a custom one based on a script that the model's platforms support. createDialogArea builds
 * the widgets and then fills two candidate lists from the builder and the model. The radio buttons
 * choose which list feeds the combo through fillVmsList, and the checkbox toggles a compatibility
 * filter. Every change ends in validate, which enables or disables OK. Pressing OK stores the
 * chosen or newly built VM, which getVMModel returns afterwards.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.VMModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog window to add given virtual machine to the image.
 *
 */
public final class ADDVMDialog extends TitleAreaDialog {
	// dialog model data
	private final ImageDescriptionModel model;
	private final ImageBuilder builder;
	// dialog controls
	private final IDialogSettings settings;
	private Button btnVmPredefined;
	private Button btnVmCustom;
	private Button btnShowIncompatible;
	private Label typeLabel;
	private Combo typeCombo;			 	
	private Label locationLabel;
	private Text locationText;
	private Button browseButton;
	/**
	 * Included VMs from the builder that the model does not already contain; membership in this
	 * list is what marks a VM as predefined rather than custom.
	 */
	private final Vector<VMModel> includedVMS 	   = new Vector<VMModel>(); 
	/**
	 * One placeholder VM for each script the model's platforms support; these serve as templates
	 * for custom VMs.
	 */
	private final Vector<VMModel> supportedVMS = new Vector<VMModel>();
	/**
	 * The entries now shown in the combo, in the same order, so a combo selection index is also an
	 * index into this list.
	 */
	private final List<VMModel> items = new ArrayList<VMModel>();
	
	/**
	 * Starts as a VM created from a null argument and is replaced only when OK is pressed with a
	 * selection, so a cancelled dialog still returns this initial model.
	 */
	private VMModel vmModel;
	/**
	 * Set while validate runs, so that a call reaching validate again from inside it returns at
	 * once.
	 */
	private boolean validating;
	private Label nameLabel;
	private Text nameText;

	/**
	 * Constructs a new <code>ADDVMDialog</code>.
	 * 
	 * @param parentShell parent <code>Shell</code>
	 */
	public ADDVMDialog(final Shell parentShell, ImageDescriptionModel model, ImageBuilder builder) {
		super(parentShell);
		
		this.model = model;
		this.builder = builder;
		// get dialog settings
		final IDialogSettings settings = Activator.getDefault().getDialogSettings();
		// Settings are kept in a section named after this class, created the first time it is
		// missing, and serve as the store for the dialog's bounds.
		IDialogSettings dialogSettings = settings.getSection(this.getClass().getName());
		if (dialogSettings == null) {
			dialogSettings = settings.addNewSection(this.getClass().getName());
		} 
		
		this.settings = dialogSettings;
		
		// init dialog model
		vmModel = ModelFactory.createVM((String) null);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		
		// Runs after the base class has built the button bar, because validate does nothing until
		// the OK button exists.
		validate();
		
		return contents;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.builder.add_vm_dialog");

		this.setTitle(NLSMessages.ADDVMDialog_Add_VM_Title);
		this.setMessage(NLSMessages.ADDVMDialog_Add_VM_Message);
		getShell().setText(NLSMessages.ADDVMDialog_Add_VM_Title);
		Composite main = (Composite) super.createDialogArea(parent);
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// create top composite
		Composite control = new Composite(main, SWT.NONE);
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		control.setLayout(new GridLayout(3, false));
		
		// create group for the radio buttons
		final Group originGroup = new Group(control, SWT.NONE);
		originGroup.setText(NLSMessages.ADDVMDialog_Origin_Title);
		originGroup.setLayout(new GridLayout());
		originGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));

		btnVmPredefined = new Button(originGroup, SWT.RADIO);
		btnVmPredefined.setText(NLSMessages.ADDVMDialog_Predefined_Button);
		btnVmPredefined.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Predefined is the default; initializeVmsList may switch to custom when nothing
		// predefined can be shown.
		btnVmPredefined.setSelection(true);
		btnVmPredefined.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Radio buttons also fire when they are deselected, so only the button that became
				// selected refills the list.
				if (btnVmPredefined.getSelection()) {
					fillVmsList(true, btnShowIncompatible.getSelection());
					validate();
				}
			}
		});
		
		btnVmCustom = new Button(originGroup, SWT.RADIO);
		btnVmCustom.setText(NLSMessages.ADDVMDialog_Custom_Button);
		btnVmCustom.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnVmCustom.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (btnVmCustom.getSelection()) {
					fillVmsList(false, btnShowIncompatible.getSelection());
					validate();
				}
			}
		});

		final Composite checkComposite = new Composite(control, SWT.NONE);
		checkComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		checkComposite.setLayout(new GridLayout());
		
		btnShowIncompatible = new Button(checkComposite, SWT.CHECK);
		btnShowIncompatible.setText(NLSMessages.ADDVMDialog_Incompatible_Button);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = 3;
		btnShowIncompatible.setLayoutData(gridData);
		btnShowIncompatible.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fillVmsList(btnVmPredefined.getSelection(), btnShowIncompatible.getSelection());
				validate();
			}
		});

		typeLabel       = new Label(control, SWT.BEGINNING);
		// Read-only, so a selection index always refers to an entry in items.
		typeCombo 	    = new Combo(control, SWT.DROP_DOWN | SWT.READ_ONLY);
		
		locationLabel = new Label(control, SWT.BEGINNING);
		locationText  = new Text(control, SWT.SINGLE | SWT.BORDER);
		browseButton  = new Button(control, SWT.PUSH);
		
		nameLabel = new Label(control, SWT.BEGINNING);
		nameText = new Text(control, SWT.SINGLE | SWT.BORDER);
		
		typeLabel.setLayoutData(new GridData(GridData.BEGINNING));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		typeCombo.setLayoutData(gd);
		
		nameLabel.setLayoutData(new GridData(GridData.BEGINNING));
		GridData nameGd = new GridData(GridData.FILL_HORIZONTAL);
		nameGd.horizontalSpan = 2;
		nameText.setLayoutData(nameGd);

		locationLabel.setLayoutData(new GridData(GridData.BEGINNING));
		locationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		browseButton.setLayoutData(new GridData(GridData.END));

		typeLabel.setText(NLSMessages.ADDVMDialog_Type_Label);
		locationLabel.setText(NLSMessages.ADDVMDialog_Location_Label);
		nameLabel.setText(NLSMessages.ADDVMDialog_Name_Label);
		browseButton.setText(NLSMessages.ADDVMDialog_Browse_Button);
		
		// add listeners
		typeCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				updateCustomVmControls();
				validate();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				updateCustomVmControls();
				validate();
			}
		});

		locationText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		browseButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				openFolderDialog();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				openFolderDialog();
			}

			private void openFolderDialog() {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				// The chooser starts at whatever path is typed; cancelling returns null and leaves
				// the field unchanged.
				dialog.setFilterPath(locationText.getText());
				dialog.setText(NLSMessages.ADDVMDialog_Directory_Title);
				String folder = dialog.open();
				if (folder != null) {
					locationText.setText(folder);
				}
			}
		});

		// initialize dialog controls
		initializeIncludedVms();
		initializeSupportedVms();
		initializeVmsList();
		
		return main;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getDialogBoundsSettings()
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		return settings;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getShellStyle()
	 */
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// With no selection, vmModel stays as it was. A custom choice becomes a new VM built
			// from the selected template and the trimmed location, named with the name text as
			// typed. A predefined choice is returned as the same instance.
			int index = typeCombo.getSelectionIndex();
			if(index > -1) {
				VMModel selected = items.get(index);
				if(isCustomVm(selected)) {
					vmModel = ModelFactory.createVM(selected, locationText.getText().trim());
					vmModel.setAttribute("com.zalnoren.tools.builder.nameAttribute", nameText.getText());
				} else {
					vmModel = selected;
				}
			}
		}
		
		super.buttonPressed(buttonId);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Calls to validate made while the dialog area was built returned early because no OK
		// button existed yet, so the OK state is set here once it does.
		validate();
	}
	
	// helper methods
	/**
	 * @return selected VMModel
	 */
	public VMModel getVMModel() {
		
		return vmModel;
	}

	/**
	 * Falls back to custom mode in two cases. With no included VMs at all, the predefined button
	 * is also disabled. When included VMs exist but the filter hides all of them, the button stays
	 * enabled so it can be picked again, for instance after ticking the incompatible checkbox.
	 */
	private void initializeVmsList() {
		if(includedVMS.isEmpty()) {
			deselectVmPredefinedBtn(false);
		} else {
			fillVmsList(true, btnShowIncompatible.getSelection());
			if(items.isEmpty()) {
				deselectVmPredefinedBtn(true);		
			}
		}
	}
	
	private void deselectVmPredefinedBtn(boolean enabled) {
		btnVmPredefined.setSelection(false);
		btnVmPredefined.setEnabled(enabled);
		btnVmCustom.setSelection(true);
		fillVmsList(false, btnShowIncompatible.getSelection());
		validate();
	}
	
	private void initializeIncludedVms() {
		List<VMComponent> vmsIncluded;
		try {
			// A CoreException is logged and treated as an empty list, so the dialog still opens.
			vmsIncluded = builder.getIncludedVMs();
		} catch (CoreException e) {
			Activator.error(e.getMessage(), e);
			vmsIncluded = new ArrayList<VMComponent>();
		}
		List<VMModel> addedVM = model.getComponents(VMModel.class);
		for (VMComponent included : vmsIncluded) {
			boolean add = true;
			for (VMModel added : addedVM) {
				// An included VM is left out when the model already holds one with an equal
				// location and an equal attribute map.
				if(safeEquals(added.getLocation(), included.getLocation())
						&& safeEquals(added.getAttributes(), included.getAttributes())) {
							add = false;
							break;
				}
			}
			if (add) {
				VMModel vm = ModelFactory.createVM(included);
				vm.setAttribute("com.zalnoren.tools.builder.idAttribute",
						included.getAttribute("com.zalnoren.tools.builder.idAttribute"));
				includedVMS.addElement(vm);
			}
		}
	}
	
	private void initializeSupportedVms() {
		// A set, so a script returned for several platforms yields only one entry.
		Set<ScriptComponent> vmsSupported = new HashSet<ScriptComponent>();
		try {
			List<PlatformComponent> platforms = model.getComponents(PlatformComponent.class);
			for (PlatformComponent platform : platforms) {
				vmsSupported.addAll(builder.getSupportedVMs(platform));
			}
			for (ScriptComponent supported : vmsSupported) {
				// Each script becomes a placeholder VM that is named after the script, marked as
				// an external JRE, and holds the script's id as its script reference.
				VMModel vm = ModelFactory.createVM((String) null);
				vm.setAttribute("com.zalnoren.tools.builder.nameAttribute", supported.getName());
				vm.setAttribute("com.zalnoren.tools.builder.externalJre", Boolean.TRUE);
				vm.setAttribute("com.zalnoren.tools.builder.scriptReference",
						supported.getAttribute("com.zalnoren.tools.builder.idAttribute"));
				supportedVMS.addElement(vm);
			}
		} catch (CoreException e) {
			// An exception from any platform is logged and ends both loops; entries added before
			// it stay.
			Activator.error(e.getMessage(), e);
		}
	}
	
	private void fillVmsList(boolean showIncluded, boolean showIncompatible) {
		// Rebuilds items and the combo from scratch. The first entry is selected, or none when the
		// list is empty, and the custom fields are then updated for that selection.
		items.clear();
		
		if(showIncluded) {
			for (VMModel vm : includedVMS) {
				if (showIncompatible || isCompatibleVm(vm)) {
					items.add(vm);
				}
			}
		} else {
			for (VMModel vm : supportedVMS) {
				if (showIncompatible || isCompatibleVm(vm)) {
					items.add(vm);
				}
			}
		}
		
		List<String> names = new ArrayList<String>();
		for (VMModel vm :  items) {
			names.add(vm.getName());
		}
		
		typeCombo.setItems(names.toArray(new String[names.size()]));
		if(typeCombo.getItemCount() > 0) {
			typeCombo.select(0);		
		}
		
		updateCustomVmControls();
	}
	
	/**
	 * A VM passes when supportedVMS contains it. Otherwise its scriptReference must equal that of
	 * some supported VM, with null matching null, and at least one platform must match: its cpu
	 * and os, where set, must each occur case-insensitively inside some attribute value. Example:
	 * a platform with cpu x86 matches a VM whose attribute value is Linux-X86_64, because the
	 * lowercased value contains x86. Entries of supportedVMS pass the first test, so in custom
	 * mode the checkbox leaves the list unchanged.
	 */
	private boolean isCompatibleVm(VMModel vm) {
		if (supportedVMS.contains(vm)) {
			return true;
		}
		Object sr = vm.getAttribute("com.zalnoren.tools.builder.scriptReference");
		boolean scriptMatch = false;
		for (VMModel supported : supportedVMS) {
			if (safeEquals(sr, supported.getAttribute("com.zalnoren.tools.builder.scriptReference"))) {
				scriptMatch = true;
				break;
			}
		}
		if (!scriptMatch) {
			return false;
		}
		
		Map<String, Object> attributes = vm.getAttributes();
		List<PlatformComponent> platforms = model.getComponents(PlatformComponent.class);
		for (PlatformComponent platform : platforms) {
			String cpu = (String) platform.getAttribute("com.zalnoren.tools.builder.platformComponent.cpu");
			if(cpu != null && !containsInAttr(attributes, cpu)) {
				continue;
			}
			String os = (String) platform.getAttribute("com.zalnoren.tools.builder.platformComponent.os");
			if(os != null && !containsInAttr(attributes, os)) {
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Null-safe equality: the same reference or two nulls count as equal, and a single null does
	 * not.
	 */
	private static boolean safeEquals(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		} else if (obj1 == null || obj2 == null) {
			return false;
		}
		return obj1.equals(obj2);
	}

	/**
	 * Case-insensitive substring test of str against the string form of each attribute value; an
	 * empty map gives false.
	 */
	private static boolean containsInAttr(Map<String, Object> attributes, String str) {
		str = str.toLowerCase();
		for (Object val : attributes.values()) {
			String s = val.toString();
			if (s != null) {
				s = s.toLowerCase();
			} else {
				continue;
			}
			if (s.indexOf(str) >= 0) {
				return true;
			}
		}
		return false;
	}

	private void validate() {
		if (validating) {
			return;
		}
		
		if(getButton(IDialogConstants.OK_ID) == null) {
			return;
		}
		
		validating = true;

		// The checks run in order and the first failure decides. No selection fails. A predefined
		// VM then passes at once. A custom VM needs a non-blank name and a location that names an
		// existing directory.
		int index = typeCombo.getSelectionIndex();
		if (index == -1) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			setErrorMessage(NLSMessages.ADDVMDialog_Empty_Type_Error);
		} else if (!isCustomVm(items.get(index))) {
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			setErrorMessage(null);
		} else if (nameText.getText().trim().equals("")) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			setErrorMessage(NLSMessages.ADDVMDialog_Empty_Name_Error);
		} else if(!new File(locationText.getText().trim()).isDirectory()) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			setErrorMessage(NLSMessages.ADDVMDialog_Incorrect_Location_Error);
		} else {
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			setErrorMessage(null);
		}
		
		validating = false;
	}
	
	private void updateCustomVmControls() {
		int index = typeCombo.getSelectionIndex();
		// Location, name and browse are enabled only for a custom selection. Otherwise the fields
		// are cleared, which fires their modify listeners and so calls validate.
		boolean customVm = index > -1 && isCustomVm(items.get(index));
		locationText.setEnabled(customVm);
		nameText.setEnabled(customVm);
		browseButton.setEnabled(customVm);
		if (!customVm) {
			locationText.setText("");
			nameText.setText("");
		}
	}

	private boolean isCustomVm(VMModel vm) {

		// Anything not in includedVMS counts as custom, which covers every entry built from a
		// supported script.
		return !includedVMS.contains(vm);
	}
}

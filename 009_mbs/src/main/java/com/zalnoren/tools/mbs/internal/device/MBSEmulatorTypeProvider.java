/*
 * Supplies the launch-dialog panel for the emulator device type: a target-image combo with a
 * Customize link, a JRE combo with a button for the installed-JREs preference page, and a
 * clear-storage checkbox. Saved settings flow from a launch configuration through initializeFrom
 * into fields, and refresh pushes them into the widgets. User edits flow back through modifyText
 * and commit into the same fields, and performApply writes them to the working copy. createPanel
 * must run first so the widgets and the image builder exist; until then setJREs and setTemplates
 * return without doing anything.
 */
package com.zalnoren.tools.mbs.internal.device;

import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.UIHelper;
import com.zalnoren.tools.mbs.internal.MBSPlugin;
import com.zalnoren.tools.rlauncher.devicetype.DeviceTypePanelContainer;
import com.zalnoren.tools.rlauncher.devicetype.DeviceTypeProvider;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Provides and saves the device data that should be used for launching the MBS Emulator.
 */
public final class MBSEmulatorTypeProvider implements DeviceTypeProvider, SelectionListener, ModifyListener {

	/**
	 * Stored template value for a user-defined image; also the fallback in initializeFrom when the
	 * configuration has no template attribute, and combo text equal to it is ignored by
	 * modifyText.
	 */
	public static final String CUSTOM_TEMPLATE = "";
	
	protected static final String DEFAULT_TEMPLATE_LABEL = "<Default>";
	protected static final String EMPTY_TEMPLATE_LABEL = "<Empty>";
	protected static final String CUSTOM_TEMPLATE_LABEL = "<Custom>";
	/**
	 * Matched against each launch-dialog tab's id when the Customize link is clicked.
	 */
	protected static final String ADVANCED_TAB_ID = "com.zalnoren.tools.mbs.tabprovider";

	private Combo jreCombo;
	private DeviceTypePanelContainer container;
	/**
	 * Installed VMs sorted by name, filled by initJREsData; combo item i shows fVMs[i], so
	 * jreIndex indexes both.
	 */
	private IVMInstall[] fVMs;
	/**
	 * Sorted position of the wanted JRE, or -1 when initJREsData finds no matching name;
	 * modifyText compares against it to ignore events that leave the selection unchanged.
	 */
	private int jreIndex = 0;
	private Link advancedLink;
	
	/**
	 * Portable JRE container path as saved in the configuration; null makes initJREsData look for
	 * the workspace default VM.
	 */
	private String jre;
	private Button jrePrefButton;

	private Combo templateCombo;
	private List<ImageDescription> descriptions;
	private ImageDescription defaultDescription;
	private String bundlesTemplate;
	private Button clearStorageCheck;
	private boolean isClearStorage = true; 
	private ImageBuilder builder;
	/**
	 * Once set, this blocks further builder fetches and makes isContentValid report it.
	 */
	private Exception builderFailure;

	public void initializeFrom(ILaunchConfiguration configuration) throws CoreException {
		// is selected configuration compliant with mbs ?
		String transportType = configuration.getAttribute("mtoolkit.rlauncher.transport.type", (String) null);
		// Configurations of another transport type are left untouched, so the fields keep their
		// current values.
		if (transportType == null || !transportType.equals("mbs")) {
			return;
		}
		
		jre = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, (String) null);
		bundlesTemplate = configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", CUSTOM_TEMPLATE);
		// Clear storage defaults to on when the attribute is absent.
		isClearStorage = configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.clear_storage", true);
		// Rebuilds the JRE list and template combo from the fields just read; widget updates are
		// skipped if createPanel has not run.
		refresh();
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
		// Only the JRE data is rebuilt; no attributes are written to the configuration here.
		initJREsData();		
		setJREs();
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
		// Pulls checkbox and JRE combo state into the fields first, so the attributes below match
		// the widgets; bundlesTemplate is already kept current by modifyText.
		commit();

		configuration.setAttribute("mtoolkit.rlauncher.transport.type", 
										"mbs");
		// The transport id is the configuration's own name.
		configuration.setAttribute("mtoolkit.rlauncher.transport.id", 
										configuration.getName());
		
        configuration.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", bundlesTemplate);
		configuration.setAttribute("mtoolkit.rlauncher.mbsemulator.clear_storage", isClearStorage); 
        
        configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, jre);
	}

	public Control createPanel(Composite parent, DeviceTypePanelContainer listener) throws CoreException {
		container = listener;
		try {
			// The builder must exist before setTemplates runs; a CoreException is recorded so
			// isContentValid keeps reporting it, then rethrown.
			initializeImageBuilder(listener.getLaunchDialog());
		} catch (CoreException e) {
			builderFailure = e;
			throw e;
		}
		
		Composite content = new Composite(parent, SWT.NONE);
		// Three columns: the template row is label, combo, link and the JRE row is label, combo,
		// button.
		GridLayout groupLayout = new GridLayout(3, false);
		content.setLayout(groupLayout);
		
		createTemplateSection(content);

		Label jreLabel = new Label(content, SWT.NONE);
		jreLabel.setText("JRE:");		
		jreLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		jreCombo = new Combo(content, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		jreCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Does nothing if initJREsData has not run yet; the calls at the end of this method fill
		// the combo in any case.
		setJREs();
		jreCombo.addModifyListener(this);

		jrePrefButton = new Button(content, SWT.NONE);
		jrePrefButton.setText("Installed JREs...");
		jrePrefButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		jrePrefButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String id = "org.eclipse.jdt.debug.ui.preferences.VMPreferencePage";
				// On OK the VM list is rebuilt so added or removed installs appear, and the saved
				// jre is used to pick the selection again.
				if (PreferencesUtil.createPreferenceDialogOn(jreCombo.getShell(), id, new String[]{id}, null).open() == Window.OK) {
					initJREsData();
					setJREs();
				}
			}
		});
		
		clearStorageCheck = new Button(content, SWT.CHECK);
		clearStorageCheck.setText("Clear storage");
		clearStorageCheck.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		clearStorageCheck.setSelection(isClearStorage);
		clearStorageCheck.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// Only the dialog is refreshed here; the checkbox value reaches isClearStorage at
				// the next commit.
				container.updateDialog();
			}
		});
		
		// Widgets are populated last, once every combo exists, from whatever jre and
		// bundlesTemplate were read earlier.
		initJREsData();
		setJREs();
		setTemplates();
		
		return content;
	}

	public String isContentValid(ILaunchConfiguration launchConfig) {
		if (builderFailure != null) {
			// A recorded builder failure takes precedence over all other checks; an exception
			// without a message gets the generic text.
			return builderFailure.getMessage() != null ? builderFailure.getMessage() : "OSGi Runtime has not been loaded";
		}
		
		if (builder == null) {
			return "OSGi Runtime has not been loaded";
		}
		
		// check jre is not empty
		jreCombo.select(jreCombo.getSelectionIndex());
		// Empty text means no JRE item is selected, for example when jreIndex was -1.
		if (jreCombo.getText().length() == 0) {
			return "Please select existing JRE";
		}
		
		// check template is specified
		if (templateCombo.getText().length() == 0) {
			return "Please select image template";
		}
		// Null signals valid content.
		return null;
	}

	public void modifyText(ModifyEvent e) {
		if (e.getSource() == jreCombo) {
			int index = jreCombo.getSelectionIndex();
			// Index -1 or the already-stored index is ignored, so refills that keep the same
			// selection neither re-commit nor refresh the dialog.
			if (index != -1 && index != jreIndex) {
				jreIndex = index;
				commit();
				container.updateDialog();
			}
		} else if (e.getSource() == templateCombo) {
			String template = templateCombo.getText();
			// Text equal to CUSTOM_TEMPLATE is treated as no selection and ignored.
			if (CUSTOM_TEMPLATE.equals(template)) {
				// nothing selected yet
				return;
			}
			if (DEFAULT_TEMPLATE_LABEL.equals(template)) {
				bundlesTemplate = DEFAULT_TEMPLATE_LABEL;
			} else if (EMPTY_TEMPLATE_LABEL.equals(template)) {
				// The empty image is saved under its own marker rather than its label.
				bundlesTemplate = "<none>";
			} else if (CUSTOM_TEMPLATE_LABEL.equals(template)) {
				bundlesTemplate = CUSTOM_TEMPLATE;
			} else {
				// For a listed image, the decoded location that setTemplates stored under
				// location.<index> is turned back into a URI string; for example the fourth item
				// has index 3 and key location.3. A missing key falls back to CUSTOM_TEMPLATE.
				String location = (String) templateCombo
						.getData("location." + templateCombo.getSelectionIndex());
				try {
					bundlesTemplate = location != null ? ModelHelper
							.uriFromString(location).toString() : CUSTOM_TEMPLATE;
				} catch (URISyntaxException e1) {
					// On a malformed location the error is logged and bundlesTemplate keeps its
					// previous value.
					MBSPlugin.error(e1.getMessage(), e1);
				}
			}
			
			container.updateDialog();
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	public void widgetSelected(SelectionEvent e) {
		// Only the Customize link is handled: it switches the launch dialog to the tab whose id
		// equals ADVANCED_TAB_ID.
		if (e.getSource() == advancedLink) {
			// activate advanced tab
			ILaunchConfigurationDialog lDialog = container.getLaunchDialog();
			ILaunchConfigurationTab[] tabs = lDialog.getTabs();
			for (int i = 0; i < tabs.length; i++) {
				AbstractLaunchConfigurationTab tab = (AbstractLaunchConfigurationTab) tabs[i];
				if (ADVANCED_TAB_ID.equals(tab.getId())) {
					lDialog.setActiveTab(tab);				
				}
			}
			return;
		}
	}

	private void createTemplateSection(Composite parent) {
		Label jreLabel = new Label(parent, SWT.NONE);
		jreLabel.setText("Target Image:");
		jreLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		templateCombo = new Combo(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY );

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        // Preferred width of 350 pixels; the combo still takes extra horizontal space because of
        // the grab flag.
        data.widthHint = 350;
        
		templateCombo.setLayoutData(data);
		// Template choices arrive in modifyText through this object.
		templateCombo.addModifyListener(this);		

		advancedLink = new Link(parent, SWT.NONE);
		advancedLink.setText("<a>Customize...</a>");
		// Link clicks arrive in widgetSelected.
		advancedLink.addSelectionListener(this);
	}

	private void setTemplates() {
		// Skipped until both the builder and the combo exist, which is after createPanel.
		if (builder == null || templateCombo == null) {
			return;
		}
		descriptions = builder.listDescriptions();
		defaultDescription = builder.getDefaultDescription();
		// With no saved template, the builder's default image location is used, or else the
		// default label.
		if (bundlesTemplate == null) {
			if (defaultDescription != null) {
				bundlesTemplate = defaultDescription.getLocation();
			} else {
				bundlesTemplate = DEFAULT_TEMPLATE_LABEL;
			}
		}

		// With no images listed, only the custom entry is offered and selected, whatever the saved
		// template.
		if (descriptions == null || descriptions.size() == 0) {
			templateCombo.setItems(new String[]{ CUSTOM_TEMPLATE_LABEL });
			templateCombo.select(0);
			return;
		}

		int size = descriptions.size();
		// Entries 0 to 2 are the fixed labels and image i goes at i + 3; for example, two images
		// give five items, at indices 3 and 4.
		String[] items = new String[size + 3];
		items[0] = DEFAULT_TEMPLATE_LABEL;
		items[1] = EMPTY_TEMPLATE_LABEL;
		items[2] = CUSTOM_TEMPLATE_LABEL;
		String decodedBundleTemplate = null;
		try {
			// Saved templates are URI-encoded while combo data holds decoded locations, so the
			// comparison below uses decoded forms; if decoding fails the raw value is compared.
			decodedBundleTemplate = ModelHelper.decodeURI(bundlesTemplate);
		} catch (URISyntaxException e) {				
			decodedBundleTemplate = bundlesTemplate;
		}
		int selectIndex = 0; // shall select default one
		if (defaultDescription != null) {
			// Starts at the builder default image's position shifted past the three fixed entries;
			// a location match in the loop overrides it.
			selectIndex = descriptions.indexOf(defaultDescription) + 3;
		}
		for (int i = 0; i < size; i++) {
			ImageDescriptionModel image = (ImageDescriptionModel) descriptions.get(i);

			String location = image.getLocation();
			if (location == null) {
				// Images without a location show, and store as data, this placeholder.
				location = "<not defined>";
			} else {
				try {
					location = ModelHelper.decodeURI(location);
				} catch (URISyntaxException e) {
					MBSPlugin.error(e.getMessage(), e);
				}
			}
			String name = image.getName();
			int index = i + 3;
			// The image name is shown when present, otherwise its location.
			items[index] = name != null ? name : location;
			templateCombo.setData("location." + index, location);
			// If several images share the saved location, the last one wins.
			if (location.equals(decodedBundleTemplate)) {
				selectIndex = index;
			}
		}
		templateCombo.setItems(items);
		// Marker values select their fixed label by text; any other value selects the index found
		// above.
		if (DEFAULT_TEMPLATE_LABEL.equals(bundlesTemplate)) {
			templateCombo.setText(DEFAULT_TEMPLATE_LABEL);
		} else if ("<none>".equals(bundlesTemplate)) {
			templateCombo.setText(EMPTY_TEMPLATE_LABEL);
		} else if (CUSTOM_TEMPLATE.equals(bundlesTemplate)) {
			templateCombo.setText(CUSTOM_TEMPLATE_LABEL);
		} else {
			templateCombo.select(selectIndex);
		}		
	}
	
	private void initJREsData() {
        // Reset so that only the first matching name below sets the index.
        jreIndex = -1;
        
        String vmInstallName;

        List<VMStandin> standins = new ArrayList<VMStandin>();
        IVMInstallType[] types = JavaRuntime.getVMInstallTypes();
        
        // Without a saved JRE, the workspace default VM's name is searched for; otherwise the name
        // that the container path resolves to.
        if (jre == null) {
        	vmInstallName = JavaRuntime.getDefaultVMInstall().getName();
        } else {
            IPath jrePath = Path.fromPortableString(jre);
            vmInstallName = JavaRuntime.getVMInstallName(jrePath);
        }
        for (int i = 0; i < types.length; i++) {
            IVMInstallType type = types[i];
            IVMInstall[] installs = type.getVMInstalls();
            for (int j= 0; j < installs.length; j++) {
                IVMInstall install = installs[j];
				// Each install of every install type is wrapped in a VMStandin before sorting.
				standins.add(new VMStandin(install));
            }
        }
        // Case-insensitive name order with unnamed VMs first; for example null, "JRE 8" and "jdk"
        // sort as null, "jdk", "JRE 8".
        Collections.sort(standins, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                IVMInstall vm1 = (IVMInstall) o1;
                IVMInstall vm2 = (IVMInstall) o2;
                if (vm1.getName() == null) {
					return vm2.getName() == null ? 0 : -1;
				} else if (vm2.getName() == null) {
					return 1;
				} else {
					return vm1.getName().compareToIgnoreCase(vm2.getName());
				}
            }
        });
        
        // jreIndex becomes the sorted position of the first VM whose name equals the wanted name,
        // or stays -1.
        for (int j = 0; j < standins.size(); j++) {
            IVMInstall install = (IVMInstall) standins.get(j);
            if (jreIndex == -1 && install.getName().equals(vmInstallName)) {
                jreIndex = j;
            }
		}
        
        fVMs = standins.toArray(new IVMInstall[standins.size()]);        
	}
	
    private void setJREs() {
        if (fVMs == null || jreCombo == null) {
            return;
        }
        // Items are rebuilt in fVMs order so combo positions match jreIndex.
        jreCombo.removeAll();
        for (int i = 0; i < fVMs.length; i++) {
            jreCombo.add(fVMs[i].getName());
        }
        jreCombo.update();
        jreCombo.layout();
        // With jreIndex -1 nothing is selected after removeAll, so the combo text stays empty.
        jreCombo.select(jreIndex);
    }

    private void refresh() {
		initJREsData();
		setJREs();
		setTemplates();
		// The checkbox exists only after createPanel.
		if (clearStorageCheck != null) {
			clearStorageCheck.setSelection(isClearStorage);
		}
    }

	private void commitJRESection() {
		if (jreCombo == null) {
            return;
        }
        IVMInstall install = null;
        // The chosen name is resolved by scanning installs of every type, stopping at the first
        // match; no selection, empty text or no match falls back to the workspace default VM.
        if (jreCombo.getSelectionIndex() != -1) {
            String jreName = jreCombo.getText();
            if (jreName.length() > 0) {
                IVMInstallType[] types = JavaRuntime.getVMInstallTypes();
                for (int i = 0; i < types.length; i++) {
                    IVMInstallType type = types[i];
                    IVMInstall[] installs = type.getVMInstalls();
                    for (int j = 0; j < installs.length; j++) {
                        if (jreName.equals(installs[j].getName())) {
                            install = installs[j];
                            break;
                        }
                    }
                    if (install != null) {
                        break;
                    }
                }
            }
        }
        if (install == null) {
            install = JavaRuntime.getDefaultVMInstall();
        }
        
        // Saved in portable form, the same form initJREsData parses back with
        // Path.fromPortableString.
        IPath jrePath = JavaRuntime.newJREContainerPath(install);
        jre = jrePath.toPortableString();
	}
	
	private void commit() {
		// Checkbox state reaches the field only here, before performApply writes it.
		if (clearStorageCheck != null) {
			isClearStorage = clearStorageCheck.getSelection();
		}
		commitJRESection();
	}
	
	private void initializeImageBuilder(IRunnableContext context) throws CoreException {
		// Fetched at most once: an existing builder or a recorded failure skips the call.
		// Cancellation is recorded instead of thrown, so createPanel carries on and isContentValid
		// reports it.
		if (builder == null && builderFailure == null) {
			try {
				builder = UIHelper.retrieveDefaultBuilder(context, false);
			} catch (OperationCanceledException e) {
				builderFailure = e;
			}
		}
	}

}

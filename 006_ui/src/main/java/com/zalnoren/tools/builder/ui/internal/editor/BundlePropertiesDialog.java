/*
 * Shows a resizable dialog for editing the start level, activation policy and, when enabled, the
 * boot ini file of one or more bundles, and for picking a replacement bundle when exactly one is
 * edited. createDialogArea builds a four-column grid and then calls initialize, which preselects
 * each value only when every given bundle shares it. Modify listeners copy the user's choices into
 * fields, which callers read through the getters after the dialog closes. A field stays null until
 * its control is changed, so a caller can tell which properties were set.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.common.ui.UIUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Represents properties of a bundle
 */
public final class BundlePropertiesDialog extends TitleAreaDialog {
	
	/** The activation policies map. */
	private static final Map<String, String> ACTIVATION_POLICIES = new LinkedHashMap<String, String>();
	static {
		// LinkedHashMap keeps this insertion order, so the combo lists the labels in this order.
		// Keys are the stored policy values and values are the shown labels; the combo's listener
		// maps a label back to its key by searching the values.
		ACTIVATION_POLICIES.put("true", NLSMessages.BundlePropertiesDialog_Start_Policy); //$NON-NLS-1$
		ACTIVATION_POLICIES.put("false", NLSMessages.BundlePropertiesDialog_No_Policy); //$NON-NLS-1$
		ACTIVATION_POLICIES.put("lazy", NLSMessages.BundlePropertiesDialog_Lazy_Policy); //$NON-NLS-1$
		ACTIVATION_POLICIES.put("no_install", NLSMessages.BundlePropertiesDialog_No_Install_Policy); //$NON-NLS-1$
	}

	/** The start level spinner. */
	private Spinner spinnerStartLevel;
	/** The activation policies combo. */
	private Combo comboActivation;
	/** The inifile combo. */
	private Combo comboInifile;
	/** The browse bundle button. */
	private Button browseBundle;

	/** The model path image description. */
	private final ImageDescriptionModel model;
	/** List of selected bundles */
	private final List<BundleModel> bundles;
	/** The bounds settings. */
	private final IDialogSettings settings;

	/** Bundle related fields. */
	private Integer startLevel;
	/**
	 * Each of these holds the user's choice and stays null until its control fires a modify event;
	 * bundle is set only by the browse action.
	 */
	private String iniFile;
	private String activationPolicy;
	private List<String> bootInis;
	private BundleModel bundle;

	/** The name label. */
	private Text bundleNameLabel;

	/**
	 * Instantiates a new bundle properties dialog.
	 * 
	 * @param shell
	 *            the shell
	 * @param bundles
	 *            the bundles whose properties are edited
	 * @param bootInis
	 *            the available boot ini files
	 * @param model
	 *            the image description model
	 */
	public BundlePropertiesDialog(final Shell shell, final List<BundleModel> bundles, final List<String> bootInis, final ImageDescriptionModel model) {
		super(shell);

		// The settings section is keyed by this class name and created on first use;
		// getDialogBoundsSettings returns it so JFace can store and restore this dialog's size and
		// location.
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		IDialogSettings uiSettings = settings.getSection(BundlePropertiesDialog.class.getName());
		if (uiSettings == null) {
			uiSettings = settings.addNewSection(BundlePropertiesDialog.class.getName());
		}

		this.settings = uiSettings;
		this.bundles = bundles;
		this.bootInis = bootInis;
		this.model = model;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Links the dialog area to its help context id so context help opens the matching page.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.builder.bundle_props_dialog");

		Composite control = (Composite) super.createDialogArea(parent);

		setTitle(NLSMessages.BundlePropertiesDialog_Bundle_Properties_Title);
		setMessage(NLSMessages.BundlePropertiesDialog_Bundle_Properties_Message);
		getShell().setText(NLSMessages.BundlePropertiesDialog_Bundle_Properties_Title);

		Composite container = new Composite(control, SWT.NONE);
		// Four columns: each label takes one column and its control spans the other three, while
		// the bundle row uses label (1), name field (2) and browse button (1).
		container.setLayout(new GridLayout(4, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gridData);

		// The bundle row and its browse button appear only for a single bundle, so bundleNameLabel
		// and browseBundle stay null otherwise.
		if (bundles.size() == 1) {
			addSelectBundleSection(container, bundles.get(0));
		}
		Label lblStartLevel = new Label(container, SWT.NONE);
		lblStartLevel.setLayoutData(new GridData());
		lblStartLevel.setText(NLSMessages.BundlePropertiesDialog_Start_Level_Label);
		spinnerStartLevel = new Spinner(container, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gridData.widthHint = 90;
		gridData.horizontalSpan = 3;
		spinnerStartLevel.setLayoutData(gridData);
		spinnerStartLevel.setMinimum(0);
		spinnerStartLevel.setMaximum(Integer.MAX_VALUE);
		spinnerStartLevel.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					// Text that does not parse keeps the previous startLevel.
					startLevel = Integer.parseInt(spinnerStartLevel.getText());
				} catch (NumberFormatException ex) {
					// ignore
				}
			}
		});

		Label lblActivation = new Label(container, SWT.NONE);
		lblActivation.setLayoutData(new GridData());
		lblActivation.setText(NLSMessages.BundlePropertiesDialog_Activation_Label);
		comboActivation = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Uses the same layout settings as the spinner (span 3, width hint 90), so each combo fills
		// the rest of its row at the same width.
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gridData.widthHint = 90;
		gridData.horizontalSpan = 3;
		comboActivation.setLayoutData(gridData);
		for (String policyName : ACTIVATION_POLICIES.values()) {
			comboActivation.add(policyName);
		}
		comboActivation.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Reverse lookup from the shown label to the policy key; the break stops at the
				// first label that matches.
				for (Map.Entry<String, String> entry : ACTIVATION_POLICIES.entrySet()) {
					if (comboActivation.getText().equals(entry.getValue())) {
						activationPolicy = entry.getKey();
						break;
					}
				}
			}
		});

		// The ini row is built only when this flag is set; otherwise comboInifile stays null,
		// which initialize checks before using it.
		if (Activator.BOOT_INI_UI) {
			Label lblInifile = new Label(container, SWT.NONE);
			lblInifile.setLayoutData(new GridData());
			lblInifile.setText(NLSMessages.BundlePropertiesDialog_IniFile);
			comboInifile = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
			gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			gridData.widthHint = 90;
			gridData.horizontalSpan = 3;
			comboInifile.setLayoutData(gridData);
			// The leading blank entry lets the user choose no ini file; the listener below turns
			// blank or whitespace-only text into null.
			comboInifile.add(""); //$NON-NLS-1$
			for (String iniFileName : bootInis) {
				comboInifile.add(iniFileName);
			}
			comboInifile.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					String text = comboInifile.getText().trim();
					if (text.length() > 0) {
						iniFile = text;
					} else {
						iniFile = null;
					}
				}
			});
		}

		// Must run after all controls exist, since it selects items in the spinner and combos and
		// may remove combo items.
		initialize();

		return control;
	}

	/**
	 * Adds the <code>Select Bundle</code> section.
	 * 
	 * @param container
	 *            the parent of the new section
	 */
	private void addSelectBundleSection(Composite container, BundleModel bundleModel) {
		Label bundleLabel = new Label(container, SWT.NONE);
		bundleLabel.setLayoutData(new GridData());
		bundleLabel.setText(NLSMessages.BundlePropertiesDialog_Bundle_Label);

		bundleNameLabel = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		bundleNameLabel.setLayoutData(gridData);
		bundleNameLabel.setText(bundleModel.toString());

		browseBundle = new Button(container, SWT.NONE);
		browseBundle.setText(NLSMessages.BundlePropertiesDialog_Browse_Button);
		gridData = new GridData(SWT.END, SWT.CENTER, false, false);
		browseBundle.setLayoutData(gridData);
		browseBundle.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectBundlesAction();
			}
		});
	}

	/**
	 * Initializes this to the values provided by a set of bundles
	 */
	private void initialize() {
		// For each property, the first bundle's value is taken and then cleared to null once any
		// later bundle differs. Example: start levels 4, 4, 5 keep 4 through the second bundle and
		// become null at the third, so the spinner is not preset. The two type flags latch to true
		// once seen.
		boolean first = true;

		Integer commonStartLevel = null;
		String commonPolicy = null;
		String commonIni = null;
		boolean hasFragmentsType = false;
		boolean hasHostType = false;

		for (BundleModel bundle : bundles) {
			Integer sl = new Integer(bundle.getStartLevel());
			String ap = bundle.getActivationPolicy();
			String ini = bundle.hasBootIni() ? bundle.getBootIni() : null;
			boolean isFragment = "fragment".equals(bundle.getBundleType());
			if (!hasFragmentsType)
				hasFragmentsType = isFragment;
			if (!hasHostType)
				hasHostType = !isFragment;
			if (first) {
				commonStartLevel = sl;
				commonPolicy = ap;
				commonIni = ini;
				first = false;
			} else {
				if (commonStartLevel != null && !commonStartLevel.equals(sl)) {
					commonStartLevel = null;
				}
				if (commonPolicy != null && !commonPolicy.equals(ap)) {
					commonPolicy = null;
				}
				if (commonIni != null && !commonIni.equals(ini)) {
					commonIni = null;
				}
			}
		}
		// When every bundle is a fragment, the "true" and "lazy" labels are removed from the
		// combo, leaving "false" and "no_install".
		if (hasFragmentsType && !hasHostType) {
			comboActivation.remove(ACTIVATION_POLICIES.get("true"));
			comboActivation.remove(ACTIVATION_POLICIES.get("lazy"));
		}
		if (commonStartLevel != null) {
			spinnerStartLevel.setSelection(commonStartLevel.intValue());
		}
		if (commonPolicy != null) {
			String policyName = ACTIVATION_POLICIES.get(commonPolicy);
			// A shared policy whose value is not a key of the map leaves the combo unselected.
			if (policyName != null) {
				comboActivation.select(comboActivation.indexOf(policyName));
			}
		}
		if (commonIni != null && comboInifile != null) {
			comboInifile.setText(commonIni);
		}
	}

	/**
	 * Gets the start level, if not typed, null is returned.
	 * 
	 * @return start level
	 */
	public Integer getStartLevel() {
		return startLevel;
	}

	/**
	 * Gets the activation policy, if not typed, null is returned.
	 * 
	 * @return activation policy
	 */
	public String getActivationPolicy() {
		return activationPolicy;
	}

	/**
	 * Returns null until the ini combo is changed and when the blank entry is chosen; the combo
	 * exists only when Activator.BOOT_INI_UI is set.
	 */
	public String getBootIni() {
		return iniFile;
	}

	/**
	 * Gets the selected bundle, if not selected, null is returned.
	 * 
	 * @return bundle
	 */
	public BundleModel getSelectedBundle() {
		return bundle;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return settings;
	}

	@Override
	protected int getShellStyle() {
		// Adds SWT.RESIZE to the inherited style so the dialog can be resized.
		return super.getShellStyle() | SWT.RESIZE;
	}

	/** This method is called when the <code>browseBundle</code> button is pressed. */
	private void selectBundlesAction() {
		AddBundlesDialog dialog = new AddBundlesDialog(UIUtils.getActiveWorkbenchShell(), model, false);
		int res = dialog.open();

		// Any result other than OK, or an empty selection, keeps the current bundle. Otherwise the
		// first selected component is cast to BundleModel and its name is shown in the read-only
		// field.
		if (res == IDialogConstants.OK_ID) {
			ComponentModel[] selected = dialog.getSelected();
			if (selected.length > 0) {
				bundle = (BundleModel) selected[0];
				bundleNameLabel.setText(bundle.toString());
			}
		}
	}
}

package com.zalnoren.tools.builder.ui.internal.preferences;

import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Class that implements ImageBuilder preference page
 */
public class ImageBuilderPreferencesPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * The key under which the synchronize choice is stored. Both static accessors and the radio
	 * group use it.
	 */
	private static final String SYNCHRONIZE_BUNDLES_KEY = "com.zalnoren.tools.builder.ui.synchronizeBundles";
	/**
	 * This must be one of the three values the radio group stores: "always", "never" or "prompt".
	 */
	private static final String SYNCHRONIZE_BUNDLES_DEF = "prompt";

	private RadioGroupFieldEditor synchronizeBundlesRadioGroup;

	public Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		// Three columns put the three choices on one row, and true draws them in a group box. The
		// store keeps the second entry of each pair, not the label.
		synchronizeBundlesRadioGroup = new RadioGroupFieldEditor(
				SYNCHRONIZE_BUNDLES_KEY,
				NLSMessages.ImageBuilderPreferencesPage_SynchronizeBundlesGroup,
				3, new String[][] {
						{ NLSMessages.ImageBuilderPreferencesPage_Always,
								"always" },
						{ NLSMessages.ImageBuilderPreferencesPage_Never,
								"never" },
						{ NLSMessages.ImageBuilderPreferencesPage_Prompt,
								"prompt" } }, composite, true);
		// The store must be set before initializeControls() calls load(), or there is nothing to
		// read from.
		synchronizeBundlesRadioGroup.setPreferenceStore(store);

		initializeControls();
		return composite;
	}

	protected void initializeControls() {
		synchronizeBundlesRadioGroup.load();
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public void performDefaults() {
		// This only resets the editor. The store is not written until performOk() calls store().
		synchronizeBundlesRadioGroup.loadDefault();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		if (!isValid())
			return false;

		synchronizeBundlesRadioGroup.store();
		return super.performOk();
	}

	/**
	 * Gets the value set in the preferences page. Using the static methods is
	 * preffered than using IPreferenceStore, because this way we abstract from
	 * the storage details.
	 * 
	 * @return The set value
	 */
	public static String getSynchronizeBundles() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// When no value has been set, this returns the default that initDefaults() registered.
		return store.getString(SYNCHRONIZE_BUNDLES_KEY);
	}

	/**
	 * Sets the value that is stored in the preferences store. Using this
	 * method is preffered than manipulating the store directly, because this
	 * way we abstract from the storage details. Another reason is that the
	 * changes applied here are reflected in the preference page when it's
	 * opened
	 * 
	 * @param value
	 */
	public static void setSynchronizeBundles(String value) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(SYNCHRONIZE_BUNDLES_KEY, value);
	}

	/**
	 * Package-private, so that only the initializer calls it.
	 */
	static void initDefaults() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(SYNCHRONIZE_BUNDLES_KEY, SYNCHRONIZE_BUNDLES_DEF);
	}
}

/*
 * Preference page with one checkbox that controls whether ESAs are added automatically to the
 * local content repository. createContents loads the checkbox from autoAddToContentRepo, and
 * performOk writes it to the plugin preference store under MEMENTO_ADD_TO_CONTENT_REPO. The static
 * autoAddToContentRepo lets other code read the same setting without opening the page.
 */
package com.zalnoren.tools.builder.ui.subsystem.preferences;

import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public final class SubsystemPreferencesPage extends PreferencePage 
		implements IWorkbenchPreferencePage {
	
	/**
     * A flag indicating whether ESAs should be automatically added to the 
	 * local content repository. 
	 */
	private static final boolean ADD_TO_CONTENT_REPO_DEFAULT = true;
	/**
	 * Preference store key shared by performOk and autoAddToContentRepo.
	 */
	private static final String MEMENTO_ADD_TO_CONTENT_REPO = "auto_add_to_content_repo";
	
	private Button autoAddToContentRepository;
	
	private IPreferenceStore store;
	
	public Control createContents(Composite aParent) {
		// Kept in a field because performOk writes to it, so createContents must run before
		// performOk.
		store = Activator.getDefault().getPreferenceStore();
		
		Composite cmp = new Composite(aParent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		cmp.setLayout(layout);
		cmp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group contentRepoGroup = new Group(cmp, SWT.NONE);
		contentRepoGroup.setText(NLSMessages.SubsystemPreferencesPage_ContentRepoName);
		contentRepoGroup.setLayout(new GridLayout(2, false));
		contentRepoGroup.setLayoutData(new GridData(
				GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
		
		autoAddToContentRepository = new Button(contentRepoGroup, SWT.CHECK);
		autoAddToContentRepository.setText(NLSMessages.SubsystemPreferencesPage_AutoAddToContentRepo);
		autoAddToContentRepository.setLayoutData(new GridData(
				GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
		autoAddToContentRepository.setSelection(autoAddToContentRepo());
		
		return cmp;
	}

	public void init(IWorkbench aWorkbench) {
	}
	
	/**
	 * Only the checkbox is reset to true; the store keeps its saved value until performOk runs.
	 */
	public void performDefaults() {
		super.performDefaults();
		
		// set defaults
		autoAddToContentRepository.setSelection(ADD_TO_CONTENT_REPO_DEFAULT);
	}

	public boolean performOk() {
		if (!isValid()) {
			return false;
		}
		
		// save preferences
		store.setValue(MEMENTO_ADD_TO_CONTENT_REPO, 
				autoAddToContentRepository.getSelection());
		
		return true;
	}
	
	/**
	 * The page is valid exactly when no error message is set, and performOk saves nothing
	 * otherwise.
	 */
	public boolean isValid() {
		if (getErrorMessage() == null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean autoAddToContentRepo() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return getBoolean(store, MEMENTO_ADD_TO_CONTENT_REPO, ADD_TO_CONTENT_REPO_DEFAULT);
	}
	
	/**
	 * Registers aDefault as the store default when the current default differs, then reads the
	 * value, so a key that was never saved yields aDefault. For example, an unset boolean default
	 * reads false; with aDefault true it becomes true, and getBoolean returns true unless false
	 * was stored.
	 */
	private static boolean getBoolean(IPreferenceStore aStore, String aName, boolean aDefault) {
		boolean b = aStore.getDefaultBoolean(aName);
		if (b != aDefault) {
			aStore.setDefault(aName, aDefault);
		}
		return aStore.getBoolean(aName);
	}
}

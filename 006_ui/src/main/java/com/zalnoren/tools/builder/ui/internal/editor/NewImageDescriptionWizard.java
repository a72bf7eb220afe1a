/*
 * Creates a new ".img" image description file in the workspace and opens it in the image
 * description editor. The wizard's single page extends the standard new-file page with radio
 * buttons that choose what the new description inherits: nothing, a description listed by the
 * default image builder, or one read from an external file. The page first asks for the default
 * builder; on failure it shows a message and a link to preferences, and following the link
 * retries. When the wizard finishes, the page's getInitialContents builds the model from the
 * chosen source, names it after the file and serializes it as the file's contents.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.UIHelper;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ui.ErrorPanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Wizard with one page, created in addPages; performFinish and canFinish use that page through
 * mainPage.
 */
public final class NewImageDescriptionWizard 
//----------------------------------------------------------------------------------------
    extends BasicNewResourceWizard
  {

	/**
	 * Null until addPages runs.
	 */
	private NewComponentResourcePage mainPage;

	//------------------------------------------------------------------------------
	public void init(IWorkbench workbench,
			IStructuredSelection currentSelection) {

		super.init(workbench, currentSelection);
		setWindowTitle(NLSMessages.NewImageDescriptionWizard_New_Image_Desc);
		// Lets the wizard container show progress while the new file is being created.
		setNeedsProgressMonitor(true);
	}

	//------------------------------------------------------------------------------
	public boolean canFinish() {
		// Finishing is possible as soon as the main page is complete
		if (mainPage != null && mainPage.isPageComplete())
			return true;
		// Otherwise the base rule applies, which checks the completeness of every added page.
		return super.canFinish();
	}

	//------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public boolean performFinish() {
		IFile file;
		try {
			// getInitialContents can throw while the file is built; any exception keeps the wizard
			// open by returning false.
			file = mainPage.createNewFile();
		} catch (Exception e) {
			return false;
		}

		// The base page returns null when it could not create the file.
		if (file == null) {
			return false;
		}

		// Set editor to be opened
		String editorId = "com.zalnoren.tools.builder.ui.ImageDescriptionEditor"; //$NON-NLS-1$
		// Recording the default editor for the file makes later opens use the image description
		// editor as well.
		IDE.setDefaultEditor(file, editorId);

		// Selects the new file in the workbench's resource views.
		selectAndReveal(file);

		// There may be no active window or page; in that case the file is created but no editor
		// opens.
		IWorkbenchWindow dw = getWorkbench().getActiveWorkbenchWindow();
		try {
			if (dw != null) {
				IWorkbenchPage page = dw.getActivePage();
				if (page != null) {
					IDE.openEditor(page, file, editorId, true);
				}
			}
		} catch (PartInitException e) {
			// Shows the detailed status when the failure wraps a CoreException, and a plain
			// message otherwise.
			CoreException createException = null;
			IStatus status = e.getStatus();
			if (status != null && (status.getException() instanceof CoreException)) {
				createException = (CoreException) status.getException();
			}

			if (createException != null) {
				ErrorDialog.openError(dw.getShell(), NLSMessages.NewImageDescriptionWizard_Editor_Open_Error, e.getMessage(),
						createException.getStatus());
			} else {
				MessageDialog.openError(dw.getShell(), NLSMessages.NewImageDescriptionWizard_Editor_Open_Error,
						e.getMessage());
			}
		}

		// Returns true even when the editor failed to open, because the file already exists at
		// this point.
		return true;
	}

	//------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public void addPages() {
		mainPage = new NewComponentResourcePage(getSelection());
		addPage(mainPage);
	}

	//==============================================================================
	//==============================================================================
	static class NewComponentResourcePage extends WizardNewFileCreationPage implements SelectionListener,
			ModifyListener {

		//--------------------------------------------------------------------------
		private Button disableB;

		/**
		 * The three radio buttons disableB, workspaceB and externalB form one group, so exactly
		 * one of them is selected.
		 */
		private Button workspaceB;

		private Combo workspaceCombo;

		private Button externalB;

		private Text externalText;

		private Button browseB;

		/**
		 * Stays null when the default builder could not be loaded; setVisible, initialize and
		 * getInitialContents depend on this.
		 */
		private ImageBuilder builder;

		/**
		 * Preference page opened from the link shown when no builder is available.
		 */
		private static final String MTOOLKIT_PAGE_ID = "com.zalnoren.tools.common.ui.preferences.MToolkitPreferencePage"; //$NON-NLS-1$
		private Label linkLabel;
		private Link link;
		private Composite linkComposite;
		/**
		 * Starts true and is cleared by createAdvancedControls and disposeLink; createControl
		 * builds the standard file page only while it is true.
		 */
		private boolean doCreateParentComposite;

		//--------------------------------------------------------------------------
		/**
		 *
		 * @param selection
		 */
		public NewComponentResourcePage(IStructuredSelection selection) {
			super(NLSMessages.NewImageDescriptionWizard_New_Image_Desc, selection);
			setDescription(NLSMessages.NewImageDescriptionWizard_Create_Image_Desc_File);
			setTitle(NLSMessages.NewImageDescriptionWizard_Image_Desc);
			// The base page appends this extension when the user types a file name without it.
			setFileExtension("img"); //$NON-NLS-1$
			setImageDescriptor(UIResources.getImageDescriptor("/icons/wizban/wb_new_img_desc.gif")); //$NON-NLS-1$
			doCreateParentComposite = true;
		}

		//--------------------------------------------------------------------------
		/* (non-Javadoc)
		 * Method declared on WizardNewFileCreationPage.
		 */
		protected IStatus validateLinkedResource() {
			// Reports no problem, so linked-resource settings never block the page.
			return Status.OK_STATUS;
		}

		//--------------------------------------------------------------------------
		/* (non-Javadoc)
		 * Method declared on WizardNewFileCreationPage.
		 */
		protected boolean validatePage() {
			// The base checks of container and file name run first; inheritance is checked only
			// when they pass.
			if (!super.validatePage()) {
				return false;
			}

			/* Validate the image selected for inheritance */
			boolean result = true;
			// The workspace option needs a combo entry; index -1 means nothing is selected, for
			// example when the builder listed no descriptions.
			if (workspaceB.getSelection()) {
				if (workspaceCombo.getSelectionIndex() == -1) {
					setErrorMessage(NLSMessages.NewImageDescriptionWizard_Select_Image_For_Inherit);
					result = false;
				}
				else {
					setErrorMessage(null);
				}
			}
			else if (externalB.getSelection()) {
				// The external path must name an existing regular file; a directory or a missing
				// path is rejected.
				File fileObj = new File(externalText.getText());
				if (fileObj.exists() && fileObj.isFile()) {
					setErrorMessage(null);
				}
				else {
					setErrorMessage(NLSMessages.NewImageDescriptionWizard_Enter_Valid_Location);
					result = false;
				}
			}
			else {
				// Choosing no inheritance needs no further input.
				if (disableB.getSelection()) {
					setErrorMessage(null);
				}
			}
			return result;
		}

		//--------------------------------------------------------------------------
		/* (non-Javadoc)
		 * Method declared on WizardNewFileCreationPage.
		 */
		protected void createLinkTarget() {
		}

		//--------------------------------------------------------------------------
		public void createControl(Composite parent) {
			try {
				// Asks for the default builder each time the control is built, including the retry
				// after the preferences link.
				builder = UIHelper.retrieveDefaultBuilder(getContainer(), false);
				// On success, removes the link panel left by an earlier failed attempt.
				disposeLink();
			} catch (CoreException ce) {
				String description = NLS.bind(NLSMessages.NewImageDescriptionWizard_lblRuntime_Load_Failed,
						new Object[] { ce.getMessage() });
				// This path does not return, so the standard page below is still built while
				// doCreateParentComposite is set.
				setNoRuntimeLoaded(parent, description);
			} catch (OperationCanceledException oce) {
				// A cancelled load shows an error panel as the whole page and skips the standard
				// file controls.
				Control errorControl = showError(parent, Activator.newStatus(IStatus.ERROR,
						NLSMessages.NewImageDescriptionWizard_Runtime_Load_Canceled, oce));
				setControl(errorControl);
				return;
			}
			if (doCreateParentComposite) {
				super.createControl(parent);
			}
		}

		//--------------------------------------------------------------------------
		/**
		 * @wbp.parser.entryPoint 
		 */
		private void setNoRuntimeLoaded(Composite parent, String description) {
			// Builds the panel only once; repeated failures keep the existing label and link.
			if (link == null) {
				// Captured by the link listener so it can rebuild the page on the same parent.
				Composite finalParent = parent;
				
				linkComposite = new Composite(parent, SWT.NONE);
				GridLayout layout= new GridLayout(1, true);
				layout.verticalSpacing= 0;
				linkComposite.setLayoutData(new GridData(SWT.FILL, 0, true, false));
				linkComposite.setLayout(layout);
				// Keeps Finish disabled while no builder is available.
				setPageComplete(false);
				
				linkLabel = new Label(linkComposite, SWT.WRAP);
				linkLabel.setText(description);
				linkLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				
				link = new Link(linkComposite, SWT.NONE);
				link.setText(NLSMessages.NewImageDescriptionWizard_linkEditRuntime);
				link.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
						// The preference dialog blocks until it is closed; the page is then
						// rebuilt so changed settings can load a builder.
						PreferencesUtil.createPreferenceDialogOn(shell, MTOOLKIT_PAGE_ID, null, null)
								.open();
						/* Recreate the page */
						createControl(finalParent);
					}
				});
				setControl(linkComposite);
			}
		}

		//--------------------------------------------------------------------------
		private void disposeLink() {
			// Also clears doCreateParentComposite, so a later createControl does not call the base
			// createControl again.
			if (link != null) {
				doCreateParentComposite = false;
				link.dispose();
				link = null;

				linkComposite.setVisible(false);
				linkComposite.dispose();
			}
		}

		//--------------------------------------------------------------------------
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		//--------------------------------------------------------------------------
		public void widgetSelected(SelectionEvent e) {
			Object src = e.getSource();

			// Radio buttons send a selection event both when they are selected and when they are
			// deselected, so each companion control follows its button's state.
			if (src == workspaceB) {
				boolean enabled = workspaceB.getSelection();
				workspaceCombo.setEnabled(enabled);
			}
			else if (src == externalB) {
				boolean enabled = externalB.getSelection();
				externalText.setEnabled(enabled);
				browseB.setEnabled(enabled);
			}
			else if (src == browseB) {
				// Offers only ".img" files; the chosen path lands in externalText, whose modify
				// listener also revalidates.
				final FileDialog fd = new FileDialog(browseB.getShell(), SWT.OPEN);
				fd.setFilterExtensions(new String[] { "*.img" }); //$NON-NLS-1$
				fd.setFilterNames(new String[] { NLSMessages.NewImageDescriptionWizard_OSGI_Image_Files });
				fd.setText(NLSMessages.NewImageDescriptionWizard_Open);
				String result = fd.open();

				// The dialog returns null when cancelled, leaving the typed path unchanged.
				if (result != null) {
					externalText.setText(result);
				}
			}
			// Every selection, including the no-inheritance radio, updates Finish through
			// validatePage.
			setPageComplete(validatePage());
		}

		//--------------------------------------------------------------------------
		public void modifyText(ModifyEvent e) {
			// Revalidates as the external path is typed.
			setPageComplete(validatePage());
		}

		//--------------------------------------------------------------------------
		public void setVisible(boolean visible) {
			// Without a builder the page always stays shown, whatever is requested, so the error
			// or link panel remains visible.
			if (builder == null) {
				getControl().setVisible(true);
			}
			else {
				super.setVisible(visible);
			}
		}

		//--------------------------------------------------------------------------
		protected void createAdvancedControls(Composite parent) {
			// Runs inside the base createControl; clearing the flag keeps later createControl
			// calls from building the file page twice.
			doCreateParentComposite = false;

			// We only have the main part that needs context-sensitive help
			PlatformUI.getWorkbench().getHelpSystem()
					.setHelp(parent, "com.zalnoren.tools.builder.new_image_wizard"); //$NON-NLS-1$

			// Three columns: a radio button, its input control, and the browse button on the
			// external row.
			Group extendGroup = new Group(parent, SWT.NONE);
			extendGroup.setLayout(new GridLayout(3, false));
			extendGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			extendGroup.setText(NLSMessages.NewImageDescriptionWizard_Inherit_Image);

			// Spans the whole row because it has no input control.
			disableB = new Button(extendGroup, SWT.RADIO);
			disableB.setText(NLSMessages.NewImageDescriptionWizard_Dont_Inherit_Image);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			disableB.setLayoutData(gd);

			workspaceB = new Button(extendGroup, SWT.RADIO);
			workspaceB.setText(NLSMessages.NewImageDescriptionWizard_Workspace_Image);
			workspaceB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

			// Read-only, so only entries added by initialize can be chosen.
			workspaceCombo = new Combo(extendGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
			gd2.horizontalSpan = 2;
			workspaceCombo.setLayoutData(gd2);

			externalB = new Button(extendGroup, SWT.RADIO);
			externalB.setText(NLSMessages.NewImageDescriptionWizard_External_Image);
			externalB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

			externalText = new Text(extendGroup, SWT.SINGLE | SWT.BORDER);
			externalText.setMessage(NLSMessages.NewImageDescriptionWizard_Type_Image_Location);
			externalText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			browseB = new Button(extendGroup, SWT.PUSH);
			browseB.setText(NLSMessages.NewImageDescriptionWizard_Browse);
			browseB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));

			disableB.addSelectionListener(this);
			workspaceB.addSelectionListener(this);
			externalB.addSelectionListener(this);
			browseB.addSelectionListener(this);
			externalText.addModifyListener(this);

			// Setting a selection in code sends no event, so the enabled states are set here to
			// match the workspace option selected next.
			workspaceCombo.setEnabled(true);
			externalText.setEnabled(false);
			browseB.setEnabled(false);

			workspaceB.setSelection(true);

			// Fills the combo from the builder.
			initialize();
		}

		//------------------------------------------------------------------------------
		protected InputStream getInitialContents() {
			try {
				ImageDescriptionModel descr = null;
				// A null source means no inheritance, and a new empty model is created instead.
				ImageDescription src = getImageDescription();
				if (src != null) {
					descr = builder.createDescription(src);
				}
				else {
					descr = ModelFactory.createDescription();
					// Gives the new empty model a sorted bundle list before it is saved.
					ModelHelper.sortBundleModel(descr, true);
				}

				String name = getFileName();
				// Strips the extension without regard to case: "Base.IMG" becomes "Base", removing
				// the four characters of ".img".
				if (name.toLowerCase().endsWith(".img")) { //$NON-NLS-1$
					name = name.substring(0, name.length() - 4);
				}
				descr.setName(name);

				// Serializes the model in memory so the base page can write it as the file's
				// initial contents.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				descr.save(baos);
				return new ByteArrayInputStream(baos.toByteArray());
			} catch (CoreException ce) {
				// Logs the failure, shows it on the page and turns it into a cancellation of the
				// file creation.
				Activator.error(NLSMessages.NewImageDescriptionWizard_Failed_Contents_Creation, ce);
				setErrorMessage(NLSMessages.NewImageDescriptionWizard_Failed_Contents_Creation);
				throw new OperationCanceledException(ce.getMessage());
			}
		}

		//------------------------------------------------------------------------------
		private Control showError(Composite parent, IStatus status) {
			// Fills the parent with a panel showing the given status in place of the page
			// controls.
			ErrorPanel errorPanel = new ErrorPanel(parent, SWT.NONE, 0);
			errorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			errorPanel.setStatus(status);

			// Lays out the parent again so the new panel gets its size.
			parent.layout(true);

			setPageComplete(false);
			return errorPanel;
		}

		//------------------------------------------------------------------------------
		private void initialize() {
			// Without a builder the combo stays empty, so the workspace option fails validation.
			if (builder == null) {
				return;
			}
			List<ImageDescription> descriptions = builder.listDescriptions();
			for (ImageDescription descr : descriptions) {
				String name = descr.getName();
				// Unnamed descriptions are labelled by their decoded location, or by the raw
				// location text when it is not a valid URI.
				if (name == null) {
					try {
						name = ModelHelper.decodeURI(descr.getLocation());
					} catch (URISyntaxException e) {
						Activator.error(e.getMessage(), e);
						name = String.valueOf(descr.getLocation());
					}
				}
				addComboItem(workspaceCombo, name, descr);
			}
			// Preselects the first entry so the default workspace option is valid at once.
			if (descriptions.size() > 0) {
				workspaceCombo.select(0);
			}
		}

		//------------------------------------------------------------------------------
		private static void addComboItem(Combo combo, String label, Object obj) {
			// The object is stored under the index it will take: the third item added is kept
			// under "item.2".
			final int items = combo.getItemCount();
			combo.add(label);
			combo.setData("item." + items, obj); //$NON-NLS-1$
		}

		//------------------------------------------------------------------------------
		private static Object getComboSelectedItem(Combo combo) {
			// With no selection the index is -1, and since nothing is stored under "item.-1", null
			// is returned.
			final int selectedIdx = combo.getSelectionIndex();
			return combo.getData("item." + selectedIdx); //$NON-NLS-1$
		}

		//------------------------------------------------------------------------------
		private ImageDescription getImageDescription() throws CoreException {
			Object description = null;
			// Returns the combo's object for the workspace option, a description parsed from the
			// file for the external option, and null for no inheritance.
			if (workspaceB.getSelection()) {
				description = (ImageDescription) getComboSelectedItem(workspaceCombo);
			}
			else {
				if (externalB.getSelection()) {
					File file = new File(externalText.getText());
					FileInputStream in = null;
					try {
						in = new FileInputStream(file);
						description = builder.createDescription(in);
					} catch (FileNotFoundException e) {
						// A missing file becomes a CoreException, which getInitialContents reports
						// and turns into a cancellation.
						throw Activator.newException(IStatus.ERROR,
								NLSMessages.NewImageDescriptionWizard_External_Image_Not_Found, e);
					} finally {
						// Closes the stream whether or not parsing succeeded.
						FileUtils.close(in);
					}
				}
			}
			return (ImageDescription) description;
		}
	}
}

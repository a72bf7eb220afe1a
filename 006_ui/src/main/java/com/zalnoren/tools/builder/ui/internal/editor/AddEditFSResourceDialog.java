/*
 * Shows an add/edit dialog that builds or updates a ResourceModel from a filesystem source path
 * and a target path inside the packaged image. The file, folder and workspace handlers fill the
 * source box with a path made relative to the model's folder, and propose a target under the root
 * folder. The variables handler inserts an expression at the caret instead. Each edit of either
 * text box runs validate, which sets the title-area error and enables OK only when it finds no
 * error. Pressing OK runs commit before the dialog closes, and the client then reads getResource.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ResourceModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.common.PluginUtilities;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Dialog component used to add or edit a filesystem resource
 *
 */
public final class AddEditFSResourceDialog extends TitleAreaDialog {
	
	/**
	 * Constants
	 */
	private static final int INPUTBOX_WIDTH = 100;
	/**
	 * createContents picks between the add set and the edit set of these strings by whether
	 * resource is null.
	 */
	private static final String ADD_RESOURCE_DIALOG_TITLE = 
		NLSMessages.AddEditFSResourceDialog_Add_Dialog_Title; 
	private static final String ADD_RESOURCE_MESSAGE = 
		NLSMessages.AddEditFSResourceDialog_Add_Message;
	private static final String ADD_RESOURCE_TITLE =
		NLSMessages.AddEditFSResourceDialog_Add_Title;
	private static final String EDIT_RESOURCE_DIALOG_TITLE =
		NLSMessages.AddEditFSResourceDialog_Edit_Dialog_Title;
	private static final String EDIT_RESOURCE_MESSAGE =
		NLSMessages.AddEditFSResourceDialog_Edit_Message;
	private static final String EDIT_RESOURCE_TITLE =
		NLSMessages.AddEditFSResourceDialog_Edit_Title;
	
	/**
	 * Root folder where resources will be placed in the image
	 */
	private static final String DEFAULT_RESOURCE_ROOT_FOLDER = "machine"; //$NON-NLS-1$
	
	/**
	 * Holds the source location, normally relative to the model folder, and may contain inserted
	 * variable expressions; in edit mode it is read-only.
	 */
	private Text sourceResourceTxt;
	/**
	 * Holds the destination path inside the image; validate requires it to be relative, free of a
	 * device and free of ".." segments.
	 */
	private Text targetPathTxt;
	private Button externalFileBtn;
	private Button externalFolderBtn;
	private Button workspaceResourceBtn;
	private Button variableBtn;
	
	/**
	 * Model that contains the resource
	 */
	private final ImageDescriptionModel model;
	
	/**
	 * A section named after this class, used only through getDialogBoundsSettings to persist the
	 * dialog's size and position.
	 */
	private final IDialogSettings settings;
	
	/**
	 * Resource to be edited. May be not set.
	 */
	private ResourceModel resource;
	
	/**
	 * Holds the four browse buttons; disableResourceSourceUI hides it and removes it from the
	 * layout in edit mode.
	 */
	private Composite resourceBrowsePanel;
	
	/**
	 * Add-mode constructor: resource stays null, so commit will create a new ResourceModel.
	 */
	public AddEditFSResourceDialog(
			final Shell parentShell, 
			final ImageDescriptionModel model) {
		super(parentShell);
		
		// Fetches the class-named settings section, creating it on first use, so getSection
		// returning null is handled once here.
		final IDialogSettings settings = Activator.getDefault().getDialogSettings();
		IDialogSettings dialogSettings = settings.getSection(getClass().getName());
		if (dialogSettings == null) {
		    dialogSettings = settings.addNewSection(getClass().getName());
		}
		this.settings = dialogSettings;
		
		this.model = model;
	}
	
	/**
	 * Edit-mode constructor: a non-null resource switches the titles, locks the source box, and
	 * makes commit update this object in place.
	 */
	public AddEditFSResourceDialog(
			final Shell parentShell, 
			final ImageDescriptionModel model, 
			final ResourceModel resource) {
		this(parentShell, model);
		
		this.resource =  resource;		
	}	
	
	/**
	 * @return the edited / added resource. 
	 * Should be called by the client after the dialog is closed.
	 */
	public ResourceModel getResource() {
		// Null after a cancelled add, the object passed in for edit mode, or the newly created
		// model after OK in add mode.
		return resource;
	}
	
	@Override
	protected Control createContents(final Composite parent) {
	    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.builder.add_res_dialog"); //$NON-NLS-1$
	    
		// super.createContents builds the dialog area and the button bar; initialize must run
		// afterwards because its setText calls fire validate, which enables or disables the OK
		// button and needs it to exist.
		final Control contents = super.createContents(parent);
		
		initialize();

		// Clears any error that validate posted while initialize filled the boxes, so the dialog
		// opens with the mode message; the OK button keeps the state validate gave it.
		setErrorMessage(null);		
		if (resource == null) {
			setTitle(ADD_RESOURCE_TITLE);
			setMessage(ADD_RESOURCE_MESSAGE);
			getShell().setText(ADD_RESOURCE_DIALOG_TITLE);
		} else {
			setTitle(EDIT_RESOURCE_TITLE);
			setMessage(EDIT_RESOURCE_MESSAGE);
			getShell().setText(EDIT_RESOURCE_DIALOG_TITLE);			
		}		
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		
		// parent is reassigned to a two-column grid inside the standard area: label and text on
		// one row, the browse panel alone on the next.
		parent = new Composite(area, SWT.NONE);
		parent.setLayout(new GridLayout(2, false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		final Label resourcePathLbl = new Label(parent, SWT.NONE);
		resourcePathLbl.setText(NLSMessages.AddEditFSResourceDialog_Path_Label);
		resourcePathLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			
		// One listener is shared by both text boxes, so any change to either re-runs the full
		// validation.
		final ModifyListener validationTrigger = new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				validate();				
			}
		};		
	
		sourceResourceTxt = new Text(parent, SWT.SINGLE | SWT.BORDER);
		final GridData sourceResourceGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The width hint of 100 horizontal dialog units is converted to pixels from the dialog
		// font, so the box scales with font size.
		sourceResourceGD.widthHint = convertHorizontalDLUsToPixels(INPUTBOX_WIDTH);
		sourceResourceTxt.setLayoutData(sourceResourceGD);
		sourceResourceTxt.addModifyListener(validationTrigger);
		
		// The panel spans both grid columns and is right-aligned; FillLayout gives the four
		// buttons equal width with 5 pixels between them.
		resourceBrowsePanel = new Composite(parent, SWT.NONE);
		final FillLayout layout = new FillLayout(SWT.HORIZONTAL);
		layout.spacing = 5;
		resourceBrowsePanel.setLayout(layout);		
		resourceBrowsePanel.setLayoutData(
				new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));		
			
		externalFileBtn = new Button(resourceBrowsePanel, SWT.PUSH);
		externalFileBtn.setText(NLSMessages.AddEditFSResourceDialog_File_Button);
		externalFileBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				handleFileResource();
			}
		});		
		
		externalFolderBtn = new Button(resourceBrowsePanel, SWT.PUSH);
		externalFolderBtn.setText(NLSMessages.AddEditFSResourceDialog_Folder_Button);
		externalFolderBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				handleFolderResource();
			}
		});
		
		workspaceResourceBtn = new Button(resourceBrowsePanel, SWT.PUSH);
		workspaceResourceBtn.setText(NLSMessages.AddEditFSResourceDialog_Workspace_Button);
		workspaceResourceBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				handleWorkspaceResource();
			}
		});
		
		// Unlike the other three buttons, this one only inserts text at the caret and leaves the
		// target path alone.
		variableBtn = new Button(resourceBrowsePanel, SWT.PUSH);
		variableBtn.setText(NLSMessages.AddEditFSResourceDialog_Variables_Button);
		variableBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				handleVariablesResource();
			}
		});
		
		final Label targetPathLbl = new Label(parent, SWT.NONE);
		targetPathLbl.setText(NLSMessages.AddEditFSResourceDialog_Target_Path_Label);
		targetPathLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
	
		targetPathTxt = new Text(parent, SWT.SINGLE | SWT.BORDER);
		final GridData targetPathGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		targetPathGD.widthHint = convertHorizontalDLUsToPixels(INPUTBOX_WIDTH);
		targetPathTxt.setLayoutData(targetPathGD);
		targetPathTxt.addModifyListener(validationTrigger);
		
		return area;
	}
	
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return settings;
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	@Override
	protected void buttonPressed(final int buttonId) {
		// commit runs before super.buttonPressed closes the dialog, so resource is set when the
		// client calls getResource; OK is only enabled when validate found no error.
		if (buttonId == IDialogConstants.OK_ID) {
			commit();			
		}
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void createButtonsForButtonBar(final Composite aParent) {
		super.createButtonsForButtonBar(aParent);
		
		// OK starts disabled because both boxes are empty in add mode, and validate first runs on
		// the first text change.
		getButton(IDialogConstants.OK_ID).setEnabled(false);		
	}
	
	/**
	 * Setting exclude makes GridLayout reclaim the hidden panel's row; hiding the panel alone
	 * would leave empty space.
	 */
	private void disableResourceSourceUI() {
		sourceResourceTxt.setEditable(false);
		resourceBrowsePanel.setVisible(false);
		((GridData) resourceBrowsePanel.getLayoutData()).exclude = true;
	}
		
	private void initialize() {
		// Only edit mode needs setup; the source is shown as the path part of the stored location
		// URI, and the target is selected so typing replaces it.
		if (resource != null) {
			// disable browse buttons and resource path
			disableResourceSourceUI();			
			// set resource path
			sourceResourceTxt.setText(getResourcePath(resource.getLocation()));
			// set target path
			targetPathTxt.setText(resource.getTargetPath());
			targetPathTxt.selectAll();
			targetPathTxt.forceFocus();
		}		
	}
	
	/**
	 * Single-selection workspace tree rooted at the workspace root, preselecting whatever the
	 * current source text resolves to.
	 */
	private void handleWorkspaceResource() {
		final ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		dialog.setAllowMultiple(false);
		dialog.setDoubleClickSelects(false);
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		dialog.setInitialSelection(prepareInitialSelection());
		dialog.setMessage(NLSMessages.AddEditFSResourceDialog_Workspace_Message);
		dialog.setTitle(NLSMessages.AddEditFSResourceDialog_Workspace_Title);
		
		if (dialog.open() == Window.OK) {
			final IResource resource = (IResource) dialog.getResult()[0];
			// The chosen resource's filesystem location is made relative to the model folder, and
			// the target defaults from the resource name, e.g. a.txt becomes machine/a.txt.
			final String relativePath = makeRelativePath(resource.getLocation(), getModelLocationPath());
			// update source path
			sourceResourceTxt.setText(relativePath);
			// update resource target location
			targetPathTxt.setText(getDefaultResourceLocation(resource.getName()));
		}
	}
	
	/**
	 * Resolves the source text against the model folder and maps an existing directory to a
	 * workspace container, or an existing file to a workspace file. It returns null when nothing
	 * exists there; the workspace lookups can also return null when the location is outside the
	 * workspace.
	 */
	private IResource prepareInitialSelection() {
		final String absoluteLocation = getAbsoluteSourcePath();
		final IPath absolutePath = new Path(absoluteLocation);
		final File fsFile = new File(absolutePath.toString());
		final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		if (fsFile.isDirectory()) {
			return workspaceRoot.getContainerForLocation(absolutePath);
		} else if (new File(absolutePath.toString()).isFile()) {
			return workspaceRoot.getFileForLocation(absolutePath);
		}
		return null;
	}
	
	private void handleFileResource() {
		final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText(NLSMessages.AddEditFSResourceDialog_File_Message);
		// restore last opened directory
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		// The stored value is the full path of the last chosen file; when it is empty, the dialog
		// starts from the current absolute source path instead.
		String location = prefs.getString("com.zalnoren.tools.builder.ui.AddEditFSResourceDialog.FILE_RESOURCE_LOCATION"); //$NON-NLS-1$
		if (location.length() == 0) {
			location = getAbsoluteSourcePath();
		}
		dialog.setFilterPath(location);
		
		final String resultPath = dialog.open();
		if (resultPath != null) {
			prefs.setValue("com.zalnoren.tools.builder.ui.AddEditFSResourceDialog.FILE_RESOURCE_LOCATION", resultPath); //$NON-NLS-1$
			// For example, if the model folder path is /ws/proj, choosing /ws/proj/res/a.txt gives
			// res/a.txt, and /ws/other/b.txt gives ../other/b.txt; the target becomes
			// machine/a.txt.
			final String relativePath = makeRelativePath(new Path(resultPath), getModelLocationPath());
			// update source path
			sourceResourceTxt.setText(relativePath);
			// update resource target location
			targetPathTxt.setText(getDefaultResourceLocation(resultPath));
		}
	}
	
	/**
	 * Cancel or a null expression leaves the source text unchanged; otherwise the expression
	 * replaces any selection at the caret.
	 */
	private void handleVariablesResource() {
		final StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
		final int code = dialog.open();
		if (code == Window.OK) {
			final String variable = dialog.getVariableExpression();
			if (variable != null) {
				sourceResourceTxt.insert(variable);
			}
		}
	}
	
	/**
	 * Appends the current source text to the model folder path; an empty text yields the model
	 * folder itself.
	 */
	private String getAbsoluteSourcePath() {
		final IPath modelPath = getModelLocationPath();
		final Path relativePath = new Path(sourceResourceTxt.getText());
		return modelPath.append(relativePath).toString();
	}
	
	/**
	 * Returns the path of the URI that ModelHelper.getContainingFolder gives for the model
	 * location; if that URI cannot be parsed it falls back to the filesystem root, so relative
	 * paths are then computed from "/".
	 */
	private IPath getModelLocationPath() {
		try {
			final URI modelLocationUri = ModelHelper.getContainingFolder(model.getLocation());
			return new Path(modelLocationUri.getPath());
		} catch (final URISyntaxException e) {
			return Path.ROOT;
		}
	}
	
	private void handleFolderResource() {
		final DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setText(NLSMessages.AddEditFSResourceDialog_Folder_Message);
		// restore last opened directory
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		// Uses its own preference key, separate from the file dialog's, so the two browsers
		// remember their last locations independently.
		String location = prefs.getString("com.zalnoren.tools.builder.ui.AddEditFSResourceDialog.FOLDER_RESOURCE_LOCATION"); //$NON-NLS-1$
		if (location.length() == 0) {
			location = getAbsoluteSourcePath();
		}
		dialog.setFilterPath(location);
		
		final String resultPath = dialog.open();
		if (resultPath != null) {
			prefs.setValue("com.zalnoren.tools.builder.ui.AddEditFSResourceDialog.FOLDER_RESOURCE_LOCATION", resultPath); //$NON-NLS-1$
			final String relativePath = makeRelativePath(new Path(resultPath), getModelLocationPath());
			// update source path
			sourceResourceTxt.setText(relativePath);
			// update resource target location
			targetPathTxt.setText(getDefaultResourceLocation(resultPath));
		}
	}
	
	/**
	 * Validate the resource properties
	 */
	private void validate() {
		// Checks run in order and the first failure wins: empty source, illegal characters in the
		// source, device in the target, illegal target characters, absolute target, ".." segments,
		// then a duplicate target. The emptiness test uses the trimmed source text, while the
		// character test uses the untrimmed text.
		final String sourcePath = sourceResourceTxt.getText().trim();
		// An empty target parses to an empty relative path and passes every check, and commit
		// later replaces it with the default location.
		final Path targetPath = new Path(targetPathTxt.getText());
		
		String errorMessage = null;
		if (sourcePath.length() == 0) {
			errorMessage = NLSMessages.AddEditFSResourceDialog_Resource_Empty_Error;
		} else if (!PluginUtilities.isValidPath(sourceResourceTxt.getText())) {
			errorMessage = NLSMessages.AddEditFSResourceDialog_Resource_Illigal_Chars_Error;
		} else if (targetPath.getDevice() != null) {
			errorMessage = NLSMessages.AddEditFSResourceDialog_Target_Device_ID_Error;			
		} else if (!targetPath.isValidPath(targetPath.toOSString())) {
			errorMessage = NLSMessages.AddEditFSResourceDialog_Target_Illigal_Chars_Error;
		} else if (targetPath.isAbsolute()) {
			errorMessage = NLSMessages.AddEditFSResourceDialog_Target_Absolute_Error;
		} else if (isPathContainsParentReferencing(targetPath)) {
			errorMessage = NLSMessages.AddEditFSResourceDialog_Target_Parent_Folder_Error;
		} else {
			// Compares the target with every other resource's target as java.io.File objects,
			// skipping the one being edited. With an existing machine/a.txt, typing machine/a.txt
			// again yields the duplicate error.
			final List<ResourceModel> addedResources = model.getComponents(ResourceModel.class);
			if (!addedResources.isEmpty()) {
				for (final ResourceModel model : addedResources) {
					if (!model.equals(resource)) {
						if (new File(model.getTargetPath()).equals(
									new File(targetPath.toOSString()))) {
							errorMessage = NLSMessages.AddEditFSResourceDialog_Resource_Added_Error;
						}		
					}
				}
			}
		}
		
		setErrorMessage(errorMessage);
		// The error message and the OK state always change together, so OK is enabled exactly when
		// no message is shown.
		getButton(IDialogConstants.OK_ID).setEnabled(errorMessage == null);		
	}
	
	/**
	 * Commits the changes in the dialog upon user request. 
	 * Creates/updates a resource based on the dialog values.
	 */
	private void commit() {
		// The target text is used exactly as typed, without trimming.
		final String targetPath = targetPathTxt.getText();
		
		if (resource == null) {
			// create new resource
			final String resourceLocation = sourceResourceTxt.getText();
			// The new resource takes the raw source text. An empty target defaults from the
			// source's last segment, e.g. res/a.txt becomes machine/a.txt.
			resource = ModelFactory.createFilesystemResource(resourceLocation);
			if (targetPath.length() > 0) {
				// target path entered in the dialog
				resource.setTargetPath(targetPath);
			} else {
				// target path not entered in the dialog. Set default target path.
				resource.setTargetPath(getDefaultResourceLocation(resourceLocation));
			}			
		} else {
			// In edit mode only the target can change; it is applied only when it is non-empty and
			// differs from the current value, and the source location is never touched.
			if (targetPath.length() > 0 && !targetPath.equals(resource.getTargetPath())) {
				// update the the resource target path
				resource.setTargetPath(targetPath);
			}
		}
	}
	
	/**
	 * Creates a relative path representation to <code>pathToConvert</code>. 
	 * The <code>basePath</code> is used to make the conversion. 
	 * @param pathToConvert
	 * @param basePath
	 * 
	 * @return
	 */
	private static String makeRelativePath(final IPath pathToConvert, final IPath basePath) {		
		// Uses IPath.makeRelativeTo, which yields ".." segments when pathToConvert lies outside
		// basePath.
		return pathToConvert.makeRelativeTo(basePath).toString();
	}
	
	/**
	 * Extracts the path part from the resource <code>URI</code>. If the
	 * location has no <code>URI</code> path or cannot be parsed, the
	 * 'fs:' prefix is stripped from it instead.
	 *   
	 * @param resourceLocation - resource location URI in string representation
	 * @return the <code>URI</code> path part
	 */
	private static String getResourcePath(final String resourceLocation) {
		// For "fs:/res/a.txt" the URI path is "/res/a.txt", which becomes "res/a.txt". For the
		// opaque "fs:res/a.txt" the path is null, so "fs:" is stripped and
		// ModelHelper.getCorrectLocation gets "res/a.txt". A location that cannot be parsed, such
		// as one containing a space, is returned with only "fs:" removed.
		try {
			final URI newUri = new URI(resourceLocation);
			final String uriPath = newUri.getPath();
			if (uriPath == null) {
				// use 'fs:' literal removal as last chance to get the path
				String newLocation = resourceLocation;
				if (resourceLocation.startsWith("fs:")) { //$NON-NLS-1$
					newLocation = resourceLocation.substring("fs:".length()); //$NON-NLS-1$
				}
				return ModelHelper.getCorrectLocation(newLocation, true);
			} else {
				// remove the leading '/'
				return uriPath.startsWith("/") ? uriPath.substring(1) : uriPath; //$NON-NLS-1$
			}
		} catch (final URISyntaxException e) {
			if (resourceLocation.startsWith("fs:")) { //$NON-NLS-1$
				return resourceLocation.substring("fs:".length()); //$NON-NLS-1$
			} else {
				return resourceLocation;
			}
		}
	}
	
	/**
	 * Calculates the default target path where 
	 * <code>location</code> should be placed when packaged.
	 * @param location
	 * 
	 * @return default target file location
	 */
	private static String getDefaultResourceLocation(final String location) {
		// Examples: "/tmp/a.txt" becomes "machine/a.txt". "", "x/.." and "machine" all yield just
		// "machine", because a null, empty, ".." or root-named last segment is not appended.
		final IPath result = new Path(DEFAULT_RESOURCE_ROOT_FOLDER);
		final String lastSegment = new Path(location).lastSegment();	
		if (lastSegment != null && 
				lastSegment.length() > 0 &&
				!lastSegment.equals("..") && //$NON-NLS-1$
				!DEFAULT_RESOURCE_ROOT_FOLDER.equals(lastSegment)) {
			return result.append(lastSegment).toString();
		} else {
			return result.toString();
		}		
	}
	
	/**
	 * Check whether <code>path</code> representation contains parent 
	 * directory reference - "..".
	 * @param path
	 * 
	 * @return <code>true</code> if the path contains parent folder 
	 * reference, <code>false</code> otherwise
	 */
	private static boolean isPathContainsParentReferencing(final IPath path) {
		// Scans every segment for an exact "..", e.g. "../etc" returns true and "machine/a"
		// returns false; an empty path has no segments and returns false.
		for (int i = 0; i < path.segmentCount(); i++) {
			if (path.segment(i).equals("..")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
}

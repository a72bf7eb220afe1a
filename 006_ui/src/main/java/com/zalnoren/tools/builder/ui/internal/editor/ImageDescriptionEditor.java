/*
 * Hosts a multi-page form editor for an image description model that is parsed by an image
 * builder. While the builder or model is unavailable, a single transition page shows a loading or
 * error message; once both exist, four editing pages share the same model. The builder may arrive
 * synchronously in init, through an asynchronous callback or through a builder event, and each of
 * these routes ends in refreshPages. The fields model, builder, modelError and lastModified are
 * shared state that loadModel, refreshPages and the change detectors read and reset. External
 * edits are found through workspace deltas, shell activation and part activation by comparing the
 * file timestamp with lastModified.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ErrorCodes;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.event.ImageBuilderEvent;
import com.zalnoren.tools.builder.event.ImageBuilderListener;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.xml.sax.SAXParseException;

public final class ImageDescriptionEditor extends FormEditor implements ModelListener, ImageDescriptionEditorContributor.IGlobalActionHandler, IResourceChangeListener, ImageBuilderListener, ImageBuilderProvider, IPartListener, ShellListener {
	
	/**
	 * Message for the transition page, with optional hyperlink text and listener; the one-argument
	 * constructor leaves both of them null.
	 */
	static class EditorError {
		public final String message;
		
		public final String link;
		
		public final IHyperlinkListener listener;
		
		public EditorError(String message, String link, IHyperlinkListener listener) {
			this.message = message;
			this.link = link;
			this.listener = listener;
		}
		
		public EditorError(String message) {
			this(message, null, null);
		}
		
	}

	//
	// Constants
	//
	
	public static final String EDITOR_ID = "com.zalnoren.tools.builder.ui.ImageDescriptionEditor";
	
	/**
	 * Preference page opened from the hyperlink that handleException builds for the error that
	 * ErrorCodes.checkError matches with 3.
	 */
	private static final String MTOOLKIT_PAGE_ID = "com.zalnoren.tools.common.ui.preferences.MToolkitPreferencePage";
	
	
	//
	// Fields
	//
	
	private ImageDescriptionModel model;
	
	/**
	 * Set when parsing fails, and cleared at the start of each loadModel; while it is non-null,
	 * refreshPages shows it instead of the editing pages.
	 */
	private EditorError modelError;
	
	private UndoManager undoManager;
	
	/**
	 * Changed only through setDirty, so every change fires PROP_DIRTY.
	 */
	private boolean dirty = false;
	
	/**
	 * Stays null until a builder is found; while it is null, refreshPages shows the loading page
	 * and asks for the builder asynchronously.
	 */
	private ImageBuilder builder;
	
	/**
	 * Timestamp of the backing file, taken after each load or save; isSynchronized compares it
	 * with the file's current timestamp to detect outside edits.
	 */
	private long lastModified;
	
	/**
	 * Ensures that BundlesSynchronizer runs at most once per editor instance.
	 */
	private boolean bundlesSynced;
	
	/**
	 * Set by partClosed so that a synchronizer run already queued by partActivated is skipped.
	 */
	private boolean editorClosed;
	
	

	
	/**
	 * Saves by serializing the model to memory and then writing it either through the workspace or
	 * straight to the local file. The resource listener is removed first so that this editor's own
	 * write is not reported as an outside change, and each early return adds it back. On failure
	 * the dirty flag stays set.
	 */
	public void doSave(IProgressMonitor monitor) {
		// don't monitor changes while saving
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		
		// save the model
		if (getEditorInput() instanceof FileEditorInput) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IFile file = ((FileEditorInput)getEditorInput()).getFile();
			IFile[] files = {
					file
			};
			// validateEdit gives the workspace a chance to make a read-only file writable,
			// prompting on this shell; a status that is not OK aborts the save.
			IStatus status = workspace.validateEdit(files, getSite().getShell());
			if (!status.isOK()) {
				StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
				ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
				return;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			model.save(baos);
			try {
				// Here force is true and keepHistory is false.
				file.setContents(new ByteArrayInputStream(baos.toByteArray()), true, false, monitor);
			} catch (CoreException e) {
				StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
				ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
				return;
			}
			try {
				// Brings the workspace's view of the file up to date with the new contents; a
				// failure is only logged because the data is already written.
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				Activator.error(e.getMessage(), e);
			}
		}
		else {
			File file = getFile();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			model.save(baos);

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(baos.toByteArray(), 0, baos.size());
				fos.flush();
				fos.close();
			} catch (IOException e) {
				Activator.error(e.getMessage(), e);
				ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
				return;
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Activator.error(e.getMessage(), e);
					}
				}
			}
		}

		undoManager.updateDirtyCursor(0);
		setDirty(false);
		
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		// Taking the timestamp after the write makes this save the new baseline, so isSynchronized
		// does not treat it as an outside change.
		lastModified = getFile().lastModified();
	}

	/**
	 * Casts the input to FileEditorInput, which isSaveAsAllowed enforces. The model is written by
	 * doSave only after the input has been switched to the chosen file.
	 */
	public void doSaveAs() {
		SaveAsDialog fd= new SaveAsDialog(getSite().getShell());
		FileEditorInput fedi = (FileEditorInput) getEditorInput();
		fd.setOriginalFile(fedi.getFile());
		fd.create();
		fd.getShell().setText(NLSMessages.ImageDescriptionEditor_Select_Image_Title);
		if (fd.open() != Window.OK)
			return;
		IPath dlgResultPath= fd.getResult();
		if (dlgResultPath == null)
			return;

		IFile newFile = fedi.getFile().getWorkspace().getRoot().getFile(dlgResultPath);
		if (!newFile.exists()) {
			// create the file if not exists
			try {
				// An empty file is created first so that doSave's setContents has an existing
				// resource to write into.
				newFile.create(new ByteArrayInputStream(new byte[0]), true,  new NullProgressMonitor());
			} catch (CoreException e) {
				StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
				return;
			}
		}
		setInput(new FileEditorInput(newFile));
		setTitleToolTip(((FileEditorInput)getEditorInput()).getFile().getFullPath().toOSString());
		firePropertyChange(IEditorPart.PROP_INPUT);

		doSave(new NullProgressMonitor());
		
		BasicNewResourceWizard.selectAndReveal(newFile, getSite().getWorkbenchWindow());
	}

	public boolean isSaveAsAllowed() {
		return getEditorInput() instanceof FileEditorInput;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		
		// PRE_DELETE is registered here, but resourceChanged only walks POST_CHANGE deltas.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_DELETE);
		

		// attempt to look for already initialized image builder
		try {
			// Failure is ignored because a null builder makes refreshPages fetch it asynchronously
			// later.
			ImageBuilder imageBuilder = BuilderCore.retrieveDefaultBuilderSync(new NullProgressMonitor());
			if (imageBuilder != null) {
				builder = imageBuilder;
			}
		} catch (CoreException e) {
			// ignore
		}

		BuilderCore.addImageBuilderListener(this);

		// set the default title (the file name)
		setTitleToolTip(getTitle());
		site.getWorkbenchWindow().getPartService().addPartListener(this);
	}

	public ImageDescriptionModel getModel() {
		return model;
	}

	@Override
	public boolean isDirty() {
		// TODO: synchronization to be considered
		return dirty;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	/**
	 * The transition page, with an empty placeholder error, is added before loading so that
	 * showErrorPage can update it in place rather than rebuilding the pages.
	 */
	protected void addPages() {
		getSite().getShell().addShellListener(this);
		
		try {
			// activate the transition page
			TransitionPage page = new TransitionPage(this);
			page.setError(new EditorError(""));
			addPage(page);
			
			loadModel();
		}
		catch (PartInitException piex) {
			Activator.error("Failed to create editor pages", piex);
		}
	}
	

	@Override
	public void setFocus() {
		super.setFocus();
		IFormPage page = getActivePageInstance();
		if (page instanceof AbstractBuilderPage) {
			((AbstractBuilderPage)page).updateFormSelection();
		}
	}

	/**
	 * Drops the previous model listener and undo manager, then parses the input through the
	 * builder. If there is no builder yet, the model stays null and refreshPages shows the loading
	 * page. A CoreException is stored in modelError instead of being thrown. UI updates go through
	 * syncExec because this method is also reached from asynchronous callbacks.
	 */
	private void loadModel() {
		if (model != null) {
			model.removeModelListener(this);
			model = null;
		}

		if (undoManager != null) {
			undoManager.dispose();
			undoManager = null;
		}
		
		try {
			modelError = null;
			
			ImageBuilder builder = getBuilder();
			if (builder != null) {
				File file = getFile();
				// For other input types getFile returns null, and the builder receives a null
				// location.
				String location = file != null ? file.toURI().toString() : null;
				model = builder.createDescription(getInputStream(), location);
				model.addModelListener(this);
				undoManager = new UndoManager(this);
				
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						setPartName(model.getName());
						if (getEditorInput() instanceof FileEditorInput) {
							setTitleToolTip(((FileEditorInput)getEditorInput()).getFile().getFullPath().toOSString());
						}
						else {
							setTitleToolTip(getFile().getAbsolutePath());
						}
					}
				});
			}
		} catch (CoreException e) {
			String errorMessage = e.getMessage();

			// try to regenerate line and column position of a syntax error from nested parser exception
			if (e.getCause() instanceof SAXParseException) {
				SAXParseException saxParseError = (SAXParseException)e.getCause();
				errorMessage += NLS.bind(NLSMessages.ImageDescriptionEditor_Error_Message, saxParseError.getLineNumber(), saxParseError.getColumnNumber());
			}
			
			modelError = new EditorError(errorMessage);
			if (getEditorInput() instanceof FileEditorInput) {
				setPartName(((FileEditorInput)getEditorInput()).getFile().getName());
			}
			else {
				setPartName(getFile().getName());
			}
		}
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				setDirty(false);
				refreshPages();
			}
		});
		
		lastModified = getFile().lastModified();
	}	
	

	/**
	 * Chooses the pages in three cases: no builder means a loading page plus an asynchronous
	 * lookup; a builder with no model and no error means a loading message and then loadModel,
	 * which calls back here; a recorded error means the error page.
	 */
	private void refreshPages() {
		// An asynchronous callback can arrive after the editor's container has been disposed.
		if (getContainer() == null || getContainer().isDisposed()) {
			// the editor is already closed
			return;
		}
		
		if (builder == null) {
			EditorError loading = new EditorError(NLSMessages.ImageDescriptionEditor_Builder_Initialization_Text);
			showErrorPage(loading);
			
			BuilderCore.retrieveDefaultBuilderAsync(new BuilderCore.OperationCallback<ImageBuilder>() {
				public void handleResult(ImageBuilder result) {
					imageBuilderInitialized(result);
				}
				
				public void handleError(CoreException e) {
					handleException(e);
				}

				
			});
		}
		else if (modelError == null) {
			if (model == null) {
				// loadModel resets modelError to null at its start, so this loading message is
				// replaced by the real outcome when loadModel calls refreshPages again.
				modelError = new EditorError(NLSMessages.ImageDescriptionEditor_Model_Loading);
				showErrorPage(modelError);
				loadModel();
			}
			else {
				showEditorPages();
			}
		}
		else {
			showErrorPage(modelError);
		}
	}
	
	/**
	 * May be called off the UI thread from the async callback or a builder event, so the refresh
	 * is posted with asyncExec.
	 */
	private void imageBuilderInitialized(ImageBuilder builder) {
		this.builder = builder;
		Runnable r = new Runnable() {
			public void run() {
				refreshPages();
			}
		};
		PlatformUI.getWorkbench().getDisplay().asyncExec(r);
	}
	
	/**
	 * Turns a builder lookup failure into a page message. A cancelled status gives the cancel
	 * text; an error matched by ErrorCodes.checkError with 3 gives the status message plus a link
	 * to the preference page; any other CoreException gives its status message; and any other
	 * exception gives a generic text.
	 */
	private void handleException(Exception ex) {
		EditorError error;
		if (ex instanceof CoreException) {
			CoreException e = (CoreException)ex;
			if (e.getStatus().matches(IStatus.CANCEL)) {
				error = new EditorError(NLSMessages.ImageDescriptionEditor_Runtime_Loading_Canceled);
			}
			else if (ErrorCodes.checkError(e, 3)) {
				error = new EditorError(e.getStatus().getMessage(), NLSMessages.ImageDescriptionEditor_Set_Runtime_Location, new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent e) {
						PreferenceDialog prefsDialog = PreferencesUtil.createPreferenceDialogOn(getSite().getShell(), MTOOLKIT_PAGE_ID, null, null);
						prefsDialog.open();
					}
				});
			}
			else {
				error = new EditorError(e.getStatus().getMessage());
			}
			
		}
		else{
			error = new EditorError(NLSMessages.ImageDescriptionEditor_Error_Initialize_Image_Builder);
		}
		final EditorError finalError = error;
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				showErrorPage(finalError);
			}
		});
	}
	
	/**
	 * Reuses the active transition page if there is one; otherwise it removes every page and
	 * installs a fresh transition page as page 0.
	 */
	private void showErrorPage(EditorError error) {

		IFormPage activePage = getActivePageInstance();
		if (activePage instanceof TransitionPage) {
			// force transition page error change
			((TransitionPage)activePage).setError(error);
		}
		else {
			try {
				while (getPageCount() > 0) {
					removePage(0);
				}
				TransitionPage page = new TransitionPage(this);
				page.setError(error);
				addPage(page);					
				setActivePage(0);
			}
			catch (PartInitException piex) {
				Activator.error("Failed to create page", piex);
			}
		}
	}
	
	/**
	 * Rebuilds the pages from scratch, and each of the four pages receives the current model
	 * before it is added.
	 */
	private void showEditorPages() {
		try {
			while (getPageCount() > 0) {
				removePage(0);
			}
			
			List<AbstractBuilderPage> pages = new ArrayList<AbstractBuilderPage>(2);
			pages.add(new OverviewPage(this, this));
			pages.add(new BundlesPage(this, this));
			pages.add(new ResourcesPage(this, this));
			pages.add(new SubsystemsPage(this, this));
			for (AbstractBuilderPage page : pages) {
				if (model != null) {
					page.setModel(model);
				}
				addPage(page);
			}
			setActivePage(0);
		}
		catch (PartInitException piex) {
			Activator.error("Failed to create page", piex);
		}
	}

	public ImageBuilder getBuilder() {
		return builder;
	}
	
	/**
	 * Prefers a non-blank model name, then the workspace file name, then the input name. It also
	 * sets the part name as a side effect.
	 */
	@Override
	public String getTitle() {
		String title = super.getTitle();
		if (model != null && model.getName() != null && !model.getName().trim().equals("")) {
			title = model.getName(); 
		}
		else if (getEditorInput() != null) {
			if (getEditorInput() instanceof FileEditorInput) {
				title = ((FileEditorInput)getEditorInput()).getFile().getName();
			}
			else {
				title = getEditorInput().getName();
			}
		}
		setPartName(title);
		return title;
	}

	/**
	 * Returns null for input types other than these two, or when reading the URL fails (the error
	 * is logged).
	 */
	private InputStream getInputStream() throws CoreException
	{
		InputStream stream = null;
		if (getEditorInput() instanceof FileEditorInput) {
			stream = ((FileEditorInput)getEditorInput()).getFile().getContents();
		}else if (getEditorInput() instanceof FileStoreEditorInput) {
			URI uri = ((FileStoreEditorInput)getEditorInput()).getURI();
			try {
				// The URL content is cast to InputStream, so the content must arrive as a stream.
				stream = (InputStream) uri.toURL().getContent();
			} catch (MalformedURLException e) {
				Activator.error(e.getMessage(), e);
			} catch (IOException e) {
				Activator.error(e.getMessage(), e);
			}
			
		}
		return stream;
	}
	
	/**
	 * Gives a local java.io.File for a workspace file or a file-store URI, and null for any other
	 * input type.
	 */
	private File getFile() {
		IEditorInput editorInput = getEditorInput();
		if (editorInput instanceof FileEditorInput) {
			return ((FileEditorInput)editorInput).getPath().toFile();
		}
		else if (editorInput instanceof FileStoreEditorInput) {
			return new File(((FileStoreEditorInput)editorInput).getURI());
		}
		return null;
	}
	
	/**
	 * Composite events are unpacked recursively; only a change to the ImageDescription's name
	 * attribute updates the part name.
	 */
	public void modelChanged(ModelChangedEvent e) {
		int type = e.getType();
		// a multi-change event wraps several nested events
		if (type == ModelChangedEvent.COMPOSITE)
		{
			List<ModelChangedEvent> events = e.getEvents();
			for(ModelChangedEvent event : events)
			{
				modelChanged(event);
			}
			return;
		}
		
		Object src = e.getChangedElement();
		if (src instanceof ImageDescription) {
			String attr = e.getChangedAttribute();
			if ("name".equals(attr)) {
				setPartName(model.getName());
			}
		}
	}

	/**
	 * Only undo and redo are handled; any other id throws IllegalArgumentException.
	 */
	public void handleGlobalAction(String id) {
		if (ActionFactory.UNDO.getId().equals(id)) {
			undoManager.undo();
		}
		else if (ActionFactory.REDO.getId().equals(id)) {
			undoManager.redo();
		}
		else {
			throw new IllegalArgumentException(NLS.bind(NLSMessages.ImageDescriptionEditor_Unknown_Request_Error, id));
		}
	}

	public void updateUndoRedo(IAction undoAction, IAction redoAction) {
		// undoManager is null until a model has been loaded, so until then the actions stay
		// unconnected.
		if (undoManager != null) {
			undoManager.connectActions(undoAction, redoAction);
		}
	}
	
	//
	// IResourceChangeListener
	//

	public void resourceChanged(IResourceChangeEvent event) {
		// Only POST_CHANGE deltas are visited; any other event type does nothing here.
		try {
			if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
				final IResourceDelta delta = event.getDelta();
				delta.accept(new IResourceDeltaVisitor() {
					public boolean visit(IResourceDelta delta) throws CoreException {
						return ImageDescriptionEditor.this.visit(delta);
					}
				});
			}
		} catch (CoreException e) {
			Activator.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns true every time so that traversal continues into child deltas, and it acts only on
	 * the delta for this editor's workspace file. A removal with MOVED_TO moves the editor to the
	 * new path and reloads it. A removal whose flags are exactly NO_CHANGE closes the editor
	 * without saving. A content change with a differing timestamp asks the user about reloading.
	 */
	private boolean visit(final IResourceDelta delta) {
		int kind = delta.getKind();
		int flags = delta.getFlags();
		IEditorInput in = getEditorInput();
		if (!(in instanceof FileEditorInput)) {
			return true;
		}
		boolean same = ((FileEditorInput)in).getFile().equals(delta.getResource());
		
		if (!same){
			return true;
		}
		
		
		if (kind == IResourceDelta.REMOVED) {
			// check if the file is moved/renamed
			if ((flags & IResourceDelta.MOVED_TO) != 0) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				if (!display.isDisposed()) {
					// Work is posted to the UI thread because resource deltas may arrive on a
					// background thread.
					display.asyncExec(new Runnable() {
						public void run() {
							try {
								IPath newPath = delta.getMovedToPath();
								// switch the editor to the moved file
								setInput(new FileEditorInput(delta.getResource().getWorkspace().getRoot().getFile(newPath)));
								firePropertyChange(IEditorPart.PROP_INPUT);
								
								// refresh the editor
								loadModel();
							}
							catch (Throwable t) {
								Activator.error(t.getMessage(), t);
							}
						}
					});
				}
			}
			// check if the file is deleted
			else if (flags == IResourceDelta.NO_CHANGE) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				if (!display.isDisposed()) {
					display.asyncExec(new Runnable() {
						public void run() {
							// close the editor
							getSite().getPage().closeEditor(ImageDescriptionEditor.this, false);
						}
					});
				}
			}
		}
		else if (kind == IResourceDelta.CHANGED) {
			if ((flags & IResourceDelta.CONTENT) != 0) {
				
				if (!isSynchronized()){
					handleEditorInputChanged();
				}
			}
		}
		return true;
	}

	private void handleEditorInputChanged() {
		// The array lets the runnable return its answer; it defaults to true, so when the display
		// is disposed the model is reloaded without asking.
		final boolean[] refresh = { true }; 
		// reported as changed - ask the user to reload model
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (!display.isDisposed()) {
			display.syncExec(new Runnable() {
				public void run() {
					String message = NLS.bind(NLSMessages.ImageDescriptionEditor_Confirm_Changed_Message, getTitle());
					refresh[0] = MessageDialog.openConfirm(getSite().getShell(), NLSMessages.ImageDescriptionEditor_File_Changed_Title, message);
				}
			});
		}
		if (refresh[0]) {
			loadModel();
		}
		else {
			// When the user keeps the editor's version, the baseline is moved to the new timestamp
			// so the same change is not reported again.
			lastModified = getFile().lastModified();
		}
	}

	//
	// IPartListener
	//
	public void partOpened(IWorkbenchPart part) {
		
	}
	public void partDeactivated(IWorkbenchPart part) {
		
	}
	public void partClosed(IWorkbenchPart part) {
		if (part != this) {
			return;
		}
		editorClosed = true;
	}
	public void partBroughtToTop(IWorkbenchPart part) {
		
	}
	public void partActivated(IWorkbenchPart part) {
		if (part != this) {
			return;
		}

		// Catches edits made outside the editor while another part was active.
		refreshLocal();
		
		if (!bundlesSynced) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The flags are checked again because the editor may close, or a sync may
					// already have run, before this runnable executes.
					if (model != null && !bundlesSynced && !editorClosed) {
						bundlesSynced = true;
						BundlesSynchronizer bs = new BundlesSynchronizer(model);
						bs.synchronize(getSite().getShell());
					}
				}
			});
		}
	}
	
	//
	// Aux
	//
	
	private boolean isSynchronized(){
		if (lastModified == getFile().lastModified()){
			return true;
		}
		return false;
	}

	/**
	 * For a workspace file, the refresh only makes the change appear as a resource delta, and
	 * visit then handles the prompt. External files produce no deltas, so they prompt directly.
	 */
	private void refreshLocal() {
		
		if (!isSynchronized()){
			if (getEditorInput() instanceof FileEditorInput){
				IFile file = ((FileEditorInput)getEditorInput()).getFile();
				try {
					file.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) {
					// do nothing
				}
			}
			else{
				handleEditorInputChanged();
			}
			
		}

	}
	

	//
	// ShellListener
	//
	public void shellActivated(ShellEvent e) {
		// Picks up outside edits made while this window was inactive.
		refreshLocal();
	}
	public void shellClosed(ShellEvent e) {
		
	}
	public void shellDeactivated(ShellEvent e) {
		
	}
	public void shellDeiconified(ShellEvent e) {
		
	}
	public void shellIconified(ShellEvent e) {
		
	}

	@Override
	public void dispose() {
		// Removes the listeners that were added in init, addPages and loadModel.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		
		BuilderCore.removeImageBuilderListener(this);
		if (model != null) {
			model.removeModelListener(this);
		}
		if (undoManager != null) {
			undoManager.dispose();
		}
		getSite().getWorkbenchWindow().getPartService().removePartListener(this);
		getSite().getShell().removeShellListener(this);
		super.dispose();
	}
	
	public void handle(ImageBuilderEvent event) {
		// the default image builder has changed
		if (event.type == 2) {
			// newValue is cast to ImageBuilder and passed through imageBuilderInitialized, which
			// refreshes the pages on the UI thread.
			imageBuilderInitialized((ImageBuilder)event.newValue);
		}
	}
}

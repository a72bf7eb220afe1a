/*
 * Provides a multi-page form editor for a project's subsystem metadata. setInput builds a
 * SubsystemModel from the input file's project, plus an EditorGlobalActionHandler for it, and init
 * refuses to open when no model could be built. addPages then adds form pages and up to two
 * manifest source pages, depending on which files the model reports as existing. Saving commits
 * the form pages, saves each source page and then the model; the dirty state combines the pages
 * with the model. A workspace listener closes the editor when a tracked file of the project is
 * removed, and marker navigation, search access, tooltips and the outline all route to whichever
 * manifest source page matches a file or is active.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.ManOutlinePage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.pde.internal.ui.PDEPlugin;
import org.eclipse.pde.internal.ui.editor.text.ColorManager;
import org.eclipse.pde.internal.ui.editor.text.IColorManager;
import org.eclipse.search.ui.text.ISearchEditorAccess;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Editor for editing subsystem models
 */
@SuppressWarnings("deprecation")
public final class SubsystemEditor extends FormEditor implements
        IShowEditorInput, IGotoMarker, ISearchEditorAccess {

    /**
     * Shared by both manifest source pages for syntax colouring and disposed only in dispose,
     * after the pages are gone from use.
     */
    private final IColorManager manager = ColorManager.getDefault();

    /**
     * Editor model
     */
    private ISubsystemModel model;

    /**
     * Editor global action handler
     */
    private EditorGlobalActionHandler handler;

    /**
     * Overview page
     */
    private SubsystemOverviewPage overviewPage;

    /**
     * Content page
     */
    private SubsystemContentPage contentPage;

    /**
     * Capabilities page
     */
    private SubsystemCapabilitiesPage capPage;

    /**
     * Requirements page
     */
    private SubsystemRequirementsPage reqPage;


    /**
     * Subsystem manifest page
     */
    private ManifestSourcePage manPage;

    /**
     * Deployment manifest page
     */
    private ManifestSourcePage depManPage;

    /**
     * Outline page
     */
    private ManOutlinePage outlinePage;

    /**
     * Listener that closes the editor when the files of the current subsystem
     * are removed
     */
    private final IResourceChangeListener inputChangeHandler;


    /**
     * Connects to the PDE label provider and registers the workspace listener here; dispose undoes
     * both, so every constructed editor must be disposed to avoid leaking the listener.
     */
    public SubsystemEditor() {
        PDEPlugin.getDefault().getLabelProvider().connect(this);

        inputChangeHandler = new IResourceChangeListener() {

            public void resourceChanged(IResourceChangeEvent event) {

                // Workspace listeners registered without a mask also receive pre-close and
                // pre-delete events; only post-change deltas can report a removed file, so the
                // others are ignored.
                if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
                    return;
                }

                // Each check runs only when the page tied to that file exists, so removing a file
                // the editor never showed does not close it; the first removal found closes the
                // editor and stops further checks.
                if (contentPage != null
                        && handleResourceChanged(event, "/subsystem.xml")) { //$NON-NLS-1$
                    return;
                }

                if (manPage != null
                        && handleResourceChanged(event,
                                "/OSGI-INF/SUBSYSTEM.MF")) { //$NON-NLS-1$
                    return;
                }

                if (depManPage != null
                        && handleResourceChanged(event,
                                "/OSGI-INF/DEPLOYMENT.MF")) { //$NON-NLS-1$
                    return;
                }

            }

            /*
             * Closes the editor if the file at the given project path was removed
             */
            private boolean handleResourceChanged(IResourceChangeEvent event, String path) {
                // The path is resolved against the project of the editor's own input, and
                // findMember returns null when this change did not touch that file, which yields
                // false; close(false) closes without saving, discarding unsaved edits.
                FileEditorInput input = (FileEditorInput) getEditorInput();
                IProject project = input.getFile().getProject();
                IFile file = project.getFile(path);
                IResourceDelta delta = event.getDelta().findMember(
                        file.getFullPath());
                if (delta != null
                        && delta.getKind() == IResourceDelta.REMOVED) {
                    close(false);
                    return true;
                }

                return false;
            }
        };

        ResourcesPlugin.getWorkspace().addResourceChangeListener(
                inputChangeHandler);
    }

    /**
     * Called when the workbench reuses this editor for another input (see the matching strategy);
     * the input's content is not consulted, and the editor only returns to the overview page.
     */
    public void showEditorInput(IEditorInput input) {
        configureActivePage((FileEditorInput) input);
    }

    /**
     * Activates the specific page and displays the marker
     * 
     * @param marker
     *            the marker to be displayed
     */
    public void gotoMarker(IMarker marker) {
        // Only markers on SUBSYSTEM.MF or DEPLOYMENT.MF in the marker's project are handled;
        // markers on any other file, such as subsystem.xml, are silently ignored.
        IResource resource = marker.getResource();
        IProject project = resource.getProject();

        IFile man = project.getFile("/OSGI-INF/SUBSYSTEM.MF"); //$NON-NLS-1$
        if (man.equals(resource) && manPage != null) {
            // The source page is activated first so the marker is revealed in a visible editor.
            if (!manPage.isActive()) {
                setActivePage(manPage.getId());
            }
            IDE.gotoMarker(manPage, marker);
        } else {
            IFile depMan = project
                    .getFile("/OSGI-INF/DEPLOYMENT.MF"); //$NON-NLS-1$
            if (depMan.equals(resource) && depManPage != null) {
                if (!depManPage.isActive()) {
                    setActivePage(depManPage.getId());
                }
                IDE.gotoMarker(depManPage, marker);
            }
        }
    }

    /**
     * Gives search the live document of an open manifest page so matches reflect unsaved edits;
     * null for non-file elements, for other files, or when the matching page was not created.
     */
    public IDocument getDocument(Match match) {
        Object element = match.getElement();
        if (element instanceof IFile) {
            IFile file = (IFile) element;
            IProject project = file.getProject();
            IFile man = project.getFile("/OSGI-INF/SUBSYSTEM.MF"); //$NON-NLS-1$
            if (man.equals(file) && manPage != null) {
                return manPage.getDocument();
            } else {
                IFile depMan = project
                        .getFile("/OSGI-INF/DEPLOYMENT.MF"); //$NON-NLS-1$
                if (depMan.equals(file) && depManPage != null) {
                    return depManPage.getDocument();
                }
            }
        }
        return null;
    }

    /**
     * Mirrors getDocument: same file-to-page mapping and the same null cases, but returns the
     * page's annotation model.
     */
    public IAnnotationModel getAnnotationModel(Match match) {
        Object element = match.getElement();
        if (element instanceof IFile) {
            IFile file = (IFile) element;
            IProject project = file.getProject();
            IFile man = project.getFile("/OSGI-INF/SUBSYSTEM.MF"); //$NON-NLS-1$
            if (man.equals(file) && manPage != null) {
                return manPage.getAnnotationModel();
            } else {
                IFile depMan = project
                        .getFile("/OSGI-INF/DEPLOYMENT.MF"); //$NON-NLS-1$
                if (depMan.equals(file) && depManPage != null) {
                    return depManPage.getAnnotationModel();
                }
            }
        }
        return null;
    }

    @Override
    public void setFocus() {
        super.setFocus();
        // Source pages are not AbstractSubsystemEditorPage instances, so only form pages get their
        // selection refreshed after focus.
        IFormPage page = getActivePageInstance();
        if (page instanceof AbstractSubsystemEditorPage) {
            ((AbstractSubsystemEditorPage) page).updateFormSelection();
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Form pages must commit first so their pending edits reach the model before it is saved.
        commitPages(true);
        try {
            // Three units of work, one per part; a part that is absent just leaves its unit
            // unused.
            SubMonitor sub = SubMonitor.convert(monitor, 3);
            if (manPage != null) {
                manPage.doSave(sub.newChild(1));
            }
            if (depManPage != null) {
                depManPage.doSave(sub.newChild(1));
            }
            if (model != null) {
                model.save(sub.newChild(1), false);
            }
            sub.done();

        } catch (CoreException e) {
            // A CoreException is logged and the save steps after the failing one are skipped.
            Activator.error(e.getMessage(), e);
        } finally {
            monitor.done();
        }

        // Notifies listeners so the dirty marker in the tab is refreshed after saving.
        super.editorDirtyStateChanged();
    }

    @Override
    public boolean isSaveAsAllowed() {
        // Save As is unsupported, which is why doSaveAs below is empty.
        return false;
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        // Dirty if any page is dirty or the model is; for example, clean pages with a modified
        // model still report true.
        boolean isDirty = super.isDirty();
        if (model != null) {
            isDirty = isDirty || model.isDirty();
        }

        return isDirty;
    }

    @Override
    public void dispose() {
        // Teardown order: outline, workspace listener, label provider, action handler, model,
        // colour manager, and super.dispose last so the pages are disposed after the editor's own
        // resources.
        if (outlinePage != null) {
            outlinePage.dispose();
            outlinePage = null;
        }

        ResourcesPlugin.getWorkspace().removeResourceChangeListener(
                inputChangeHandler);
        PDEPlugin.getDefault().getLabelProvider().disconnect(this);
        if (handler != null) {
            handler.dispose();
        }
        if (model != null) {
            model.dispose();
        }

        manager.dispose();

        super.dispose();
    }

    /**
     * Returns the line separator of the subsystem manifest document
     * 
     * @return the line separator, or the system line separator if there is no
     *         manifest document
     */
    public String getLineSeparator() {
        // Uses the delimiter already present in the SUBSYSTEM.MF document so inserted lines match
        // it; it falls back to the system property only when there is no manifest page or no
        // document.
        String ls = null;
        if (manPage != null) {
            IDocument doc = manPage.getDocument();
            if (doc != null) {
                ls = TextUtilities.getDefaultLineDelimiter(doc);
            }
        }

        if (ls == null) {
            ls = System.getProperty("line.separator"); //$NON-NLS-1$
        }

        return ls;
    }

    /**
     * @return the editor model
     */
    public ISubsystemModel getModel() {
        return model;
    }

    @Override
    public String getTitleToolTip() {
        // The DEPLOYMENT.MF tooltip is shown only while that page is active; in every other case,
        // form pages included, the SUBSYSTEM.MF tooltip is used when that page exists.
        IFormPage activePage = getActivePageInstance();
        if (depManPage != null && activePage == depManPage) {
            return depManPage.getEditorInput().getToolTipText();
        } else if (manPage != null) {
            return manPage.getEditorInput().getToolTipText();
        }
        return super.getTitleToolTip();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object getAdapter(Class key) {
        if (key.equals(IContentOutlinePage.class)) {
            // May return null when neither manifest page exists, leaving the Outline view without
            // a page.
            return getContentOutline();
        }

        if (key.equals(IGotoMarker.class)) {
            return this;
        }

        if (key.equals(ISearchEditorAccess.class)) {
            return this;
        }

        return super.getAdapter(key);
    }

    @Override
    public IFormPage setActivePage(String pageId) {
        // A null result means no page has that id, so the outline is left unchanged.
        IFormPage page = super.setActivePage(pageId);
        if (page != null) {
            updateContentOutline();
        }
        return page;
    }

    /**
     * @return the editor global action handler
     */
    public EditorGlobalActionHandler getActionHandler() {
        return handler;
    }

    /**
     * @return the subsystem editor contributor
     */
    public SubsystemEditorContributor getContributor() {
        // Assumes the editor is registered with SubsystemEditorContributor; any other contributor
        // causes a ClassCastException here.
        return (SubsystemEditorContributor) getEditorSite()
                .getActionBarContributor();
    }

    @Override
    protected void setInput(IEditorInput input) {
        // Releases the previous input's handler and model before building new ones, so no stale
        // handler keeps a disposed model.
        if (handler != null) {
            handler.dispose();
            handler = null;
        }

        if (model != null) {
            model.dispose();
            model = null;
        }

        super.setInput(input);

        // Only FileEditorInput is supported; any other input type fails this cast.
        FileEditorInput fInput = (FileEditorInput) input;
        try {
            // If model or handler construction throws, the error is logged and the field that
            // failed stays null; a null model makes init abort.
            model = new SubsystemModel(fInput.getFile().getProject());
            handler = new EditorGlobalActionHandler(model);

        } catch (Exception e) {
            Activator.error(e.getMessage(), e);
        }
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // super.init sets the site and calls setInput, so the model field reflects this input by
        // the time it is checked below.
        super.init(site, input);
        // setInput has logged the cause; without a model no page can be built.
        if (model == null) {
            throw new PartInitException(NLSMessages.SubsystemEditor_ErrCreatePages);
        }
    }

    @Override
    protected void pageChange(int newPageIndex) {
        // Lets the superclass switch pages before the title, tooltip and outline are updated for
        // the new page.
        super.pageChange(newPageIndex);
        FileEditorInput input = (FileEditorInput) getEditorInput();
        String title = ""; //$NON-NLS-1$
        String tooltipText = ""; //$NON-NLS-1$
        // Manifest source pages are matched by their own index and mapped to 4 (SUBSYSTEM.MF) or
        // 5 (DEPLOYMENT.MF); remaining indices 0 to 3 are form pages titled with the project name;
        // any other index leaves an empty title and tooltip.
        int pageKind = newPageIndex;
        // Example: with overview, content, requirements, capabilities and SUBSYSTEM.MF pages,
        // index 4 is the manifest page and stays 4; without the editable manifest only the content
        // page precedes it, so its index 1 is remapped to 4.
        if (manPage != null && manPage.getIndex() == newPageIndex) {
            pageKind = 4;
        } else if (depManPage != null && depManPage.getIndex() == newPageIndex) {
            pageKind = 5;
        }
        switch (pageKind) {
        case 0:
        case 1:
        case 2:
        case 3:
            // Form pages are titled by the project name; their tooltip stays empty when there is
            // no SUBSYSTEM.MF page.
            title = input.getFile().getProject().getName();
            if (manPage != null) {
                tooltipText = manPage.getEditorInput().getToolTipText();
            } 
            break;
        case 4:
            title = "SUBSYSTEM.MF"; //$NON-NLS-1$
            if (manPage != null) {
                tooltipText = manPage.getEditorInput().getToolTipText();
            }
            break;
        case 5:
            title = "DEPLOYMENT.MF"; //$NON-NLS-1$
            if (depManPage != null) {
                tooltipText = depManPage.getEditorInput().getToolTipText();
            }
            break;
        default:
            break;
        }
        // Applied even when empty, so an unmapped index clears the title and tooltip.
        setPartName(title);
        setTitleToolTip(tooltipText);
        updateContentOutline();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.editor.FormEditor#addPages()
     */
    @Override
    protected void addPages() {
        // The field is never null here because init rejects a null model. Insertion order fixes
        // the page indices that pageChange relies on: overview, content, requirements,
        // capabilities, SUBSYSTEM.MF, DEPLOYMENT.MF.
        ISubsystemModel model = getModel();
        FileEditorInput input = (FileEditorInput) getEditorInput();
        try {
            // The overview, requirements and capabilities pages all depend on the editable
            // manifest; the content page is always added.
            if (model.getEditableManifest().exists()) {
                overviewPage = new SubsystemOverviewPage(this);
                addPage(overviewPage);
            }
            contentPage = new SubsystemContentPage(this);
            addPage(contentPage);
            if (model.getEditableManifest().exists()) {
                reqPage = new SubsystemRequirementsPage(this);
                addPage(reqPage);
            }
            if (model.getEditableManifest().exists()) {
                capPage = new SubsystemCapabilitiesPage(this);
                addPage(capPage);
            }

            if (model.getManifest().exists()) {
                IFile sbMan = model.getManifest().getFile();
                manPage = new ManifestSourcePage(this, sbMan
                        .getName(), manager);
                // Each source page gets its own FileEditorInput over the manifest file, so it
                // loads and saves that file directly.
                addPage(manPage, new FileEditorInput(sbMan));
            }

            if (model.getDeploymentManifest().exists()) {
                IFile sbMan = model.getDeploymentManifest().getFile();
                depManPage = new ManifestSourcePage(this, sbMan
                        .getName(), manager);
                addPage(depManPage, new FileEditorInput(sbMan));
            }

            // Ends on the overview page when one was created.
            configureActivePage(input);
        } catch (PartInitException e) {
            // Pages added before the failure remain in the editor.
            Activator.error(NLSMessages.SubsystemEditor_ErrCreatePages, e);
        }
    }

    @Override
    protected IEditorSite createSite(IEditorPart editor) {
        // Gives each nested page a site that routes action bars through the subsystem contributor.
        return new SubsystemMultiPageEditorSite(this, editor);
    }

    /**
     * @return the content outline page for the editor
     */
    private IContentOutlinePage getContentOutline() {
        // No outline is offered without a manifest page; otherwise one page is created lazily,
        // reused, and disposed with the editor.
        if (depManPage == null && manPage == null) {
            return null;
        }

        if (outlinePage == null) {
            outlinePage = new ManOutlinePage();
        }
        updateContentOutline();

        return outlinePage;
    }

    /**
     * Sets the current input to the content outline page according to the
     * active page
     */
    private void updateContentOutline() {
        if (outlinePage == null) {
            return;
        }

        // DEPLOYMENT.MF is outlined only while its page is active; otherwise SUBSYSTEM.MF is
        // shown, even on form pages. If only the deployment page exists and is inactive, the
        // outline input is left unchanged.
        if (depManPage != null && depManPage.isActive()) {
            outlinePage.setInput(getModel().getDeploymentManifest());
        } else if (manPage != null) {
            outlinePage.setInput(getModel().getManifest());
        }
    }

    private void configureActivePage(FileEditorInput input) {
        // Does nothing when there is no overview page or it is already active.
        if (overviewPage != null && !overviewPage.isActive()) {
            setActivePage(overviewPage.getId());
        }
    }

    /**
     * {@link MultiPageEditorSite} subclass used to override
     * {@link IEditorSite#getActionBarContributor()}
     * 
     */
    private static class SubsystemMultiPageEditorSite extends
            MultiPageEditorSite {

        public SubsystemMultiPageEditorSite(
                MultiPageEditorPart multiPageEditor, IEditorPart editor) {
            super(multiPageEditor, editor);
        }

        @Override
        public IEditorActionBarContributor getActionBarContributor() {
            // Nested pages get the text contributor's action bars instead of the multi-page
            // contributor, relying on getContributor's cast.
            SubsystemEditor editor = (SubsystemEditor) getMultiPageEditor();
            SubsystemEditorContributor contributor = editor.getContributor();
            return contributor.getSourceContributor();
        }

        @Override
        public IWorkbenchPart getPart() {
            // Reports the whole multi-page editor as the part, not the nested page.
            return (IWorkbenchPart) getMultiPageEditor();
        }
    }

}

package com.zalnoren.tools.builder.ui.subsystem.editor;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.SubActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

/**
 * Adds actions to the menu and tool bar of the subsystem editor
 */
public final class SubsystemEditorContributor extends
        MultiPageEditorActionBarContributor {

    /**
     * The id of the format action performed using the text editing features of
     * this contributor
     */
    static final String FORMAT = "com.zalnoren.tools.subsystem.editor.text.format"; //$NON-NLS-1$

    /**
     * The id of the quick outline action performed using the text editing
     * features of this contributor
     */
    static final String QUICK_OUTLINE = "com.zalnoren.tools.subsystem.editor.quickOutline"; //$NON-NLS-1$

    /**
     * Format action that formats source pages
     */
    private FormatAction formatAction;

    /**
     * Quick outline action that invokes the quick outline popup
     */
    private QuickOutline outlineAction;

    /**
     * The source editor contributor
     */
    private final SubsystemEditorTextContributor sourceContributor;

    /**
     * The editors active page
     */
    private IFormPage activePage;

    /**
     * Subsystem editor instance
     */
    private SubsystemEditor editor;

    /**
     * Action bars for the source editor
     */
    private SubActionBars srcActionBars;

    /**
     * Creates a new editor contributor
     */
    public SubsystemEditorContributor() {
        // Actions are created once and reused for every page; only their target editor changes.
        formatAction = new FormatAction();
        formatAction.setActionDefinitionId(FORMAT);

        outlineAction = new QuickOutline();
        outlineAction.setActionDefinitionId(QUICK_OUTLINE);

        sourceContributor = new SubsystemEditorTextContributor();
    }

    @Override
    public void init(IActionBars bars) {
        super.init(bars);
        // The text contributor works on sub-bars so its handlers can be switched on and off with
        // the source pages.
        srcActionBars = new SubActionBars(bars);
        sourceContributor.init(srcActionBars);
    }

    @Override
    public void dispose() {
        sourceContributor.dispose();
        srcActionBars.dispose();
        super.dispose();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.part.MultiPageEditorActionBarContributor#setActivePage
     * (org.eclipse.ui.IEditorPart)
     */
    @Override
    public void setActivePage(final IEditorPart activeEditor) {
        // Nothing to do until setActiveEditor has supplied a SubsystemEditor.
        if (editor == null) {
            return;
        }

        IFormPage oldPage = activePage;
        activePage = editor.getActivePageInstance();
        // Switching to the same page again is skipped, so handlers are not rebuilt on every call.
        if (activePage == null || (activePage).equals(oldPage)) {
            return;
        }

        sourceContributor.setActiveEditor(activePage);

        IActionBars rootBars = getActionBars();
        // All handlers are cleared first so none from the previous page survive.
        rootBars.clearGlobalActionHandlers();

        if (activePage instanceof ManifestSourcePage) {
            // On a manifest source page the text contributor's handlers are copied to the root
            // bars, plus format and quick outline.
            srcActionBars.activate();

            Map<String, IAction> handlers = srcActionBars
                    .getGlobalActionHandlers();
            if (handlers != null) {
                for (String id : handlers.keySet()) {
                    rootBars.setGlobalActionHandler(id, handlers.get(id));
                }
            }
            rootBars.setGlobalActionHandler(FORMAT, formatAction);
            rootBars.setGlobalActionHandler(QUICK_OUTLINE, outlineAction);
            formatAction.setTextEditor((ManifestSourcePage) activePage);

        } else {
            // On form pages format and quick outline are unregistered and undo and redo are routed
            // to the model's handler.
            rootBars.setGlobalActionHandler(FORMAT, null);
            rootBars.setGlobalActionHandler(QUICK_OUTLINE, null);
            formatAction.setTextEditor(null);
            srcActionBars.deactivate();
            setupGlobalActionHandlers();
        }

        // Required for the handler changes to take effect.
        rootBars.updateActionBars();
    }

    @Override
    public void setActiveEditor(IEditorPart targetEditor) {
        // Other editors are ignored; the last SubsystemEditor stays the target.
        if (!(targetEditor instanceof SubsystemEditor)) {
            return;
        }

        editor = (SubsystemEditor) targetEditor;
        super.setActiveEditor(targetEditor);
    }

    /**
     * @return the format action contributed to the actions bars
     */
    public FormatAction getFormatAction() {
        return formatAction;
    }

    /**
     * @return the quick outline action contributed to the action bars
     */
    public QuickOutline getQuickOutlineAction() {
        return outlineAction;
    }

    /**
     * @return the source contributor
     */
    public TextEditorActionContributor getSourceContributor() {
        return sourceContributor;
    }

    /**
     * Sets global action handlers for {@link ActionFactory} actions
     */
    private void setupGlobalActionHandlers() {
        // Only the content page gets undo and redo; elsewhere they are unregistered and null is
        // passed to connectUndoRedo.
        boolean remove = !(activePage instanceof SubsystemContentPage);

        IAction undo = setupGlobalAction(ActionFactory.UNDO.getId(), remove);
        IAction redo = setupGlobalAction(ActionFactory.REDO.getId(), remove);

        EditorGlobalActionHandler handler = editor.getActionHandler();
        if (handler != null) {
            handler.connectUndoRedo(undo, redo);
        }
    }

    private IAction setupGlobalAction(String id, boolean remove) {
        // A null action unregisters the handler for that id.
        IAction action = remove ? null : new GlobalAction(id);
        getActionBars().setGlobalActionHandler(id, action);
        return action;
    }

    /**
     * {@link TextEditorActionContributor} subclass used to set manifest source
     * page for the format and quick outline actions
     */
    private class SubsystemEditorTextContributor extends
            TextEditorActionContributor {

        @Override
        public void setActiveEditor(IEditorPart part) {
            super.setActiveEditor(part);
            IActionBars actionBars = getActionBars();
            IStatusLineManager manager = actionBars.getStatusLineManager();
            // Clears status messages on every switch so the previous page's messages do not
            // linger.
            manager.setMessage(null);
            manager.setErrorMessage(null);

            if (part instanceof ManifestSourcePage) {
                if (formatAction != null) {
                    formatAction.setTextEditor((ManifestSourcePage) part);
                }

                if (outlineAction != null) {
                    outlineAction.setTextEditor((ManifestSourcePage) part);
                }
            } else {
                if (formatAction != null) {
                    formatAction.setTextEditor(null);
                }

                if (outlineAction != null) {
                    outlineAction.setTextEditor(null);
                }
            }
        }
    }

    private class GlobalAction extends Action {

        public GlobalAction(String id) {
            setId(id);
        }

        @Override
        public void run() {
            // Dispatches by action id to the handler of the current model; does nothing when no
            // handler exists.
            EditorGlobalActionHandler handler = editor.getActionHandler();
            if (handler != null) {
                handler.handleGlobalAction(getId());
            }
        }
    }

}

/*
 * Lets the user add service interfaces to a manifest header by picking them from a Java type
 * dialog instead of a preset list. Adding opens a multi-select interface dialog over the workspace
 * and turns each chosen type's fully qualified name into an OSGiServiceElement on the inherited
 * header. Then it marks the editor dirty, refreshes the tree and selects the new rows. The inner
 * search scope reads the same header on every lookup, so interfaces already in the header never
 * show up as candidates.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.OSGiServiceElement;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.ui.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.progress.IProgressService;

abstract class OSGiServiceSection extends CompositeManifestHeaderSection {

    public OSGiServiceSection(final String headerName, final AbstractSubsystemEditorPage page,
        final Composite parent, final String title, final String description, final int style) {
      super(headerName, page, parent, title, description, style);
    }

    @Override
    protected void handleAdd() {
        final Shell sh = UIUtils.getActiveWorkbenchShell();
        try {
            IJavaSearchScope scope = new OSGiServiceSearchScope();
            IProgressService progress = PlatformUI.getWorkbench().getProgressService();
            // The final true allows several types to be picked at once, and CONSIDER_INTERFACES
            // limits the candidates to interfaces.
            SelectionDialog dialog = JavaUI.createTypeDialog(sh, progress, scope, IJavaElementSearchConstants.CONSIDER_INTERFACES, true);
            dialog.setTitle(getAddDialogTitle());
            dialog.setMessage(getAddDialogMessage());

            // Cancelling or closing the dialog leaves the header untouched.
            if (dialog.open() != Window.OK) {
                return;
            }

            Object[] selected = dialog.getResult();
            if (selected == null || selected.length == 0) {
                return;
            }

            List<OSGiServiceElement> added = new ArrayList<OSGiServiceElement>();
            for (Object selection : selected) {
                // Results of a type dialog are IType instances, which is what this cast expects.
                IType type = (IType) selection;
                OSGiServiceElement element = new OSGiServiceElement(headerName, type.getFullyQualifiedName());
                header.addComponent(element);
                added.add(element);
            }

            // The editor is marked dirty and the tree redrawn only when the header reports a
            // change after the additions.
            if (header.isDirty()) {
                markDirty();

                // The editor may have been closed while the modal dialog was open, so the widget
                // is checked before it is refreshed or selected.
                Control control = treeViewer.getControl();
                if (!control.isDisposed()) {
                    treeViewer.refresh();
                    treeViewer.setSelection(new StructuredSelection(added), true);
                }
            }
            // Runs whether or not anything changed, so button states always match the current
            // selection.
            updateButtons();
        } catch (JavaModelException ex) {
            Activator.error(ex.getMessage(), ex);
        }
    }

    @Override
    protected String getAddDialogTitle() {
        return NLSMessages.OSGiServiceSection_DialogTitle;
    }

    @Override
    protected String getAddDialogMessage() {
        return NLSMessages.OSGiServiceSection_DialogTitle;
    }

    /**
     * An empty list leaves the base class with no preset candidates; additions come only from the
     * type dialog in handleAdd.
     */
    @Override
    protected List<SimpleManifestHeader> getPossibleValues() {
        // we provide it manually
        return Collections.emptyList();
    }

    /**
     * Wraps a workspace scope and forwards every query to it, except that types already named in
     * the header are reported as outside the scope.
     */
    private final class OSGiServiceSearchScope implements IJavaSearchScope {

        private IJavaSearchScope workspaceScope = SearchEngine.createWorkspaceScope();

        /**
         * Resource paths are passed straight through; only the element check below filters
         * anything.
         */
        public boolean encloses(String resourcePath) {
            return workspaceScope.encloses(resourcePath);
        }

        /**
         * For example, if the header already holds an interface's fully qualified name, that type
         * returns false here and is absent from the dialog. Non-type elements, or a null header,
         * fall through to the workspace answer.
         */
        public boolean encloses(IJavaElement element) {
            if (element instanceof IType) {
                IType type = (IType) element;
                // exclude services that are already added
                if (OSGiServiceSection.this.header != null && OSGiServiceSection.this.header.containsValue(type.getFullyQualifiedName())) {
                    return false;
                }
            }
            return workspaceScope.encloses(element);
        }

        public IPath[] enclosingProjectsAndJars() {
            return workspaceScope.enclosingProjectsAndJars();
        }

        public boolean includesBinaries() {
           return workspaceScope.includesBinaries();
        }

        public boolean includesClasspaths() {
            return workspaceScope.includesClasspaths();
        }

        public void setIncludesBinaries(boolean includesBinaries) {
            workspaceScope.setIncludesBinaries(includesBinaries);
        }

        public void setIncludesClasspaths(boolean includesClasspaths) {
            workspaceScope.setIncludesClasspaths(includesClasspaths);
        }
    }
}

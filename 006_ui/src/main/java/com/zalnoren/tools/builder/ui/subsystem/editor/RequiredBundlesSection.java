/*
 * Editor section for the Require-Bundle header, shown as a tree with a name column and a
 * resolution column. Candidates for adding come from the active PDE bundle models, narrowed by the
 * target-platform filter when one exists, and are de-duplicated. Double-clicking a cell in the
 * resolution column opens an inline editor there. A context-menu Open action opens an editor for
 * each selected required bundle.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.RequiredBundleElement;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.subsystem.wizards.Utility;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.TargetPlatformFilterManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.Version;

final class RequiredBundlesSection extends CompositeManifestHeaderSection {

    // actions
    private Action openAction;

    public RequiredBundlesSection(final AbstractSubsystemEditorPage page, final Composite parent) {

        super("Require-Bundle", page, parent,
            NLSMessages.RequiredBundlesSection_Title,
            NLSMessages.RequiredBundlesSection_Description);
    }

    @Override
    protected void createContentMenu() {
        openAction = new Action(NLSMessages.CompositeManifestHeaderSection_Open) {
            @Override
            public void run() {
                ISelection selection = treeViewer.getSelection();
                // Empty or non-structured selections do nothing.
                if (selection.isEmpty()) {
                    return;
                }
                if (!(selection instanceof IStructuredSelection)) {
                    return;
                }
                Iterator<Object> iter = ((IStructuredSelection) selection).iterator();
                while (iter.hasNext()) {
                    Object element = iter.next();
                    // Selected items that are not RequiredBundleElement instances are skipped.
                    if (element instanceof RequiredBundleElement) {
                        Utility.openEditor((RequiredBundleElement) element);
                    }
                }
            }
        };
    }

    @Override
    protected void fillContextMenu(IMenuManager manager) {
        super.fillContextMenu(manager);
        manager.add(openAction);
    }

    @Override
    protected void initTable() {
        treeViewer.setLabelProvider(new RequiredBundleTableLabelProvider());
        // The section listens to the model so the tree can follow model changes.
        getModel().addModelListener(this);

        initColumns(new String[]{
            NLSMessages.TableSection_NameColName,
            NLSMessages.TableSection_ResolutionColName
        });

        // One TreeEditor is shared by all clicks, so at most one inline editor control exists at a
        // time.
        final TreeEditor editor = new TreeEditor(tree);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        tree.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent event) {
                Point pt = new Point(event.x, event.y);
                // Only double clicks are handled; single clicks leave any open editor in place.
                if (event.count != 2) {
                    return;
                }

                // The previous editor is disposed before the hit test, so a double click on empty
                // space still closes it.
                Control old = editor.getEditor();
                if (old != null) {
                    old.dispose();
                }

                TreeItem tItem = tree.getItem(pt);
                if (tItem == null) {
                    return;
                }

                final ViewerCell cell = treeViewer.getCell(pt);
                if (cell == null) {
                    return;
                }

                // resolution column
                if (cell.getColumnIndex() == 1) {
                    createResolutionEditor(tItem, editor, 1);
                }
            }
        });
    }

    @Override
    protected List<SimpleManifestHeader> getPossibleValues() {
        IPluginModelBase[] models = PDEUtils.getActiveBundles();
        TargetPlatformFilterManager filterManager = TargetPlatformFilterManager.getInstance();
        // With no filter manager, every active bundle is offered unfiltered.
        if (filterManager != null) {
            models = filterManager.filter(models);
        }

        // Sized for the worst case, where every model is kept.
        List<SimpleManifestHeader> packages = new ArrayList<SimpleManifestHeader>(models.length);
        for (IPluginModelBase plugin : models) {
            BundleDescription description = plugin.getBundleDescription();
            String symbolicName = description.getSymbolicName();
            // Models whose bundle description has no symbolic name cannot form a header entry and
            // are skipped.
            if (symbolicName == null) {
                continue;
            }
            Version v = description.getVersion();
            String version = SubsystemUtil.getVersion(v);
            RequiredBundleElement bundle =
                new RequiredBundleElement(symbolicName, version);

            // Only the first of any elements that compare equal is kept, so the list keeps the
            // order in which bundles were first met.
            if (!packages.contains(bundle)) {
                packages.add(bundle);
            }
        }
        return packages;
    }

    @Override
    protected String getAddDialogTitle() {
        return NLSMessages.RequiredBundlesSection_AddDialogTitle;
    }

    @Override
    protected String getAddDialogMessage() {
        return NLSMessages.RequiredBundlesSection_AddDialogTitle;
    }

    /**
     * Shows the resolution directive in column 1 and leaves every other column to the base
     * provider.
     */
    private static class RequiredBundleTableLabelProvider extends TableLabelProvider {

        @Override
        public String getColumnText(Object obj, int columnIndex) {
            if (!(obj instanceof SimpleManifestHeader)) {
                return super.getColumnText(obj, columnIndex);
            }
            SimpleManifestHeader element = (SimpleManifestHeader) obj;
            // resolution column
            if (columnIndex == 1) {
                String resolution = element.getDirective("resolution");
                // Only the exact value "optional" is shown as optional; a missing directive or any
                // other value, such as "Optional", shows "mandatory".
                if ("optional".equals(resolution)) {
                    return "optional";
                }
                return "mandatory";
            }
            return super.getColumnText(element, columnIndex);
        }
    }
}

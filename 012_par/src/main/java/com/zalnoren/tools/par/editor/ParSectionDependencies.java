/*
 * Edits the list of bundles a PAR depends on, shown as one tree row per ParBundle. initialize
 * registers the section as a PDE plugin-model listener and fills an image model with one component
 * model per bundle. handleAdd and handleRemove then keep the PAR model and that image model in
 * step, while handleUp and handleDown only reorder the PAR model by swapping. Each bundle is
 * stored as a scheme plus a url, and getComponentModel turns that pair back into a component
 * model. Workspace and target urls hold "symbolic-name version", which the label provider splits
 * again to look up the plugin and pick a decorated icon. dispose must undo the listener
 * registration made in initialize.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;
import com.zalnoren.tools.par.dialog.AddDialog;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.core.IPluginModelListener;
import org.eclipse.pde.internal.core.PDECore;
import org.eclipse.pde.internal.core.PluginModelDelta;
import org.eclipse.pde.internal.core.PluginModelManager;
import org.eclipse.pde.internal.core.ibundle.IBundlePluginModelBase;
import org.eclipse.pde.internal.core.plugin.ExternalPluginModelBase;
import org.eclipse.pde.internal.core.plugin.WorkspacePluginModelBase;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Represents the part of the PAR editor for editing multi-bundle dependencies.
 */
final class ParSectionDependencies extends ParTableSection implements IPluginModelListener
 {
    private static final boolean[] BUTTONS = { true, false, true, true, true };
    
    /**
     * Component models mirroring the PAR's bundles, passed to AddDialog; it is built in
     * initialize, so the add and remove handlers need initialize to have run first.
     */
    private ImageDescriptionModel imageModel;
    
    ParSectionDependencies(final FormPage aPage, final Composite aParent) {
        super(aPage, aParent, NLSMessages.ParEditor_SectionDepend_Text, NLSMessages.ParEditor_SectionDepend_Descr, BUTTONS);
    }

    /**
     * The url is both the filter text and the single column's text, so a workspace or target row
     * reads as "name version".
     */
    protected String getTextToFilter(final Object aElement, final int aIndex) {
        ParBundle entry = (ParBundle) aElement;
        return entry.getUrl();
    }

    protected void initTable() {
        treeViewer.setLabelProvider(new ParTreeLabelProvider());
    }

    /**
     * The listener added here is removed again in dispose.
     */
    protected void initialize() {
        final PDECore core = PDECore.getDefault();
        final PluginModelManager manager = core.getModelManager();
        manager.addPluginModelListener(this);

        // Each stored bundle is converted with getComponentModel, which throws
        // IllegalArgumentException if the PAR model holds a bundle with a scheme it does not know,
        // so such a model fails here.
        this.imageModel = ModelFactory.createDescription();

        final IParModel parModel = getParModel();
        if (parModel != null) {
            ParBundle[] bundles = parModel.getBundles();
            for (ParBundle bundle : bundles) {
                ComponentModel comp = getComponentModel(bundle);
                this.imageModel.addComponent(comp);
            }
        }

        super.initialize();
    }

    /**
     * For each component chosen in the dialog, adds one ParBundle to the PAR model and its
     * component model to the image model, then selects all new rows; components with no scheme, an
     * unknown scheme or an unknown plugin model type are logged and skipped.
     */
    protected void handleAdd() {
        final IParModel parModel = getParModel();

        // A reference to this PAR's own content id sits in the image model only while the dialog
        // is open.
        final ParRefModel parRef = new ParRefModel(parModel.getContentId());
        this.imageModel.addComponent(parRef);

        AddDialog dlg = new AddDialog(Activator.getActiveShell(), this.imageModel);
        int res = dlg.open();

        // Removed whatever the dialog result was, so the image model again matches only the stored
        // bundles.
        this.imageModel.removeComponent(parRef);

        if (res == Window.OK) {
            Object[] selected = dlg.getSelected();
            if (selected.length > 0) {
                ParBundle[] selectedBundles = new ParBundle[selected.length];
                for (int i = 0; i < selected.length; i++) {
                    ComponentModel comp = (ComponentModel) selected[i];
                    String location = comp.getLocation();

                    // The scheme is the text before the first colon, e.g. "maven:..." gives
                    // "maven".
                    int index = location.indexOf(':');
                    if (index == -1) {
                        Activator.error(NLSMessages.ParSectionDependencies_ErrorNoScheme + location, null);
                        continue;
                    }

                    String scheme = location.substring(0, index);
                    String name;

                    // Tested before the PDE-location check, so a "file" location is always stored
                    // as a file bundle.
                    if ("file".equals(scheme)) {
                        scheme = "file";
                        name = ParBundleModelExternal.getLocation(comp);
                        // The stored path is made relative to the project where the file lies in
                        // the workspace; see makeRelative.
                        name = makeRelative(name);
                    } else if (ModelHelper.isPDEBundleLocation(location)) {
                        BundleModel bundleModel = (BundleModel) comp;
                        name = bundleModel.getSymbolicName();
                        String version = bundleModel.getVersion();

                        IPluginModelBase pmodel = (IPluginModelBase) bundleModel.getBundleObject();
                        // The plugin model's class decides the scheme: workspace models give
                        // "workspace", external models give "target".
                        if (pmodel instanceof IBundlePluginModelBase || pmodel instanceof WorkspacePluginModelBase) {
                            scheme = "workspace";
                            // The url becomes "symbolic-name version", e.g. "com.example.a 1.0.0";
                            // getColumnImage splits it at the first space to look the plugin up
                            // again.
                            name += ' ' + version;
                        } else if (pmodel instanceof ExternalPluginModelBase) {
                            scheme = "target";
                            name += ' ' + version;
                        } else {
                            Activator.error(NLSMessages.ParSectionDependencies_ErrorUnknownPluginModel + pmodel, null);
                            continue;
                        }
                    } else if ("maven".equals(scheme)) {
                        scheme = "maven";
                        name = ParBundleModelMaven.getLocation(comp);
                    } else if ("par".equals(scheme)) {
                        scheme = "par";
                        name = ParRefModel.getLocation(comp);
                    } else {
                        Activator.error(NLSMessages.ParSectionDependencies_ErrorUnknownScheme + location, null);
                        continue;
                    }

                    ParBundle parBundle = new ParBundle(scheme, name);
                    parModel.addBundle(parBundle, -1);

                    // The component model is rebuilt from the stored bundle, so the image model
                    // gets the same form initialize would give it.
                    comp = getComponentModel(parBundle);
                    this.imageModel.addComponent(comp);
                    
                    selectedBundles[i] = parBundle;
                }

                refresh();
                // The refresh must come first so the viewer has rows for the new bundles before
                // they are selected.
                treeViewer.setSelection(new StructuredSelection(selectedBundles), true);
                markDirty();
                updateButtons();
            }
        }
    }

    /**
     * Converts an absolute file system path to a path relative to this project when it lies in the
     * workspace; otherwise the path is returned unchanged.
     */
    private String makeRelative(String aName) {
        IPath fullPath = Path.fromOSString(aName);
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IFile file = ws.getRoot().getFileForLocation(fullPath);
        if (file != null) {
            IPath path = file.getFullPath();
            IProject project = getProject();
            // Inside this project the project segment is dropped, e.g. /proj/lib/a.jar gives
            // lib/a.jar.
            if (file.getProject() == project) {
                path = path.removeFirstSegments(1);
            } else {
                // In another project the path goes up out of this one, e.g. /other/lib/a.jar from
                // /proj gives ../other/lib/a.jar.
                path = path.makeRelativeTo(project.getFullPath());
            }
            aName = path.toPortableString();
        }
        return aName;
    }
    
    /**
     * Each selected bundle is removed from the PAR model by name and its component model from the
     * image model.
     */
    protected void handleRemove() {
        final IStructuredSelection ssel = (IStructuredSelection) treeViewer.getSelection();

        IParModel parModel = getParModel();
        for (Iterator it = ssel.iterator(); it.hasNext();) {
            ParBundle entry = (ParBundle) it.next();

            parModel.removeBundle(entry.getName());

            // A fresh component model is built from the entry the same way initialize and
            // handleAdd built the one that was added.
            ComponentModel comp = getComponentModel(entry);
            this.imageModel.removeComponent(comp);
        }
        refresh();
        markDirty();
        updateButtons();
    }

    /**
     * With the indices in ascending order, each row is swapped with the one above, so a block
     * moves up as one; e.g. {2,3} becomes {1,2}. The first index must be at least 1.
     */
    protected void handleUp() {
        int[] selected = getSelectionIndices();
        for (int i = 0; i < selected.length; i++) {
            swap(selected[i], selected[i] - 1);
        }
        refresh();
        markDirty();
        updateButtons();
    }

    /**
     * The walk runs from the last index down so a block moves down as one without overtaking
     * itself; e.g. {2,3} becomes {3,4}. The last index must be below the last row.
     */
    protected void handleDown() {
        int[] selected = getSelectionIndices();
        for (int i = selected.length - 1; i >= 0; i--) {
            swap(selected[i], selected[i] + 1);
        }
        refresh();
        markDirty();
        updateButtons();
    }
    
    private void swap(final int aIndex1, final int aIndex2) {
        IParModel parModel = getParModel();
        parModel.swapBundles(aIndex1, aIndex2);
    }

    /**
     * Turns a stored scheme and url back into the component model for that kind of bundle; it is
     * the inverse of the scheme choice in handleAdd.
     */
    private ComponentModel getComponentModel(final ParBundle aEntry) {
        final String scheme = aEntry.getScheme();
        String url = aEntry.getUrl();
        if ("workspace".equals(scheme) || "target".equals(scheme)) {
            return new ParBundleModel(url);
        } else if ("file".equals(scheme)) {
            IPath path = Path.fromOSString(url);
            // Relative file urls, as makeRelative stores them, are resolved against this project
            // to a full location; absolute ones are kept.
            if (!path.isAbsolute()) {
                IProject project = getProject();
                IFile file = project.getFile(url);
                if (file != null) {
                    IPath location = file.getLocation();
                    if (location != null) {
                        url = location.toPortableString();
                    }
                }
            }
            return new ParBundleModelExternal(url);
        } else if ("maven".equals(scheme)) {
            return new ParBundleModelMaven(url);
        } else if ("par".equals(scheme)) {
            return new ParRefModel(url);
        }
        // Reached for any scheme other than workspace, target, file, maven or par.
        throw new IllegalArgumentException(NLSMessages.ParSectionDependencies_ErrorUnknownScheme + scheme);
    }

    Object[] getElements(final IParModel aParModel) {
        return aParModel.getBundles();
    }

    /** {@inheritDoc} */
    public void dispose() {
        // Undoes the registration made in initialize so the model manager stops calling this
        // section.
        PDECore.getDefault().getModelManager().removePluginModelListener(this);
        super.dispose();
    }

    /** {@inheritDoc} */
    public void modelsChanged(final PluginModelDelta aDelta) {
        // The refresh is posted with asyncExec because SWT widgets may only be touched on the UI
        // thread and this callback may come from another one.
        Control control = treeViewer.getControl();
        if (!control.isDisposed()) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // Checked again because the control can be disposed between posting the
                    // runnable and running it.
                    if (!control.isDisposed()) {
                        treeViewer.refresh();
                    }
                }
            };
            control.getDisplay().asyncExec(runnable);
        }
    }

    /**
     * Label provider base that builds decorated images from a base descriptor and a bit set of
     * overlay flags, caching each combination until dispose.
     */
    private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {
        public static final int F_ERROR = 1;
        public static final int F_WARNING = 1 << 1;
        public static final int F_EXPORT = 1 << 2;
        public static final int F_EDIT = 1 << 3;
        public static final int F_BINARY = 1 << 4;
        public static final int F_EXTERNAL = 1 << 5;
        public static final int F_JAVA = 1 << 6;
        public static final int F_JAR = 1 << 7;
        public static final int F_PROJECT = 1 << 8;
        public static final int F_OPTIONAL = 1 << 9;
        public static final int F_INTERNAL = 1 << 10;
        public static final int F_FRIEND = 1 << 11;
        /**
         * Image cache: keyed by the descriptor itself when there are no flags, else by the string
         * from getKey.
         */
        Hashtable images = new Hashtable();

        public Image getImage(final Object aElement) {
            return null;
        }

        public String getText(final Object aElement) {
            return ParSectionDependencies.this.getTextToFilter(aElement, 0);
        }

        public void update(ViewerCell aCell) {
        }

        public void dispose() {
            for (Enumeration en = images.elements(); en.hasMoreElements();) {
                Image image = (Image) en.nextElement();
                image.dispose();
            }
            images.clear();
        }

        /**
         * Returns the cached image for a descriptor and flag set, creating and caching it on the
         * first request; images are shared and only disposed in dispose.
         */
        public Image get(final ImageDescriptor aDesc, final int aFlags) {
            Object key = aDesc;
            if (aFlags != 0) {
                // E.g. descriptor hash 12345 with F_WARNING | F_EXTERNAL (2 | 32) gives key
                // "12345:34".
                key = getKey(aDesc.hashCode(), aFlags);
            }
            Image image = (Image) images.get(key);
            if (image == null) {
                image = createImage(aDesc, aFlags);
                images.put(key, image);
            }
            return image;
        }

        private String getKey(final long aHashCode, final int aFlags) {
            return aHashCode + ":" + aFlags;
        }

        /**
         * Wraps the base descriptor once per corner that has an overlay; the loop index is passed
         * as the quadrant, so the corner order in the array fixes where each overlay is drawn.
         */
        private Image createImage(final ImageDescriptor aBaseDesc, final int aFlags) {
            if (aFlags == 0) {
                return aBaseDesc.createImage();
            }
            ImageDescriptor[] lowerLeft = getLowerLeftOverlays(aFlags);
            ImageDescriptor[] upperRight = getUpperRightOverlays(aFlags);
            ImageDescriptor[] lowerRight = getLowerRightOverlays(aFlags);
            ImageDescriptor[] upperLeft = getUpperLeftOverlays(aFlags);
            // The corners are in IDecoration order: upper left, upper right, lower left, lower
            // right. A null array means that corner has no overlay.
            ImageDescriptor[][] corners = new ImageDescriptor[][] { upperLeft, upperRight, lowerLeft, lowerRight };
            ImageDescriptor compDesc = aBaseDesc;
            for (int i = 0; i < corners.length; i++) {
                if (corners[i] != null) {
                    compDesc = new DecorationOverlayIcon(compDesc, corners[i][0], i);
                }
            }
            return compDesc.createImage();
        }

        /**
         * Per corner only the first matching flag counts: an error overlay hides a warning.
         */
        private ImageDescriptor[] getLowerLeftOverlays(final int aFlags) {
            if ((aFlags & F_ERROR) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_ERROR_CO };
            } else if ((aFlags & F_WARNING) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_WARNING_CO };
            }
            return null;
        }

        /**
         * Priority for this corner is export, then edit, then java.
         */
        private ImageDescriptor[] getUpperRightOverlays(final int aFlags) {
            if ((aFlags & F_EXPORT) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_EXPORT_CO };
            } else if ((aFlags & F_EDIT) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_DOC_CO };
            } else if ((aFlags & F_JAVA) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_JAVA_CO };
            }
            return null;
        }

        /**
         * Priority for this corner is jar, project, optional, internal, then friend.
         */
        private ImageDescriptor[] getLowerRightOverlays(final int aFlags) {
            if ((aFlags & F_JAR) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_JAR_CO };
            } else if ((aFlags & F_PROJECT) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_PROJECT_CO };
            } else if ((aFlags & F_OPTIONAL) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_OPTIONAL_CO };
            } else if ((aFlags & F_INTERNAL) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_INTERNAL_CO };
            } else if ((aFlags & F_FRIEND) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_FRIEND_CO };
            }
            return null;
        }

        /**
         * External takes priority over binary.
         */
        private ImageDescriptor[] getUpperLeftOverlays(final int aFlags) {
            if ((aFlags & F_EXTERNAL) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_EXTERNAL_CO };
            } else if ((aFlags & F_BINARY) != 0) {
                return new ImageDescriptor[] { PDEPluginImages.DESC_BINARY_CO };
            }
            return null;
        }
    }

    private class ParTreeLabelProvider extends ToolTipLabelProvider {
        /**
         * Picks a plugin, fragment, jar, pom or PAR icon for the bundle's scheme; any other scheme
         * gets no image.
         */
        public Image getColumnImage(final Object aElement, final int aColumnIndex) {
            final ParBundle entry = (ParBundle) aElement;
            final String scheme = entry.getScheme();
            final String url = entry.getUrl();
            if ("file".equals(scheme)) {
                final IProject project = getProject();
                final int flags = ParErrorReporter.getFlagsFile(url, project);
                return get(PDEPluginImages.DESC_JAR_OBJ, flags);
            } else if ("workspace".equals(scheme) || "target".equals(scheme)) {
                final boolean target = "target".equals(scheme);
                String name = url;
                String version = null;
                // Splits "name version" at the first space; a url with no space has no version and
                // so skips the version lookup.
                int index = name.indexOf(' ');
                if (index != -1) {
                    version = name.substring(index + 1);
                    name = name.substring(0, index);
                }
                IPluginModelBase pmodel = null;
                if (version != null) {
                    if (target) {
                        pmodel = PDEUtils.findTargetPlatformBundle(name, version, true, 3);
                    } else {
                        pmodel = PDEUtils.findWorkspaceBundle(name, version, true, 3);
                    }
                }
                int flags = 0;
                // When no bundle with that version is found the row gets a warning, and any model
                // with that name is used instead.
                if (pmodel == null) {
                    flags |= F_WARNING;
                    pmodel = PluginRegistry.findModel(name);
                }
                // Plain assignment: the error flag replaces the warning, so a missing or disabled
                // plugin shows only the error overlay.
                if (pmodel == null || !pmodel.isEnabled()) {
                    flags = F_ERROR;
                } else {
                    if (target) {
                        flags |= ToolTipLabelProvider.F_EXTERNAL;
                    } else {
                        // A workspace entry whose plugin model is not a workspace or bundle model
                        // is marked as an error.
                        if (!(pmodel instanceof IBundlePluginModelBase || pmodel instanceof WorkspacePluginModelBase)) {
                            flags = F_ERROR;
                        }
                    }
                }

                ImageDescriptor bundleIconDesc;
                if (pmodel != null) {
                    // With no model found the plain plugin icon is used, carrying the error
                    // overlay from above.
                    bundleIconDesc = pmodel.isFragmentModel() ? PDEPluginImages.DESC_FRAGMENT_OBJ : PDEPluginImages.DESC_PLUGIN_OBJ;
                } else {
                    bundleIconDesc = PDEPluginImages.DESC_PLUGIN_OBJ;
                }
                return get(bundleIconDesc, flags);
            } else if ("maven".equals(scheme)) {
                return UIImage.getImage("icons/obj16/pom.gif");
            } else if ("par".equals(scheme)) {
                return UIImage.getImage("icons/obj16/par_obj.gif");
            }
            return null;
        }

        public String getColumnText(final Object aElement, final int aColumnIndex) {
            return ParSectionDependencies.this.getTextToFilter(aElement, aColumnIndex);
        }

        /**
         * Sets text, image and, for column 0 with text containing a space, style ranges drawing
         * the part after the first space in dark gray.
         */
        public void update(final ViewerCell aCell) {
            Object element = aCell.getElement();
            int columnIndex = aCell.getColumnIndex();
            String text = getColumnText(element, columnIndex);

            if (columnIndex == 0) {
                int pos = text.indexOf(' ');
                if (pos > 0) {
                    String name = text.substring(0, pos);

                    List styles = new ArrayList();
                    TextStyle style = new TextStyle();
                    // A new TextStyle has no colors set, so the name keeps the default colors.
                    styles.add(new StyleRange(0, name.length(), style.foreground, style.background));
                    // E.g. "com.example.a 1.0.0" (length 19) gives a gray range from 14 with
                    // length 19 - 13 - 1 = 5, covering "1.0.0".
                    styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));

                    aCell.setStyleRanges((StyleRange[]) styles.toArray(new StyleRange[styles.size()]));
                }
            }

            aCell.setText(text);
            aCell.setImage(getColumnImage(element, columnIndex));
        }
    }
}

/*
 * Shows and edits a subsystem's content list: the Subsystem-Content header when the subsystem
 * manifest exists, otherwise the Deployed-Content header of the deployment manifest. handleAdd
 * offers bundles from the active target platform and other subsystem projects. handleAdd and
 * handleRemove change the shared header, then updateHeaderValue writes it back and rebuilds
 * Deployed-Content from its entries. When the auto-add preference is on, they also mirror the
 * change into the image description model while this section's model listener is detached.
 * Double-clicking a start-order or resolution cell opens an in-place editor. modelChanged
 * schedules a refresh whenever either content header is set or removed.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.CompositeManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.DeployedContentElement;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemContentElement;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.subsystem.preferences.SubsystemPreferencesPage;
import com.zalnoren.tools.builder.ui.subsystem.wizards.Utility;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.TargetPlatformFilterManager;
import com.zalnoren.tools.common.ui.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.osgi.framework.VersionRange;

/**
 * This section contains a list of subsystems and bundles that have to be deployed. The content repository captures the
 * subsystem dependencies by providing an ordered list of the elements that are part of the subsystem. Furthermore the
 * content repository defines the nature (mandatory or optional) of the dependencies.
 * 
 */
final class ContentRepositorySection extends CompositeManifestHeaderSection {
  /**
   * Key under which getPossibleValues stores the source plugin model or subsystem model on each
   * candidate element; handleAdd reads it to build image components and then removes it.
   */
  private static final String ATTACHMENT_KEY = "attachment_key";
  /**
   * Null until createContentMenu runs; fillContextMenu adds whatever this holds, so the menu must
   * be created first.
   */
  private Action openAction;

  /**
   * Construct the section with the specified page and parent.
   * 
   * @param page
   *          the parent page.
   * @param parent
   *          the parent composite.
   */
  public ContentRepositorySection(
      AbstractSubsystemEditorPage page, Composite parent) {
    // The superclass starts with Subsystem-Content; refresh may switch the shown header to
    // Deployed-Content when only a deployment manifest exists.
    super("Subsystem-Content", page, parent,
        NLSMessages.ContentRepositorySection_Title,
        NLSMessages.ContentRepositorySection_Description);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #refresh()
   */
  public void refresh() {
    ISubsystemManifest manifest = getModel().getManifest();
    // If neither manifest exists, header keeps whatever value it already had.
    if (manifest.exists()) {
      header = manifest.getCompositeHeader("Subsystem-Content");
    } else {
      manifest = getModel().getDeploymentManifest();
      if (manifest.exists()) {
        header = manifest.getCompositeHeader("Deployed-Content");
      }
    }

    // refresh can run later through Activator.async, when the tree may already be gone, so a
    // disposed control is skipped.
    Control control = treeViewer.getControl();
    if (!control.isDisposed()) {
      treeViewer.refresh();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.TableLabelSection#modelChanged
   * (com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent)
   */
  public void modelChanged(ModelChangedEvent event) {
    // Only whole-header set or remove events can change which content list is shown; all other
    // event types are ignored.
    int eventType = event.getEventType();
    if (eventType != ModelChangedEvent.SET_HEADER
        && eventType != ModelChangedEvent.REMOVE_HEADER) {
      return;
    }

    if ("Subsystem-Content".equals(event.getHeaderName())
        || "Deployed-Content".equals(event.getHeaderName())) {
      // The refresh is handed to Activator.async instead of being run inside the listener call.
      Activator.async(new Runnable() {
        public void run() {
          refresh();
        }
      });
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #createContentMenu()
   */
  protected void createContentMenu() {
    // Opens an editor for each selected element, whether it is a Subsystem-Content or
    // Deployed-Content entry; other element types are skipped. Subsystem-Content entries are
    // always passed the type "osgi.bundle".
    openAction = new Action(NLSMessages.CompositeManifestHeaderSection_Open) {
      public void run() {
        ISelection selection = treeViewer.getSelection();
        if (selection.isEmpty()) {
          return;
        }

        if (!(selection instanceof IStructuredSelection)) {
          return;
        }

        Iterator<Object> iter = ((IStructuredSelection) selection).iterator();
        while (iter.hasNext()) {
          Object element = iter.next();
          if (element instanceof SubsystemContentElement) {
            Utility.openContentElementEditor(
                (SubsystemContentElement) element, "osgi.bundle");
          } else if (element instanceof DeployedContentElement) {
            Utility.openDeployedElementEditor((DeployedContentElement) element);
          }
        }
      }
    };
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #fillContextMenu(org.eclipse.jface.action.IMenuManager)
   */
  protected void fillContextMenu(IMenuManager manager) {
    super.fillContextMenu(manager);
    manager.add(openAction);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #handleAdd()
   */
  protected void handleAdd() {
    // Candidates already in the header are dropped; List.remove matches by equals, so this depends
    // on how SimpleManifestHeader defines equality.
    List<SimpleManifestHeader> possibleValues = getPossibleValues();
    for (SimpleManifestHeader component : header) {
      possibleValues.remove(component);
    }
    Shell sh = UIUtils.getActiveWorkbenchShell();
    ILabelProvider list = new TableLabelProvider();
    ILabelProvider details = new TableLabelProvider();
    SelectionDialog dialog = new CompositeManHeaderSelectionDialog(sh,
        list, details, possibleValues, true);
    dialog.setTitle(getAddDialogTitle());
    dialog.setMessage(getAddDialogMessage());
    dialog.create();

    if (dialog.open() != Window.OK) {
      return;
    }

    final Object[] selected = dialog.getResult();
    // A cancelled dialog or an empty result leaves the header and both models untouched.
    if (selected == null || selected.length == 0) {
      return;
    }

    boolean refresh = false;
    // With the preference on, the chosen elements also become components of the image description
    // model.
    if (SubsystemPreferencesPage.autoAddToContentRepo()) {
      try {
        // Detached so that this section gets no events from its own change to the model. The
        // finally block re-attaches it even if building or adding components throws.
        getModel().removeModelListener(this);
        List<ComponentModel> newModels = 
          new ArrayList<ComponentModel>(selected.length);
        for (final Object selection : selected) {
          SimpleManifestHeader element = (SimpleManifestHeader) selection;
          // The attachment decides the component kind: a plugin model becomes a bundle, and a
          // subsystem model becomes a subsystem project model. An element with neither still goes
          // into the header below but gets no image component.
          Object attachment = element.getAttachment(ATTACHMENT_KEY);
          if (attachment instanceof IPluginModelBase) {
            newModels.add(ModelFactory
                .createBundle((IPluginModelBase) attachment));
          } else if (attachment instanceof ISubsystemModel) {
            newModels.add(SubsystemUtil
                .createSubsystemProjectModel((ISubsystemModel) attachment));
          }
          // Cleared so the element kept in the header holds no reference to the source model.
          element.removeAttachment(ATTACHMENT_KEY);
        }
        if (!newModels.isEmpty()) {
          ImageDescriptionModel imageModel = getModel().getImageDescription();
          // All new components are added within a single execute call instead of one call per
          // component.
          imageModel.execute(new ModelProcessor() {
            public void process(ImageDescriptionModel model) {
              for (ComponentModel element: newModels) {
                model.addComponent(element);
              }
            }
          });
        }
      } finally {
        getModel().addModelListener(this);
      }

      // The listener was off during the image change, so the tree is refreshed explicitly further
      // down.
      refresh = true;
    }

    // Elements are appended in the order the dialog returned them.
    for (final Object selection : selected) {
      SimpleManifestHeader element = (SimpleManifestHeader) selection;
      header.addComponent(element);
    }
    updateHeaderValue(header);
    // The true flag asks the viewer to reveal the new selection.
    treeViewer.setSelection(new StructuredSelection(selected), true);

    if (refresh) {
      Control control = treeViewer.getControl();
      if (!control.isDisposed()) {
        treeViewer.refresh();
      }
    }

    markDirty();
    updateButtons();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #handleRemove()
   */
  protected void handleRemove() {
    // Works on raw tree items; each item's data is expected to be the SimpleManifestHeader it
    // shows.
    TreeItem[] selected = tree.getSelection();
    if (selected == null || selected.length == 0) {
      return;
    }

    boolean refresh = false;
    if (SubsystemPreferencesPage.autoAddToContentRepo()) {
      try {
        getModel().removeModelListener(this);
        ImageDescriptionModel imageModel = getModel().getImageDescription();
        List<ComponentModel> models = 
          imageModel.getComponents(ComponentModel.class);
        final List<ComponentModel> toRemove = 
          new ArrayList<ComponentModel>(selected.length);
        // findModel pairs each selected header element with its image component; elements without
        // a match are left out of the removal.
        for (int i = selected.length - 1; i >= 0; i--) {
          ComponentModel match = SubsystemUtil.findModel(
              (SimpleManifestHeader) selected[i].getData(), models);
          if (match != null) {
            toRemove.add(match);
          }
        }
        if (!toRemove.isEmpty()) {
          imageModel.execute(new ModelProcessor() {
            public void process(ImageDescriptionModel model) {
              for (ComponentModel element : toRemove) {
                model.removeComponent(element);
              }
            }
          });
        }
      } finally {
        getModel().addModelListener(this);
      }
      refresh = true;
    }

    // The index of the first selected item is taken before removal. If the tree still has more
    // items than that index, the item now at that index is selected. Otherwise the last item is
    // selected, or nothing when the tree is empty. For example, with index 2 and two items left,
    // item 1 is selected.
    int selectedIndex = tree.indexOf(selected[0]);
    for (int i = selected.length - 1; i >= 0; i--) {
      SimpleManifestHeader element = (SimpleManifestHeader) selected[i]
          .getData();
      header.removeComponent(element);
    }

    if (tree.getItemCount() > selectedIndex) {
      tree.setSelection(tree.getItem(selectedIndex));
    } else if (tree.getItemCount() > 0) {
      tree.setSelection(tree.getItem(tree.getItemCount() - 1));
    }

    // Writes the shrunken header to the subsystem manifest and rebuilds the deployment manifest's
    // Deployed-Content.
    updateHeaderValue(header);

    if (refresh) {
      Control control = treeViewer.getControl();
      if (!control.isDisposed()) {
        treeViewer.refresh();
      }
    }

    markDirty();
    updateButtons();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #initTable()
   */
  protected void initTable() {
    treeViewer.setLabelProvider(new ContentTableLabelProvider());
    // Registers this section for model events; handleAdd and handleRemove detach and re-attach
    // this same registration.
    getModel().addModelListener(this);

    ISubsystemManifest man = getManifest();
    // The resolution column exists only when a subsystem manifest exists, so a deployment-only
    // view has no column 2 to edit.
    if (man.exists()) {
      initColumns(new String[] {
          NLSMessages.TableSection_NameColName,
          NLSMessages.ContentRepositorySection_StartOrderColName,
          NLSMessages.TableSection_ResolutionColName });
    } else {
      initColumns(new String[] {
          NLSMessages.TableSection_NameColName, 
          NLSMessages.ContentRepositorySection_StartOrderColName });
    }

    // One TreeEditor is shared by every double-click; its previous control is disposed before a
    // new one is placed.
    final TreeEditor editor = new TreeEditor(tree);
    editor.horizontalAlignment = SWT.LEFT;
    editor.grabHorizontal = true;

    tree.addMouseListener(new MouseAdapter() {
      public void mouseDown(MouseEvent event) {
        Point pt = new Point(event.x, event.y);
        // Only double-clicks (click count 2) open an editor; single clicks fall through to normal
        // selection.
        if (event.count != 2) {
          return;
        }

        Control old = editor.getEditor();
        if (old != null) {
          old.dispose();
        }

        TreeItem tItem = tree.getItem(pt);
        if (tItem == null) {
          return;
        }

        ViewerCell cell = treeViewer.getCell(pt);
        if (cell == null) {
          return;
        }

        int colIndex = cell.getColumnIndex();
        // Column 1 edits start order and column 2 edits resolution; the name column has no
        // in-place editor.
        if (colIndex == 1) {
          createStartOrderEditor(tItem, editor, colIndex);
        } else if (colIndex == 2) {
          createResolutionEditor(tItem, editor, colIndex);
        }
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #getPossibleValues()
   */
  protected List<SimpleManifestHeader> getPossibleValues() {
    // When the manifest exists, candidates become SubsystemContentElements with a version range
    // from getFixedRange. Otherwise they become DeployedContentElements with a plain version from
    // getVersion.
    boolean isManifestPresent = getModel().getManifest().exists();
    List<SimpleManifestHeader> contents = new ArrayList<SimpleManifestHeader>();
    IPluginModelBase[] models = PDEUtils.getActiveBundles();
    TargetPlatformFilterManager filterManager = 
      TargetPlatformFilterManager.getInstance();
    // The target-platform filter is applied only when a manager instance is available; otherwise
    // all active bundles are offered.
    if (filterManager != null) {
      models = filterManager.filter(models);
    }
    for (IPluginModelBase plugin : models) {
      BundleDescription desc = plugin.getBundleDescription();
      String symbolicName = desc.getSymbolicName();
      // Bundles without a symbolic name cannot be written as content entries and are skipped.
      if (symbolicName == null) {
        continue;
      }

      // Fragments are typed osgi.fragment and everything else osgi.bundle, so the header keeps the
      // two kinds apart.
      String type = plugin.isFragmentModel() ? 
          "osgi.fragment" : "osgi.bundle";
      SimpleManifestHeader element;
      if (isManifestPresent) {
        String version = SubsystemUtil.getFixedRange(desc.getVersion());
        element = new SubsystemContentElement(symbolicName, version, type);
      } else {
        String version = SubsystemUtil.getVersion(desc.getVersion());
        element = new DeployedContentElement(symbolicName, version, type);
      }
      element.putAttachment(ATTACHMENT_KEY, plugin);
      contents.add(element);
    }

    IProject currentProject = getModel().getProject();
    IProject[] projects = SubsystemUtil.getSubsystemProjects();
    for (int i = 0; i < projects.length; i++) {
      // The project being edited is excluded, so a subsystem cannot list itself as content.
      if (!currentProject.equals(projects[i])) {
        try {
          // A project whose model or manifest cannot be read is left out of the list with no
          // message.
          ISubsystemModel model = new SubsystemModel(projects[i]);
          ISubsystemManifest man = model.getEditableManifest();
          if (man.exists()) {
            String name = man.getSymbolicName();
            if (name != null) {
              SimpleManifestHeader element;
              if (isManifestPresent) {
                String version = SubsystemUtil.getFixedRange(model
                    .getVersion());
                element = new SubsystemContentElement(name, version, model
                    .getType());
              } else {
                String version = SubsystemUtil.getVersion(model.getVersion());
                element = new DeployedContentElement(name, version, model
                    .getType());
              }
              element.putAttachment(ATTACHMENT_KEY, model);
              contents.add(element);
            }
          }
        } catch (CoreException e) {
          // skip it
        }
      }
    }
    // A new list is built on each call, so handleAdd may remove entries from it freely.
    return contents;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #getAddDialogTitle()
   */
  protected String getAddDialogTitle() {
    return NLSMessages.ContentRepositorySection_AddDialogTitle;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #getAddDialogMessage()
   */
  protected String getAddDialogMessage() {
    return NLSMessages.ContentRepositorySection_AddDialogMessage;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.CompositeManifestHeaderSection
   * #updateHeaderValue(com.zalnoren.tools.builder.core.subsystem.model.
   * CompositeManifestHeader)
   */
  protected void updateHeaderValue(CompositeManifestHeader header) {
    ISubsystemModel model = getModel();

    ISubsystemManifest manifest = model.getManifest();
    if (manifest.exists()) {
      // An existing but invalid subsystem manifest stops the whole update, so the deployment
      // manifest is not rewritten either.
      if (!manifest.isValid()) {
        return;
      }
      manifest.updateHeader(header, getLineSeparator());
    }

    // The deployment manifest is rewritten only when it exists and is valid.
    ISubsystemManifest depMan = model.getDeploymentManifest();
    if (!depMan.exists()) {
      return;
    }

    if (!depMan.isValid()) {
      return;
    }

    // A fresh Deployed-Content header is built on every update and marked dirty before being
    // written.
    CompositeManifestHeader depContent = 
      new CompositeManifestHeader("Deployed-Content");
    depContent.setDirty(true);

    Iterator<SimpleManifestHeader> iterator = header.iterator();
    while (iterator.hasNext()) {
      SimpleManifestHeader component = iterator.next();
      // Entries that are already deployed-content elements are carried over as the same objects.
      if (component instanceof DeployedContentElement) {
        depContent.addComponent(component);
      } else if (component instanceof SubsystemContentElement) {
        SubsystemContentElement e = (SubsystemContentElement) component;
        // Optional content entries are left out of the deployment manifest.
        if (e.isOptional()) {
          continue;
        }
        
        // The deployed version is the lower bound of the content range; for example,
        // "[1.0.0,2.0.0)" becomes "1.0.0". A missing or unparsable range leaves the version null.
        String version = null;
        try {
          VersionRange ver = e.getVersion();
          if (ver != null) {
            version = ver.getLeft().toString();
          }
        } catch (IllegalArgumentException ex) {
          // do nothing
        }
        DeployedContentElement c = new DeployedContentElement(
            e.getValue(), version, e.getType());

        // start-order is the only directive copied; resolution and any other directives are
        // dropped.
        String startOrder = e.getDirective("start-order");
        if (startOrder != null) {
          c.setDirective("start-order", startOrder);
        }
        depContent.addComponent(c);
      }
    }

    depMan.updateHeader(depContent, getLineSeparator());
  }

  private void createStartOrderEditor(
      TreeItem selected, TreeEditor editor, final int colIndex) {
    final SimpleManifestHeader model = (SimpleManifestHeader) selected
        .getData();
    // The spinner allows 0 to Integer.MAX_VALUE and starts at the current start-order. A missing
    // or non-numeric value shows as 0.
    final Spinner startOrderEditor = new Spinner(tree, SWT.NONE);
    startOrderEditor.setMinimum(0);
    startOrderEditor.setMaximum(Integer.MAX_VALUE);
    String startOrder = model.getDirective("start-order");
    if (startOrder != null) {
      try {
        startOrderEditor.setSelection(Integer.parseInt(startOrder));
      } catch (NumberFormatException e1) {
        // invalid value, ignore it
        startOrderEditor.setSelection(0);
      }
    } else {
      startOrderEditor.setSelection(0);
    }

    // Focus is requested through asyncExec rather than immediately.
    startOrderEditor.getDisplay().asyncExec(new Runnable() {
      public void run() {
        startOrderEditor.setFocus();
      }
    });

    editor.setEditor(startOrderEditor, selected, colIndex);
    // Either the default-selection event (such as pressing Enter) or losing focus commits the
    // spinner text and disposes the spinner.
    startOrderEditor.addSelectionListener(new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent event) {
        setStartOrder(model, startOrderEditor.getText());
        startOrderEditor.dispose();
      }
    });

    startOrderEditor.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        setStartOrder(model, startOrderEditor.getText());
        startOrderEditor.dispose();
      }
    });
  }

  private void setStartOrder(SimpleManifestHeader model, String soVal) {
    // Empty text or a value of 0 or less removes the directive, so the cell shows "default". A
    // positive number is stored exactly as typed, so "3" gives start-order 3. Non-numeric text
    // leaves the directive unchanged.
    if (soVal.length() == 0) {
      model.removeDirective("start-order");
    } else {
      try {
        int val = Integer.parseInt(soVal);
        if (val > 0) {
          model.setDirective("start-order", soVal);
        } else {
          model.removeDirective("start-order");
        }
      } catch (NumberFormatException e) {
        // ignore
      }
    }
    // The row is redrawn and the editor marked dirty only when the header reports itself dirty
    // after the change.
    if (header.isDirty()) {
      treeViewer.update(model, null);
      markDirty();
    }
  }

  /**
   * The label provider for the bundle content table.
   * 
   */
  private static class ContentTableLabelProvider extends TableLabelProvider {
    /**
     * Column 1 shows the start-order directive, or "default" when it is absent. Column 2 shows
     * "optional" only when resolution is exactly "optional"; any other value, including none,
     * shows "mandatory". Other columns and non-header objects go to the superclass.
     */
    public String getColumnText(Object obj, int columnIndex) {
      if (!(obj instanceof SimpleManifestHeader)) {
        return super.getColumnText(obj, columnIndex);
      }

      SimpleManifestHeader element = (SimpleManifestHeader) obj;
      if (columnIndex == 1) {
        String startOrder = element
            .getDirective("start-order");
        if (startOrder == null) {
          return "default";
        }

        return startOrder;
      } else if (columnIndex == 2) {
        String resolution = element
            .getDirective("resolution");
        if ("optional".equals(resolution)) {
          return "optional";
        }
        return "mandatory";
      }

      return super.getColumnText(element, columnIndex);
    }
  }
}

/*
 * Shows the shared tree of framework nodes in an Eclipse view and offers actions on the selected
 * nodes. The tree reads every node as a Model, starting from the FrameworksRoot singleton. Icons
 * come first from the content-type action providers, then from a framework's connected state. Each
 * selection change runs updateState to recompute which actions are enabled. The root reports model
 * changes through accept, which refreshes the tree on the display thread.
 */
package com.zalnoren.tools.osgimanagement.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.ContentTypeActionsProvider;
import com.zalnoren.tools.osgimanagement.IStateAction;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.console.ConsoleManager;
import com.zalnoren.tools.osgimanagement.internal.images.ImageHolder;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.eclipse.ui.part.ViewPart;

/**
 * The frameworks view: a tree of the frameworks, their bundles and the nodes of the content-type model providers. Its
 * toolbar and context menu hold the framework actions and those of the registered content-type action providers.
 */
public final class FrameworksView extends ViewPart implements Consumer<Model> {

  public static final String ID = "com.zalnoren.tools.osgimanagement.FrameworksView"; //$NON-NLS-1$

  /**
   * Created in createPartControl; all other members read it, so they must only run after the part
   * control exists.
   */
  private TreeViewer tree;
  private List<ContentTypeActionsProvider> providers;
  /**
   * Order matters: index 0 (Add) goes to the install group of the menu, indices 1 onward go to the
   * default group, and the last one (Console) is left out of the toolbar.
   */
  private IAction[] frameworkActions;
  private PropertyDialogAction propertiesAction;

  public void createPartControl(Composite parent) {
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    parent.setLayout(layout);
    ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
    toolBar.createControl(parent);
    tree = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    tree.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
    tree.setContentProvider(new ITreeContentProvider() {
      public Object[] getElements(Object input) {
        return ((Model) input).getChildren();
      }

      public Object[] getChildren(Object element) {
        return ((Model) element).getChildren();
      }

      public Object getParent(Object element) {
        return ((Model) element).getParent();
      }

      public boolean hasChildren(Object element) {
        return ((Model) element).getChildren().length > 0;
      }
    });
    // Must be set before setInput below, because showing the input already asks the label
    // provider, which walks this list.
    providers = FrameworkPlugin.createExtensions("contentTypeExtensions", "actionsProvider", null, //$NON-NLS-1$ //$NON-NLS-2$
        ContentTypeActionsProvider.class);
    tree.setLabelProvider(new LabelProvider() {
      // The first provider that returns an image wins. A framework with no provider image shows
      // one icon when connected and another when not, and other nodes show none. The text is the
      // inherited toString, which for a Model is its name.
      public Image getImage(Object element) {
        for (ContentTypeActionsProvider provider : providers) {
          Image image = provider.getImage((Model) element);
          if (image != null) {
            return image;
          }
        }
        if (element instanceof Framework) {
          return ImageHolder.getImage(((Framework) element).isConnected() ? "server.gif" : "servernc.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
      }
    });
    tree.setInput(FrameworksRoot.getDefault());
    getSite().setSelectionProvider(tree);

    frameworkActions = new IAction[] { new AddAction(), new ConnectAction(), new DisconnectAction(), new RemoveAction(),
        new ConsoleAction() };
    propertiesAction = new PropertyDialogAction(getSite(), tree);
    // the console is in the context menu only
    for (int i = 0; i < frameworkActions.length - 1; i++) {
      // The loop bound length - 1 relies on Console being the last entry of the array.
      toolBar.add(frameworkActions[i]);
    }
    toolBar.add(new Separator("unsigned")); //$NON-NLS-1$
    for (ContentTypeActionsProvider provider : providers) {
      provider.init(tree);
      provider.fillToolBar(toolBar);
    }
    toolBar.update(true);

    MenuManager menu = new MenuManager();
    // The menu is emptied before each showing and refilled by fillMenu, so it always follows the
    // current selection.
    menu.setRemoveAllWhenShown(true);
    menu.addMenuListener(this::fillMenu);
    tree.getControl().setMenu(menu.createContextMenu(tree.getControl()));
    getSite().registerContextMenu(menu, tree);
    tree.addSelectionChangedListener(event -> updateState());
    FrameworksRoot.getDefault().addListener(this);
    // Sets the initial enablement for the empty selection.
    updateState();
  }

  /**
   * Creates the four named groups and the additions slot, then places actions into them. Add is
   * always shown; the other framework actions appear only when the first selected node is a
   * framework. Their enablement handles mixed selections: with a framework and a bundle selected,
   * they appear but stay disabled because the bundle is not a Framework.
   */
  private void fillMenu(IMenuManager menu) {
    for (String group : new String[] { "install", "default", "actions", "properties" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      menu.add(new Separator(group));
    }
    menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
    StructuredSelection selection = new StructuredSelection(tree.getStructuredSelection().toList());
    menu.appendToGroup("install", frameworkActions[0]); //$NON-NLS-1$
    if (selection.getFirstElement() instanceof Framework) {
      for (int i = 1; i < frameworkActions.length; i++) {
        menu.appendToGroup("default", frameworkActions[i]); //$NON-NLS-1$
      }
      if (selection.size() == 1) {
        menu.appendToGroup("properties", propertiesAction); //$NON-NLS-1$
      }
    }
    for (ContentTypeActionsProvider provider : providers) {
      provider.menuAboutToShow(selection, menu);
    }
  }

  /**
   * The state of the framework actions and the providers' follows the selection and the connections.
   */
  private void updateState() {
    for (IAction action : frameworkActions) {
      if (action instanceof IStateAction) {
        ((IStateAction) action).updateState(tree.getStructuredSelection());
      }
    }
    Object element = tree.getStructuredSelection().getFirstElement();
    // Walks up the parents to the owning framework, so a bundle node gives its framework. An empty
    // selection, or a node not under a framework, gives null to the providers. Only the first
    // selected node counts.
    Framework fw = element instanceof Model ? ((Model) element).findFramework() : null;
    for (ContentTypeActionsProvider provider : providers) {
      provider.updateEnabledState(fw);
    }
  }

  public void accept(final Model model) {
    // The root may report changes from any thread, such as a connection job or a remote bundle
    // event, so the refresh is posted to the display thread.
    tree.getControl().getDisplay().asyncExec(() -> {
      // The view can be closed between posting and running, so a disposed tree is left alone.
      if (!tree.getControl().isDisposed()) {
        tree.refresh(model);
        // Setting the current selection again makes the viewer fire a selection change, which
        // reruns updateState so enablement follows the new connection state.
        tree.setSelection(tree.getSelection());
      }
    });
  }

  public void setFocus() {
    tree.getControl().setFocus();
  }

  public void dispose() {
    FrameworksRoot.getDefault().removeListener(this);
    super.dispose();
  }

  /**
   * Runs a framework operation as a job; its error is shown by the job.
   */
  private static void schedule(String name, Framework fw, boolean connect) {
    // The name is a message pattern whose {0} is the framework name: "Connecting to {0}" for a
    // framework named Framework gives the job name "Connecting to Framework".
    Job job = new Job(NLS.bind(name, fw.getName())) {
      protected IStatus run(IProgressMonitor monitor) {
        try {
          if (connect) {
            fw.connect(monitor);
          } else {
            fw.disconnect();
          }
        } catch (IAgentException e) {
          return Util.newStatus(IStatus.ERROR, NLS.bind("Could not connect to {0}: {1}", fw.getName(), //$NON-NLS-1$
              e.getMessage()), e);
        }
        return Status.OK_STATUS;
      }
    };
    job.setUser(true);
    job.schedule();
  }

  /**
   * Always enabled: it does not implement IStateAction, so updateState leaves it alone, and it is
   * not tied to the selection.
   */
  private final class AddAction extends Action {

    AddAction() {
      super("Add Framework..."); //$NON-NLS-1$
    }

    public void run() {
      new AddFrameworkDialog(getSite().getShell()).open();
    }
  }

  private final class ConnectAction extends AbstractFrameworkTreeElementAction<Framework> {

    /**
     * Runs on several frameworks at once and is enabled only when every selected node is a
     * Framework that is not connected; each one gets its own job.
     */
    ConnectAction() {
      super(true, Framework.class, tree, "Connect"); //$NON-NLS-1$
    }

    protected boolean isEnabledFor(Framework fw) {
      return !fw.isConnected();
    }

    protected void execute(Framework fw) {
      schedule("Connecting to {0}", fw, true); //$NON-NLS-1$
    }
  }

  private final class DisconnectAction extends AbstractFrameworkTreeElementAction<Framework> {

    DisconnectAction() {
      super(true, Framework.class, tree, "Disconnect"); //$NON-NLS-1$
    }

    protected boolean isEnabledFor(Framework fw) {
      return fw.isConnected();
    }

    protected void execute(Framework fw) {
      schedule("Disconnecting from {0}", fw, false); //$NON-NLS-1$
    }
  }

  /**
   * Shows the framework's console in the Console view.
   */
  private final class ConsoleAction extends AbstractFrameworkTreeElementAction<Framework> {

    ConsoleAction() {
      // Single selection only: enabled for exactly one selected framework that is connected.
      super(false, Framework.class, tree, "Console"); //$NON-NLS-1$
    }

    protected boolean isEnabledFor(Framework fw) {
      return fw.isConnected();
    }

    protected void execute(Framework fw) {
      ConsolePlugin.getDefault().getConsoleManager().showConsoleView(
          ConsoleManager.connectConsole(fw.getConnector(), NLS.bind("Framework ({0})", fw.getName()), null)); //$NON-NLS-1$
    }
  }

  private final class RemoveAction extends AbstractFrameworkTreeElementAction<Framework> {

    /**
     * No isEnabledFor override, so any selection made only of frameworks enables it, connected or
     * not.
     */
    RemoveAction() {
      super(true, Framework.class, tree, "Remove"); //$NON-NLS-1$
    }

    protected void execute(Framework fw) {
      FrameworksRoot.getDefault().removeFramework(fw);
    }
  }

  /**
   * Asks for the name, device address and PMP port of a framework and adds it.
   */
  private static final class AddFrameworkDialog extends Dialog {

    private Text name;
    private Text address;
    private Text port;

    AddFrameworkDialog(Shell shell) {
      super(shell);
    }

    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Add Framework"); //$NON-NLS-1$
    }

    protected Control createDialogArea(Composite parent) {
      // The area is set to two columns, giving one label and one text per row; the cast relies on
      // the GridLayout of the default dialog area.
      Composite area = (Composite) super.createDialogArea(parent);
      ((GridLayout) area.getLayout()).numColumns = 2;
      name = addField(area, "Name:", "Framework"); //$NON-NLS-1$ //$NON-NLS-2$
      address = addField(area, "Device address:", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
      port = addField(area, "PMP port:", "1450"); //$NON-NLS-1$ //$NON-NLS-2$
      return area;
    }

    private static Text addField(Composite parent, String label, String value) {
      new Label(parent, SWT.NONE).setText(label);
      Text text = new Text(parent, SWT.BORDER);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.widthHint = 200;
      text.setLayoutData(data);
      text.setText(value);
      return text;
    }

    /**
     * Trims each field and parses the port as an int. A non-numeric port such as "14a0" throws,
     * moves focus to the port field and keeps the dialog open. Only a successful add reaches
     * super.okPressed and closes the dialog.
     */
    protected void okPressed() {
      try {
        FrameworksRoot.getDefault().addFramework(name.getText().trim(), address.getText().trim(),
            Integer.parseInt(port.getText().trim()));
      } catch (NumberFormatException e) {
        port.setFocus();
        return;
      }
      super.okPressed();
    }
  }
}

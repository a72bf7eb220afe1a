/*
 * Edits the list of tests a TEE launch runs, and whether results go to the JUnit view or to a web
 * browser. The keys list is the shared state. The table viewer shows it directly as its input, the
 * three select actions append new keys without duplicates, and remove and move edit it in place.
 * Each of these actions ends in testsChanged, which refreshes the table, the buttons and the
 * dialog. Keys are resolved to bundles through BundlesProvider each time they are shown, validated
 * or applied, so a key whose bundle is gone still shows as its raw text and fails validation.
 * createControl must run before initializeFrom.
 */
package com.zalnoren.tools.tee.configuration;

import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.delegate.Helper;
import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.TEEConstants;
import com.zalnoren.tools.tee.internal.TestsRegistry;
import com.zalnoren.tools.tee.internal.UIImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The first tab of a TEE launch configuration: the tests to run (TEE projects, test bundles from the workspace or
 * the file system, by their bundle keys) and where their results are shown.
 */
public final class JUnitTab extends AbstractLaunchConfigurationTab {

  /** The keys of the selected tests, in the order they are run. */
  private final List<String> keys = new ArrayList<String>();

  /**
   * Its input is the keys list itself, so edits to keys appear after a refresh without setting the
   * input again.
   */
  private TableViewer testsViewer;
  private Button removeButton;
  private Button upButton;
  private Button downButton;
  private Button showInJUnitView;
  private Button showInWebBrowser;

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    setControl(composite);

    Group group = new Group(composite, SWT.NONE);
    group.setText(NLSMessages.JUnitTab_GroupLaunchText);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL_BOTH));
    testsViewer = new TableViewer(group, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    testsViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
    testsViewer.setContentProvider(ArrayContentProvider.getInstance());
    testsViewer.setLabelProvider(new LabelProvider() {
      public String getText(Object element) {
        IBundle bundle = BundlesProvider.getInstance().getBundle((String) element);
        // An unknown key is shown as its own text with no image, so a missing bundle stays visible
        // in the list.
        return bundle != null ? bundle.getBundlesProvider().getLabelProvider().getText(bundle) : (String) element;
      }

      public Image getImage(Object element) {
        IBundle bundle = BundlesProvider.getInstance().getBundle((String) element);
        return bundle != null ? bundle.getBundlesProvider().getLabelProvider().getImage(bundle) : null;
      }
    });
    // Remove, up and down depend on a selection, so each selection change updates their
    // enablement.
    testsViewer.addSelectionChangedListener(event -> updateButtons());
    testsViewer.setInput(keys);

    Composite buttons = new Composite(group, SWT.NONE);
    buttons.setLayout(new GridLayout());
    buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
    createButton(buttons, NLSMessages.JUnitTab_SelectProjectText, this::selectProjects);
    createButton(buttons, NLSMessages.JUnitTab_SelectWsFileText, this::selectWorkspaceFiles);
    createButton(buttons, NLSMessages.JUnitTab_SelectFsText, this::selectExternalFiles);
    removeButton = createButton(buttons, NLSMessages.JUnitTab_RemoveBtnText, this::removeSelected);
    // -1 moves the selected rows toward the top and 1 toward the bottom, as moveSelected traces.
    upButton = createButton(buttons, NLSMessages.JUnitTab_UpBtnText, () -> moveSelected(-1));
    downButton = createButton(buttons, NLSMessages.JUnitTab_DownBtnText, () -> moveSelected(1));

    Group showIn = new Group(composite, SWT.NONE);
    showIn.setText(NLSMessages.JUnitTab_ShowInGroupText);
    showIn.setLayout(new GridLayout());
    showIn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Both radio buttons share one group, so SWT keeps exactly one of them selected.
    showInJUnitView = createRadioButton(showIn, NLSMessages.JUnitTab_ShowInJUnitViewText);
    showInWebBrowser = createRadioButton(showIn, NLSMessages.JUnitTab_ShowInWebBrowserText);
    SelectionAdapter changed = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();
      }
    };
    showInJUnitView.addSelectionListener(changed);
    showInWebBrowser.addSelectionListener(changed);
    // Starts with the selection-dependent buttons disabled, since no row is selected yet.
    updateButtons();
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    // Cleared first so that loading another configuration replaces the tests instead of appending
    // to them.
    keys.clear();
    try {
      keys.addAll(configuration.getAttribute(TEEConstants.SELECTED_TEST_BUNDLES, Collections.<String> emptyList()));
      // A missing attribute means the JUnit view; any stored value other than SHOW_IN_JUNIT_VIEW
      // selects the web browser.
      boolean junitView = TEEConstants.SHOW_IN_JUNIT_VIEW.equals(configuration.getAttribute(TEEConstants.SHOW_IN_PROP,
          TEEConstants.SHOW_IN_JUNIT_VIEW));
      showInJUnitView.setSelection(junitView);
      showInWebBrowser.setSelection(!junitView);
    } catch (CoreException e) {
      Activator.error(e.getMessage(), e);
    }
    testsViewer.refresh();
    updateButtons();
  }

  /**
   * Stores the tests, the project of the first test that lies in the workspace (the JUnit view reads the results for
   * it) and, as JUnitShortcut does, the JUnit attributes when the results are shown in the JUnit view.
   */
  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    // Stores a new list, so later edits of keys in this tab do not change the object handed to the
    // working copy.
    configuration.setAttribute(TEEConstants.SELECTED_TEST_BUNDLES, new ArrayList<String>(keys));
    IProject project = null;
    // Stops at the first key whose bundle resolves to a project. For example, with an external jar
    // first and a workspace project second, the second supplies the project name.
    for (int i = 0; i < keys.size() && project == null; i++) {
      IBundle bundle = BundlesProvider.getInstance().getBundle(keys.get(i));
      project = bundle != null ? getProject(bundle) : null;
    }
    if (project != null) {
      configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
    } else {
      // When no test lies in the workspace, a project name stored earlier is removed instead of
      // kept.
      configuration.removeAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
    }
    if (showInJUnitView.getSelection()) {
      configuration.setAttribute(TEEConstants.SHOW_IN_PROP, TEEConstants.SHOW_IN_JUNIT_VIEW);
      // These JUnit attributes are written only in JUnit-view mode and removed in browser mode, so
      // switching modes leaves none behind.
      configuration.setAttribute("org.eclipse.jdt.junit.CONTAINER", ""); //$NON-NLS-1$ //$NON-NLS-2$
      configuration.setAttribute("org.eclipse.jdt.junit.KEEPRUNNING_ATTR", false); //$NON-NLS-1$
      configuration.setAttribute("org.eclipse.jdt.junit.TEST_KIND", "org.eclipse.jdt.junit.loader.junit3"); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      configuration.setAttribute(TEEConstants.SHOW_IN_PROP, TEEConstants.SHOW_IN_WEB_BROWSER);
      configuration.removeAttribute("org.eclipse.jdt.junit.CONTAINER"); //$NON-NLS-1$
      configuration.removeAttribute("org.eclipse.jdt.junit.KEEPRUNNING_ATTR"); //$NON-NLS-1$
      configuration.removeAttribute("org.eclipse.jdt.junit.TEST_KIND"); //$NON-NLS-1$
    }
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(TEEConstants.SELECTED_TEST_BUNDLES, new ArrayList<String>());
    configuration.setAttribute(TEEConstants.SHOW_IN_PROP, TEEConstants.SHOW_IN_JUNIT_VIEW);
  }

  @Override
  public boolean isValid(ILaunchConfiguration launchConfig) {
    // validate returns null when the tests are valid, and the error message doubles as the result,
    // so isValid is false exactly when a message is set.
    setErrorMessage(validate());
    return getErrorMessage() == null;
  }

  public String getName() {
    return NLSMessages.JUnitTab_TEEText;
  }

  @Override
  public Image getImage() {
    return UIImage.getImage(UIImage.ICON_TEST_PATH);
  }

  /**
   * @return the first problem of the selected tests, or <code>null</code> if they can be run
   */
  private String validate() {
    // An empty list is an error, so a new configuration stays invalid until a test is added.
    if (keys.isEmpty()) {
      return NLSMessages.JUnitTab_ErrTestNotSpecified;
    }
    // Checks the keys in run order and reports only the first problem.
    for (String key : keys) {
      IBundle bundle = BundlesProvider.getInstance().getBundle(key);
      if (bundle == null) {
        return NLS.bind(NLSMessages.JUnitTab_ErrTestNotExists, key);
      }
      // A bundle object that is not a project, a workspace file or a File passes without further
      // checks.
      Object test = bundle.getBundleObject();
      // A project must be open, have the Java nature and be a TEE project; a CoreException from
      // the nature check counts as not a Java project.
      if (test instanceof IProject) {
        IProject project = (IProject) test;
        try {
          if (!project.isOpen() || !project.hasNature(JavaCore.NATURE_ID)) {
            return NLS.bind(NLSMessages.JUnitTab_ErrNotValidJavaProject, project.getName());
          }
        } catch (CoreException e) {
          return NLS.bind(NLSMessages.JUnitTab_ErrNotValidJavaProject, project.getName());
        }
        if (!ProjectUtility.isTEEProject(project)) {
          return NLS.bind(NLSMessages.JUnitTab_ErrNotValidTEETest, project.getName());
        }
      } else if (test instanceof IFile && !ProjectUtility.isTEETest((IFile) test)) {
        return NLS.bind(NLSMessages.JUnitTab_ErrNotValidTEETest, ((IFile) test).getFullPath());
      } else if (test instanceof File && !ProjectUtility.isTEETest((File) test)) {
        return NLS.bind(NLSMessages.JUnitTab_ErrNotValidTEETest, ((File) test).getAbsolutePath());
      }
    }
    return null;
  }

  /**
   * A workspace resource gives its own project; any other bundle object is asked through
   * getAdapter, which may return null.
   */
  private static IProject getProject(IBundle bundle) {
    Object test = bundle.getBundleObject();
    if (test instanceof IResource) {
      return ((IResource) test).getProject();
    }
    return bundle.getAdapter(IProject.class);
  }

  private void selectProjects() {
    // Registered testcase projects come first, then workspace TEE projects. The LinkedHashSet
    // keeps this order and drops a project found both ways.
    Set<IProject> projects = new LinkedHashSet<IProject>(TestsRegistry.getInstance().getAllTestcaseProjects());
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (ProjectUtility.isTEEProject(project)) {
        projects.add(project);
      }
    }
    ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new WorkbenchLabelProvider());
    dialog.setTitle(NLSMessages.JUnitTab_ProjectSelectionTitle);
    dialog.setMessage(NLSMessages.JUnitTab_ProjectSelectionMessage);
    dialog.setMultipleSelection(true);
    dialog.setElements(projects.toArray());
    if (dialog.open() == Window.OK) {
      for (Object selected : dialog.getResult()) {
        IBundle bundle = ProjectUtility.getBundle((IProject) selected);
        // A project for which ProjectUtility finds no bundle still gets a key, which Helper
        // derives from the project.
        addKey(bundle != null ? bundle.getKey() : Helper.getBundleEntryKey((IProject) selected));
      }
      testsChanged();
    }
  }

  private void selectWorkspaceFiles() {
    ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(),
        new WorkbenchContentProvider());
    dialog.setTitle(NLSMessages.JUnitTab_WsTestSelectionTitle);
    dialog.setMessage(NLSMessages.JUnitTab_WsTestSelectionMessage);
    // Shows all containers so the tree can be browsed, but only the files that isTEETestFile
    // accepts.
    dialog.addFilter(new ViewerFilter() {
      public boolean select(Viewer viewer, Object parentElement, Object element) {
        return element instanceof IContainer
            || (element instanceof IFile && ProjectUtility.isTEETestFile((IFile) element));
      }
    });
    // Stricter than the filter: every selected element must be a file that isTEETest accepts, and
    // the error status names the first element that fails.
    dialog.setValidator(selection -> {
      for (Object selected : selection) {
        if (!(selected instanceof IFile) || !ProjectUtility.isTEETest((IFile) selected)) {
          return Activator.newStatus(IStatus.ERROR,
              NLS.bind(NLSMessages.JUnitTab_ErrNotValidTEETest, selected), null);
        }
      }
      return Activator.newStatus(IStatus.OK, "", null); //$NON-NLS-1$
    });
    dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
    if (dialog.open() == Window.OK) {
      for (Object selected : dialog.getResult()) {
        // addKey skips tests that are already listed.
        addKey(Helper.getBundleFileEntryKey((IFile) selected));
      }
      testsChanged();
    }
  }

  private void selectExternalFiles() {
    FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
    dialog.setText(NLSMessages.JUnitTab_FsSelectionTitle + " - " + NLSMessages.JUnitTab_FsSelectionMessage); //$NON-NLS-1$
    dialog.setFilterExtensions(new String[] {"*.jar;*.zip"}); //$NON-NLS-1$
    // open returns null on cancel. The names from getFileNames are relative to getFilterPath, so
    // each one is joined with that path to form the full file.
    if (dialog.open() != null) {
      for (String name : dialog.getFileNames()) {
        addKey(Helper.getBundleFileEntryKey(new File(dialog.getFilterPath(), name)));
      }
      testsChanged();
    }
  }

  private void removeSelected() {
    // Removes each selected key; because keys are unique, each selected row matches exactly one
    // entry.
    keys.removeAll(((IStructuredSelection) testsViewer.getSelection()).toList());
    testsChanged();
  }

  /**
   * Moves the selected tests one place up (<code>-1</code>) or down (<code>1</code>).
   */
  private void moveSelected(int direction) {
    List<?> selected = ((IStructuredSelection) testsViewer.getSelection()).toList();
    // Moving up walks from the top and moving down walks from the bottom, so a block of selected
    // rows shifts as a unit. For keys A B C with B and C selected and direction -1, B swaps with
    // A, then C swaps with A, giving B C A.
    int start = direction < 0 ? 0 : keys.size() - 1;
    for (int i = start; i >= 0 && i < keys.size(); i -= direction) {
      int target = i + direction;
      // A selected row stays put when the row next to it is also selected or when it is at the
      // edge, so the top row cannot move up and selected rows never pass each other.
      if (selected.contains(keys.get(i)) && target >= 0 && target < keys.size() && !selected.contains(keys.get(target))) {
        Collections.swap(keys, i, target);
      }
    }
    testsChanged();
  }

  /**
   * Keeps keys unique, which removeSelected and moveSelected rely on to identify rows by value.
   */
  private void addKey(String key) {
    if (!keys.contains(key)) {
      keys.add(key);
    }
  }

  /**
   * Every list edit ends here: the table is redrawn, the buttons are updated, and the dialog is
   * marked dirty so isValid runs again.
   */
  private void testsChanged() {
    testsViewer.refresh();
    updateButtons();
    updateLaunchConfigurationDialog();
  }

  private void updateButtons() {
    // Up and down are enabled for any selection, even at the ends, where moveSelected leaves the
    // row in place.
    boolean selected = !testsViewer.getSelection().isEmpty();
    removeButton.setEnabled(selected);
    upButton.setEnabled(selected);
    downButton.setEnabled(selected);
  }

  /**
   * Wraps an action in a push button with a width hint; the button is returned so callers can keep
   * the ones they enable later.
   */
  private Button createButton(Composite parent, String text, Runnable action) {
    Button button = createPushButton(parent, text, null);
    UIUtils.setButtonWidthHint(button);
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        action.run();
      }
    });
    return button;
  }
}

/*
 * Shows the workspace's Java model as a tree and lets the user pick a source folder of a PDE
 * project, or such a project itself, returning the choice as a package fragment root. The filter
 * limits what the tree shows, and the validator enables OK only for a single acceptable pick. The
 * result conversion mirrors the validator: a project becomes the root for its own folder. Null is
 * returned on cancel or for any other element.
 */
package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementComparator;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.StandardJavaElementContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

final class TestProjectSelectionUtil {
  private TestProjectSelectionUtil() {}
  /**
   * Shared statuses with empty messages; the validator uses them only to enable or disable OK.
   */
  private static final IStatus ERROR = Activator.newStatus(IStatus.ERROR, "", null); //$NON-NLS-1$
  private static final IStatus OK = Activator.newStatus(IStatus.OK, "", null); //$NON-NLS-1$

  public static IPackageFragmentRoot selectSourceContainer(Shell shell, IJavaElement initElement) {
    ViewerFilter filter = new ViewerFilter() {
      @Override
      public boolean select(Viewer viewer, Object parent, Object element) {
        // The Java model is the dialog's input, so it must pass or nothing below it would be
        // shown.
        if (element instanceof IJavaModel) {
          return true;
        }
        if (element instanceof IJavaProject) {
          // Projects that are not PDE projects are hidden together with everything under them.
          return ProjectUtility.isPDEProject(((IJavaProject) element).getProject());
        }
        if (element instanceof IPackageFragmentRoot) {
          try {
            if (((IPackageFragmentRoot) element).getKind() == IPackageFragmentRoot.K_SOURCE) {
              return true;
            }
          } catch (JavaModelException e) {
            // A root whose kind cannot be read is logged and hidden.
            Activator.log(e.getStatus());
          }
        }
        // Anything else, such as packages or library roots, is hidden, so the tree stops at source
        // folders.
        return false;
      }
    };

    ISelectionStatusValidator validator = new ISelectionStatusValidator() {
      public IStatus validate(Object[] selection) {
        // An empty or multiple selection disables OK.
        if (selection.length != 1) {
          return ERROR;
        }
        Object element = selection[0];
        try {
          if (element instanceof IJavaProject) {
            IJavaProject jproject = (IJavaProject) element;
            IProject project = jproject.getProject();
            // A project is accepted only when its own folder is a package fragment root, meaning
            // the project itself serves as a source folder.
            IPackageFragmentRoot root = jproject.findPackageFragmentRoot(project.getFullPath());
            if (root != null) {
              return OK;
            }
          } else if (element instanceof IPackageFragmentRoot) {
            if (((IPackageFragmentRoot) element).getKind() == IPackageFragmentRoot.K_SOURCE) {
              return OK;
            }
          }
        } catch (JavaModelException e) {
          Activator.log(e.getStatus());
        }
        return ERROR;
      }
    };

    StandardJavaElementContentProvider provider = new StandardJavaElementContentProvider();
    ILabelProvider labelProvider = new JavaElementLabelProvider(
        JavaElementLabelProvider.SHOW_DEFAULT);
    ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, labelProvider,
        provider);
    dialog.setTitle(NLSMessages.TestProjectSelectionUtil_SourceFolderSelection);
    dialog.setMessage(NLSMessages.TestProjectSelectionUtil_ChooseSourceFolder);
    dialog.setValidator(validator);
    dialog.setComparator(new JavaElementComparator());
    dialog.addFilter(filter);
    dialog.setInput(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()));
    // The caller's element is preselected.
    dialog.setInitialSelection(initElement);
    dialog.setHelpAvailable(false);
    if (dialog.open() == Window.OK) {
      Object element = dialog.getFirstResult();
      if (element instanceof IJavaProject) {
        IJavaProject jproject = (IJavaProject) element;
        // The handle for the project's own folder, the same root the validator found before
        // enabling OK.
        return jproject.getPackageFragmentRoot(jproject.getProject());
      }
      if (element instanceof IPackageFragmentRoot) {
        return (IPackageFragmentRoot) element;
      }
    }
    // Reached on cancel or when the result is neither a project nor a root.
    return null;
  }
}

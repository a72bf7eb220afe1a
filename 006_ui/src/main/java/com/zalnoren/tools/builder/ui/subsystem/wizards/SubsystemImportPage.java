/*
 * Wizard page that takes the path of an existing archive file and, on finish, unpacks it into a
 * project's folder and records what it found as subsystem metadata. Typing in the text field or
 * picking a file with the browse button re-runs detectPageComplete, which enables the page only
 * for an existing path that is not a directory. performPageFinish runs one workspace operation
 * through the wizard container in three steps: unzip into the project location, refresh the
 * project, then have createMetadata scan the local repository folder and save a subsystem model.
 * The refresh must come before createMetadata, because its folder lookups read workspace
 * resources, not the file system.
 */
package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

final class SubsystemImportPage extends WizardPage {

  /**
   * Folder under the project root that receives top-level .jar and .esa entries; unpackArchive
   * writes into it and createMetadata reads from it, so both must keep using the same name.
   */
  private static final String LOCAL_REPO = ".localrepo"; //$NON-NLS-1$
  /**
   * Used with its dot for the browse filter and the top-level routing test, and without it
   * (substring(1)) when compared with getFileExtension, which returns the extension without a dot.
   */
  private static final String SUBSYSTEM_FILE_EXTENSION = ".esa"; //$NON-NLS-1$

  private Text txtSource;
  private Button btnBrowse;

  public SubsystemImportPage() {
    super(NLSMessages.SubsystemImportPage_Title, NLSMessages.SubsystemImportPage_Title, null);
    setMessage(NLSMessages.SubsystemImportPage_Description);
  }

  @Override
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);

    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    createDestinationGroup(composite);

    setControl(composite);
    // The page starts incomplete, so Finish stays disabled until a valid path has been entered.
    setPageComplete(false);
    PlatformUI.getWorkbench().getHelpSystem()
        .setHelp(parent, "com.zalnoren.tools.builder.ui.subsystem_editor_import"); //$NON-NLS-1$
  }

  /**
   * Failures inside the operation are handed to Activator for reporting rather than thrown to the
   * wizard.
   */
  boolean performPageFinish(final IProject project) {
    // Read on the UI thread before the operation starts, because the operation runs in a forked
    // thread where SWT widgets cannot be accessed.
    final String src = txtSource.getText();

    WorkspaceModifyOperation op = new WorkspaceModifyOperation() {

      @Override
      protected void execute(IProgressMonitor monitor) throws CoreException,
          InvocationTargetException, InterruptedException {
        // Three work units, one for each child monitor taken below.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 3);

        unpackArchive(new File(src), project.getLocation().toFile(), subMonitor.newChild(1));
        // Files were written through java.io, so the workspace only sees them after this refresh;
        // createMetadata's exists() and members() calls depend on it.
        project.refreshLocal(IResource.DEPTH_INFINITE, subMonitor.newChild(1));

        createMetadata(project, subMonitor.newChild(1));

        subMonitor.done();
      }

    };

    try {
      // fork=true runs the operation off the UI thread and cancelable=true lets the user cancel;
      // the WorkspaceModifyOperation batches the resource changes.
      getContainer().run(true, true, op);
    } catch (InterruptedException iex) {
      Activator.error(iex.getMessage(), iex);
      return true;
    } catch (InvocationTargetException itex) {
      Activator.catchITException(itex, NLSMessages.SubsystemImportPage_Title);
      return true;
    }
    return true;
  }

  private void createDestinationGroup(Composite parent) {
    Font font = parent.getFont();
    // DestinationGroup
    Composite destinationSelectionGroup = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    destinationSelectionGroup.setLayout(layout);
    destinationSelectionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    destinationSelectionGroup.setFont(font);

    // location label
    Label destinationLabel = new Label(destinationSelectionGroup, SWT.NONE);
    destinationLabel.setText(NLSMessages.SubsystemImportPage_DescLabel);
    destinationLabel.setFont(font);

    txtSource = new Text(destinationSelectionGroup, 8390660);
    // Every edit of the path revalidates the page, so the error message follows the text as it is
    // typed.
    txtSource.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent aEvent) {
        setPageComplete(detectPageComplete());
      }
    });

    txtSource.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    txtSource.setFont(font);

    btnBrowse = new Button(destinationSelectionGroup, SWT.NONE | SWT.PUSH);
    btnBrowse.setText(NLSMessages.SubsystemImportPage_Browse);
    btnBrowse.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent aEvent) {
        FileDialog dialog = new FileDialog(getContainer().getShell(), SWT.OPEN);
        // The filter becomes "*.esa", so the dialog lists only subsystem archives by default.
        String[] extensions = {"*" + SUBSYSTEM_FILE_EXTENSION}; //$NON-NLS-1$
        dialog.setFilterExtensions(extensions);

        String file = dialog.open();
        // open() returns null when the user cancels; the text is then left as it was, but
        // completeness is still rechecked.
        if (file != null) {
          txtSource.setText(file);
        }
        setPageComplete(detectPageComplete());
      }
    });
  }

  /**
   * Checks run in order: empty text gives the spec-file error; otherwise the path must exist and
   * not be a directory. For example, an existing "/tmp/a.esa" clears the error and restores the
   * description, while a folder path gets the not-exist error with the path bound into it.
   */
  private boolean detectPageComplete() {
    String src = txtSource.getText();
    if (src.equals("")) { //$NON-NLS-1$
      setErrorMessage(NLSMessages.SubsystemImportPage_ErrSpecFile);
      return false;
    }

    File file = new File(src);
    if (file.exists() && !file.isDirectory()) {
      setErrorMessage(null);
      setMessage(NLSMessages.SubsystemImportPage_Description);
    } else {
      String msg = NLS.bind(NLSMessages.SubsystemImportPage_ErrFileNotExist, new Object[] {src});
      setErrorMessage(msg);
      return false;
    }

    return true;
  }

  /**
   * Streams the entries of the archive into destDir one at a time. Any exception raised inside,
   * including the CoreExceptions thrown below, is wrapped into a single extraction CoreException
   * by the outer catch.
   */
  private static IStatus unpackArchive(File srcDir, File destDir, IProgressMonitor mon)
      throws CoreException {
    ZipInputStream zis = null;
    try {
      ZipEntry entry;
      FileInputStream fis = new FileInputStream(srcDir);
      zis = new ZipInputStream(new BufferedInputStream(fis));
      // The trailing separator keeps a sibling such as "/ws/project2" from matching the prefix
      // "/ws/project/".
      String destPrefix = destDir.getCanonicalPath() + File.separator;
      while ((entry = zis.getNextEntry()) != null) {
        String name = entry.getName();
        // This is a substring test, so an entry is skipped when "META-INF" appears anywhere in its
        // path, at any depth.
        if (name.indexOf("META-INF") != -1) { //$NON-NLS-1$
          continue;
        }

        // top-level bundles and subsystems go to the local repository folder
        if ((name.indexOf('/') == -1)
            && ((name.indexOf(".jar") != -1) || (name.indexOf(SUBSYSTEM_FILE_EXTENSION) != -1))) { //$NON-NLS-1$
          // For example, "app.jar" becomes ".localrepo/app.jar", while "lib/app.jar" keeps its
          // path because it contains a slash; the tests are substring matches, so a name like
          // "x.jarfile" is also moved.
          name = LOCAL_REPO + "/" + name; //$NON-NLS-1$
        }
        // getCanonicalPath resolves ".." segments, so an entry named "../x" resolves outside
        // destDir and is skipped by the following check.
        File file = new File(destDir, name);
        // skip entries that would be extracted outside the destination folder
        if (!file.getCanonicalPath().startsWith(destPrefix)) {
          continue;
        }

        if (entry.isDirectory()) {
          // A directory that already exists is accepted; only a failed mkdirs aborts the
          // extraction.
          if (!file.exists() && !file.mkdirs()) {
            throw Activator.newException(
                (NLSMessages.SubsystemImportPage_ErrCreateDir + file.toString()), null);
          }
        } else {
          BufferedOutputStream dest = null;

          File parentFile = file.getParentFile();
          // The parent is created here because an archive may list a file before, or without, an
          // entry for its directory.
          if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw Activator.newException(
                (NLSMessages.SubsystemImportPage_ErrCreateDir + file.toString()), null);
          }

          try {
            FileOutputStream fos = new FileOutputStream(file);
            dest = new BufferedOutputStream(fos, 2028);
            // Copies only the current entry's bytes; zis stays open for the next getNextEntry
            // call, and only the output stream is closed.
            FileUtils.copy(zis, dest);
          } finally {
            FileUtils.close(dest);
          }
        }
      }
    } catch (Exception e) {
      throw Activator.newException(NLSMessages.SubsystemImportPage_ErrExtractContent, e);
    } finally {
      // Closing the zip stream also closes the buffered and file streams it wraps.
      FileUtils.close(zis);
    }
    return null;
  }

  /**
   * Builds a subsystem model for the project and adds one component for each .jar or .esa file
   * directly inside .localrepo; subfolders and other files are ignored.
   */
  private static void createMetadata(IProject project, IProgressMonitor monitor)
      throws CoreException {
    ISubsystemModel model = new SubsystemModel(project);
    // The leading slash is resolved relative to the project, giving the .localrepo folder at the
    // project root.
    IFolder folder = project.getFolder("/" + LOCAL_REPO); //$NON-NLS-1$
    // Process components in .localrepo
    if ((folder != null) && folder.exists()) {
      IResource[] resources = folder.members();
      ImageDescriptionModel description = model.getImageDescription();
      for (int i = 0; i < resources.length; i++) {
        if (resources[i].exists() && (resources[i].getType() == IResource.FILE)) {
          IFile file = (IFile) resources[i];
          if ("jar".equals(file.getFileExtension())) { //$NON-NLS-1$
            // The bundle is referenced by a file URI, e.g. "file:/ws/proj/.localrepo/a.jar".
            String location = file.getLocation().toFile().toURI().toString();
            description.addComponent(ModelFactory.createExternalBundle(location));
          } else if (SUBSYSTEM_FILE_EXTENSION.substring(1).equals(file.getFileExtension())) {
            description.addComponent(SubsystemUtil.createSubsystemFileModel(file));
          }
        }
      }
    }
    // The model is saved whether or not the folder existed or held any components.
    model.save(monitor, false);
  }

}

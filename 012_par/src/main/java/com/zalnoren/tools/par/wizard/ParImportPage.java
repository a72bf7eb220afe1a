package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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

/**
 * Wizard page for importing par archives to projects.
 */
final class ParImportPage extends WizardPage implements SelectionListener,
                                                        ModifyListener {
  
  /**
   * Field for entering the path of source par file.
   */
  private Text txtSource;
  /**
   * Button for displaying the select dialog.
   */
  private Button btnBrowse;
  
  /**
   * Initializes this page.
   */
  ParImportPage() {
    super(NLSMessages.ParImport_Title, NLSMessages.ParImport_Title, null);
    setMessage(NLSMessages.ParImport_Descr);
  }
  
  public void createControl(final Composite aParent) {
    initializeDialogUnits(aParent);
    Composite composite = new Composite(aParent, SWT.NONE);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    createDestinationGroup(composite);
    setControl(composite);
    // The page starts incomplete until an existing file is entered.
    setPageComplete(false);
    PlatformUI.getWorkbench().getHelpSystem().
    	setHelp(aParent, "com.zalnoren.tools.par.par_import_wizard");
  }
  
  /**
   * Creates widgets for entering the par file that will be imported.
   * 
   * @param aParent a parent composite.
   */
  private void createDestinationGroup(final Composite aParent) {
    Font font = aParent.getFont();
    Composite destinationSelectionGroup = new Composite(aParent, SWT.NONE);
    GridLayout layout = new GridLayout();
    // Three columns: label, text field and browse button.
    layout.numColumns = 3;
    destinationSelectionGroup.setLayout(layout);
    destinationSelectionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    destinationSelectionGroup.setFont(font);
    Label destinationLabel = new Label(destinationSelectionGroup, SWT.NONE);
    destinationLabel.setText(NLSMessages.ParImport_LabelFileName);
    destinationLabel.setFont(font);
    txtSource = new Text(destinationSelectionGroup, SWT.SINGLE | SWT.BORDER | SWT.FLAT);
    // Every edit, including text set from the browse dialog, revalidates the page.
    txtSource.addModifyListener(this);
    txtSource.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    txtSource.setFont(font);
    btnBrowse = createButton(destinationSelectionGroup, SWT.PUSH,
        NLSMessages.ParImport_BtnBrowse);
    btnBrowse.addSelectionListener(this);
  }
  
  /**
   * Creates a button.
   * 
   * @param aParent a parent composite object.
   * @param aStyle the style for the button.
   * @param aText the caption of the button.
   * @return the newly created button.
   */
  private static Button createButton(final Composite aParent, final int aStyle,
                                     final String aText) {
      Button button = new Button(aParent, aStyle);
      button.setText(aText);
      return button;
  }
  
  public void widgetDefaultSelected(final SelectionEvent aEvent) {
    // do nothing
  }
  
  public void widgetSelected(final SelectionEvent aEvent) {
    Object source = aEvent.getSource();
    // Validation runs after any selection. Browsing also fires modifyText, so it may run twice,
    // which is harmless.
    if (source == btnBrowse) {
      handleBrowse();
    }
    setPageComplete(detectPageComplete());
  }
  
  /**
   * Displays the file dialog.
   */
  private void handleBrowse() {
    FileDialog dialog = new FileDialog(getContainer().getShell(), SWT.OPEN);
    dialog.setFilterExtensions(ParExportComposite.PAR_EXT);
    String file = dialog.open();
    // A cancelled dialog returns null and leaves the field unchanged.
    if (file != null) {
      txtSource.setText(file);
    }
  }
  
  public void modifyText(final ModifyEvent aEvent) {
    setPageComplete(detectPageComplete());
  }
  
  /**
   * 
   * @return true if all the fields on this page contain valid values. false
   *         otherwise.
   */
  private boolean detectPageComplete() {
    String src = txtSource.getText();
    // Only the empty string is rejected here; whitespace falls through to the existence check.
    if (src.equals("")) {
      setErrorMessage(NLSMessages.ParImport_SpecifyFileError);
      return false;
    }
    File file = new File(src);
    // A directory gets the same message as a missing file. A relative path is resolved against the
    // process working directory.
    if (!file.exists() ||  file.isDirectory()) {
      setErrorMessage(MessageFormat.format(
          NLSMessages.ParImport_FileNotExistsError, src));
      return false;
    }
    setErrorMessage(null);
    setMessage(NLSMessages.ParImport_Descr);
    return true;
  }
  
  /**
   * Imports the contents of the specified par file to the selected project.
   * 
   * @param aProject
   *          the project where the par file will be imported.
   * @return always true.
   */
  boolean performPageFinish(final IProject aProject) {
    // The text is read on the UI thread, before the operation runs forked.
    final String src = txtSource.getText();
    WorkspaceModifyOperation oper = new WorkspaceModifyOperation() {
      protected void execute(final IProgressMonitor aMonitor)
          throws CoreException, InvocationTargetException, InterruptedException {
        // Files are extracted into the project's file-system location with no monitor, then
        // refreshed so the workspace sees them.
        ParImporter.importPar(new File(src),
          aProject.getLocation().toFile(), null);
        aProject.refreshLocal(IResource.DEPTH_INFINITE, aMonitor);
      }
    };
    try {
      getContainer().run(true, true, oper);
    } catch (InterruptedException iex) {
      Activator.error(iex.getMessage(), iex);
    } catch (InvocationTargetException itex) {
      Activator.catchITException(itex, NLSMessages.ParImport_Title);
    }
    // Returns true regardless of outcome; failures are only reported through Activator.
    return true;
  }
}

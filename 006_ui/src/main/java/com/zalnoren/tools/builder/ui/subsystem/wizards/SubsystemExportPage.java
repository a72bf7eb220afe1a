/*
 * Single wizard page that exports one subsystem project to an .esa archive, optionally signed.
 * createControl builds a filterable tree of the projects from SubsystemUtil.getSubsystemProjects,
 * then a destination group with file text, browse button, certificate panel and sign-contents
 * check box. Picking a project rewrites the destination file name to the project name with .esa in
 * the same folder, and each text change re-runs isValid to set completeness and messages.
 * performFinish, called by the wizard, adds the extension, asks before overwriting, runs the
 * exporter in a workspace operation with signing properties, and stores the sign option in dialog
 * settings.
 */
package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemExporter;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.subsystem.export.SubsystemExporterExt;
import com.zalnoren.tools.common.PluginUtilities;
import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.ui.ArrayTreeContentProvider;
import com.zalnoren.tools.common.ui.certificates.CertificatesPanel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.ui.JavaElementComparator;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * The only page in the export wizard to export esa from a subsystem project.
 */
final class SubsystemExportPage extends WizardPage {
  /** Initial selection of subsystem projects. */
  private final IStructuredSelection initialSelection;
  /** Tree that presents subsystem projects. */
  private FilteredTree projectsTable;
  /** Viewer for subsystem projects. */
  private TreeViewer prjTreeViewer;
  /** Text where to input destination file. */
  private Text txtDestination;
  /** Panel with collection of signing certificates. */
  private CertificatesPanel certificatesPanel;
  /** Check button for sign contents option. */
  private Button signContents;

  /**
   * This message is the default that isValid restores when every field passes.
   */
  public SubsystemExportPage(final IStructuredSelection aSelection) {
    super(NLSMessages.SubsystemExportPage_Export);

    this.initialSelection = aSelection;
    setMessage(NLSMessages.SubsystemExportPage_ExportToLocalFS);
  }

  /**
   * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
   */
  public void createControl(final Composite aParent) {
    // Dialog units are initialized before any control is built so that unit conversions on this
    // page have font metrics.
    initializeDialogUnits(aParent);

    Composite composite = new Composite(aParent, SWT.NONE);

    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Composite root = new Composite(composite, SWT.NONE);
    GridLayout gridLayout = new GridLayout(1, false);
    root.setLayout(gridLayout);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    root.setLayoutData(data);

    // The input group comes first and sets the initial selection while the destination text does
    // not exist yet, so updateDestination returns early there; createDestinationGroup fills the
    // text itself once the field exists.
    createInputGroup(root);
    createDestinationGroup(root);

    setControl(composite);

    // At start, completeness depends only on having a selected project; the destination is first
    // validated when its text changes.
    setPageComplete(getProject() != null);

    //--- setup help
    PlatformUI.getWorkbench().getHelpSystem().setHelp(aParent, "com.zalnoren.tools.builder.ui.subsystem_editor_export");//$NON-NLS-1$
  }
  
  private void createInputGroup(final Composite aParent) {
    //--- create header label
    Label selectProject = new Label(aParent, SWT.NONE);
    selectProject.setText(NLSMessages.SubsystemExportPage_ExportProject);
    selectProject.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    
    PatternFilter patternFilter = new PatternFilter();
    // The leading wildcard lets the filter text match anywhere in a project name, not only at its
    // start.
    patternFilter.setIncludeLeadingWildcard(true);
    projectsTable = new FilteredTree(
      aParent, 
      SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL, 
      patternFilter, 
      true
    );
    
    prjTreeViewer = projectsTable.getViewer();
   
    Tree tree = (Tree) prjTreeViewer.getControl();
    tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    tree.setLinesVisible(false);
    
    // Small icons and overlay icons, with the problems decorator, show projects as the Java views
    // do, including error markers.
    int labelFlags = JavaElementLabelProvider.SHOW_SMALL_ICONS | JavaElementLabelProvider.SHOW_OVERLAY_ICONS;     
    DecoratingLabelProvider labelProvider = new DecoratingLabelProvider (
      new JavaElementLabelProvider( labelFlags ),
      new ProblemsLabelDecorator( null )
    );
    
    prjTreeViewer.setUseHashlookup(true);
    prjTreeViewer.setLabelProvider(labelProvider);
    prjTreeViewer.setContentProvider(new ArrayTreeContentProvider());
    prjTreeViewer.setComparator(new JavaElementComparator());

    // Add listener
    prjTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {      
      public void selectionChanged(final SelectionChangedEvent aEvent) {
        // The new destination text fires the modify listener, so changing the selection also
        // revalidates the page.
        updateDestination();
      }
    });
      
    // Set model
    prjTreeViewer.setInput(SubsystemUtil.getSubsystemProjects());
    // The reveal flag scrolls the tree to the preselected project.
    prjTreeViewer.setSelection(new StructuredSelection(initialSelection.toArray()), true);
  }
  
  /**
   * Creates controls for choosing and/or changing export destination.
   * 
   * @param aParent Its parent viewer.
   */
  private void createDestinationGroup(final Composite aParent) {
    //--- create group root
    Composite group = new Composite(aParent, SWT.NONE);
    // Three columns hold label, text and browse button; the signing group below spans all three.
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.marginTop = 5;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    group.setLayout(gridLayout);
    
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    group.setLayoutData(gridData);
    
    //--- create destination input
    Label lblDestination = new Label(group, SWT.NONE);
    gridData = new GridData();
    lblDestination.setLayoutData(gridData);
    lblDestination.setText(NLSMessages.SubsystemExportPage_SubsystemFile);
    
    txtDestination = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.FLAT);
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    txtDestination.setLayoutData(gridData);
    
    // Called before the modify listener is attached, so this first fill does not trigger
    // validation.
    updateDestination();
    
    txtDestination.addModifyListener(new ModifyListener() {      
      public void modifyText(final ModifyEvent aEvent) {
        setPageComplete(isValid());
      }
    });
    
    Button btnBrowse = new Button(group, SWT.PUSH);
    gridData = new GridData(SWT.END, SWT.CENTER, false, false);
    // The fixed width hint keeps the button from shrinking to its text.
    gridData.widthHint = 72;
    btnBrowse.setLayoutData(gridData);
    btnBrowse.setText(NLSMessages.SubsystemExportPage_Browse);
    btnBrowse.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent aEvent) {
        FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
        // The dialog opens on the current text; a cancelled dialog returns null and leaves the
        // text untouched.
        dlg.setFileName(txtDestination.getText());
        dlg.setFilterExtensions(new String[] { "*.esa" });//$NON-NLS-1$
        String path = dlg.open();
        if (path != null) {
          txtDestination.setText(path);
        }
        // Focus moves off the text field to its parent after the dialog closes.
        txtDestination.getParent().forceFocus();
      }
    });
    
    Group signContentGroup = new Group(group, SWT.NONE);
    signContentGroup.setText(NLSMessages.SubsystemExportPage_SignSection);
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    gridData.horizontalSpan = 3;
    signContentGroup.setLayoutData(gridData);
    GridLayout gl = new GridLayout(1, false);
    gl.verticalSpacing = 10;
    signContentGroup.setLayout(gl);    
    
    certificatesPanel = new CertificatesPanel(signContentGroup, 1, 1, GridData.FILL_HORIZONTAL, true);
    certificatesPanel.initialize(null);
    
    signContents = new Button(signContentGroup, SWT.CHECK);
    signContents.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    signContents.setText(NLSMessages.SubsystemExportPage_SignContent);    
    IDialogSettings settings = getDialogSettings();
    if (settings != null) {
      // A missing key makes getBoolean return false, so the box starts cleared on first use.
      signContents.setSelection(settings.getBoolean("sign_contents")); //$NON-NLS-1$
    } else {
      signContents.setSelection(false);
    }
  }
  
  /**
   * Keeps the folder part of the text and replaces the last segment: with "/tmp/out/old.esa" and
   * project "demo" the text becomes "/tmp/out/demo.esa"; with empty text it becomes just
   * "demo.esa", which getDestination later resolves against the project.
   */
  private void updateDestination() {
    if (txtDestination == null) {
      return;
    }
    
    IProject project = getProject();
    if (project == null) {
      return;
    }
    
    String name = project.getName();
    IPath path = Path.fromOSString(txtDestination.getText());
    path = path.removeLastSegments(1).append(name + '.' + "esa"); //$NON-NLS-1$
    txtDestination.setText(path.toOSString());
  }
  
  /**
   * The path is resolved against the selected project; isValid checks for a project before calling
   * this.
   */
  private IPath getDestination() {
    return getAbsoluteJarLocation(getProject(), Path.fromOSString(txtDestination.getText()));
  }
  
  /** 
   * Resolves a destination path that may be relative to the project.
   * 
   * @param aProjectContainer project the relative path is resolved against
   * @param aPath destination path
   * @return the absolute destination path
   */
  private static IPath getAbsoluteJarLocation(final IContainer aProjectContainer, final IPath aPath) {
    // Absolute paths are returned as they are.
    if (aPath.isAbsolute()) {
      return aPath;
    }
              
    // Paths of two or more segments not starting with ".." are taken as files inside the project,
    // e.g. "bin/demo.esa" maps to that file's file-system location.
    if (aPath.segmentCount() >= 2 && !"..".equals(aPath.segment(0))) {
      IFile file = aProjectContainer.getFile(aPath);
      // getLocation can be null, and then the fallback below is used.
      IPath absolutePath = file.getLocation();
      if (absolutePath != null) {
        return absolutePath;
      }
    }

    // Single-segment and ".."-leading paths are appended to the project location, e.g. "demo.esa"
    // gives the project folder plus "demo.esa".
    return aProjectContainer.getLocation().append(aPath);
  }
  
  /**
   * Any other extension gets ".esa" appended, so "demo.zip" becomes "demo.zip.esa"; the text is
   * replaced by the absolute resolved path, and the method returns true in every case.
   */
  private boolean addExtensionIfNeeded() {
    IPath dest = getDestination();
    if (!"esa".equals(dest.getFileExtension())) { //$NON-NLS-1$
      txtDestination.setText(dest.addFileExtension("esa").toOSString()); //$NON-NLS-1$
    }
    return true;
  }
  
  /**
   * An existing file triggers a yes/no question; answering no aborts the finish and keeps the
   * wizard open.
   */
  private boolean overwriteDestination() {
    IPath dest = getDestination();
    File file = dest.toFile();
    if (file.exists()) {
      String message = NLS.bind(NLSMessages.SubsystemExportPage_WarnFileExists, new Object[] { dest });
      boolean ask = MessageDialog.openQuestion(null, NLSMessages.SubsystemExportPage_ExportSubsystem, message);
      if (!ask) {
        return false;
      }
    }
    
    return true;
  }  
  
  /**
   * Returns the first IProject in the tree selection, or null when nothing is selected or the
   * selection is not structured; the tree allows only single selection.
   */
  private IProject getProject() {
    Object[] selectedItems;
    ISelection selection = prjTreeViewer.getSelection();
    if (selection instanceof IStructuredSelection) {
      selectedItems = ((IStructuredSelection) selection).toArray();
    } else {
      selectedItems = new Object[0];
    }
    
    for (Object e: selectedItems) {
      if (e instanceof IProject) {
        return (IProject) e;
      }
    }

    return null;
  }
  
  /**
   * The certificate list goes in only when the panel returns uids that resolve to at least one
   * certificate; otherwise the map stays empty.
   */
  private Map<String, Object> getSigningProperties() {
    Map<String, Object> properties = new Hashtable<String, Object>();

    List<String> certUids = certificatesPanel.getSignCertificateUids();
    if (certUids != null) {
      List<ICertificateDescriptor> certificates = CertUtils.getCertificates(certUids);
      if (certificates.size() > 0) {
        properties.put("signing_certificates", certificates); //$NON-NLS-1$
      }
    }    
    return properties;
  }
  
  /**
   * @see com.zalnoren.tools.builder.ui.subsystem.wizards.SubsystemExportWizard#performFinish()
   */
  boolean performFinish() {  
    // The extension is fixed first so that the overwrite check and the export both see the final
    // file name.
    if (addExtensionIfNeeded() && overwriteDestination()) {
      final IProject project = getProject();
      final File destination = getDestination().toFile();
      final Map<String, Object> signingProps = getSigningProperties();
      // The sign flag is always added, on top of any certificate entry.
      signingProps.put("sign_contents", signContents.getSelection());

      WorkspaceModifyOperation oper = new WorkspaceModifyOperation() {
        protected void execute(final IProgressMonitor aMonitor) throws CoreException, InvocationTargetException, InterruptedException {
          SubsystemExporter exporter = new SubsystemExporterExt();
          exporter.export(new SubsystemModel(project), destination, signingProps, aMonitor);
        }
      };
      try {
        // Forked and cancellable; the sign option is saved only when the run ends without an
        // exception.
        getContainer().run(true, true, oper);
        
        // Save dialog settings
        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
          settings.put("sign_contents", signContents.getSelection());
        }
        
      } catch (InterruptedException iex) {
        Activator.error(iex.getMessage(), iex);
      } catch (InvocationTargetException itex) {
        Activator.catchITException(itex, NLSMessages.SubsystemExportPage_ExportSubsystem);
      }
      
      // After a run, the wizard closes whenever the page had an initial selection, whatever the
      // export outcome, since errors were already reported.
      if (initialSelection != null) {
        return true;
      }
    }

    // A declined overwrite also ends here and keeps the wizard open.
    return false;
  }
  
   /**
    * Checks if all fields are valid and if so updates error message.
    * 
    * @return <code>true</code> when everything is ok
    */
  private boolean isValid() {
    // Checks run in order (project, empty text, file name, existing file) and the first failure
    // sets the error message.
    IProject project = getProject();

    if (project == null) {
      setErrorMessage(NLSMessages.SubsystemExportPage_ErrNoProjectSelected);
      return false;
    }
    
    // The destination is resolved first, but the emptiness test looks at the raw text.
    IPath destination = getDestination();
    if (Path.fromOSString(txtDestination.getText()).isEmpty()) {
      setErrorMessage(NLSMessages.SubsystemExportPage_SpecifyDestFile);
      return false;
    }
    
    File file = destination.toFile();
    // Only the last path segment is checked for a valid file name.
    if (!PluginUtilities.isValidFileName(file.getName())) {
      setErrorMessage(NLSMessages.SubsystemExportPage_ErrDestFileInvalid);
      return false;
    }    
    
    // An existing regular file is still valid; the page only shows an overwrite warning, and
    // performFinish asks again.
    if (file.exists() && !file.isDirectory()) {
      setErrorMessage(null);
      setMessage(NLSMessages.SubsystemExportPage_WarnOverrideFile, IMessageProvider.WARNING);
      return true;
    }
    
    setErrorMessage(null);
    // Restores the default message so an earlier overwrite warning does not linger.
    setMessage(NLSMessages.SubsystemExportPage_ExportToLocalFS);
    return true;
  }    
}

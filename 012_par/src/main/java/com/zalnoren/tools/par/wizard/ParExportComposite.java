/*
 * Builds and reads the controls of the PAR export page: a single-selection list of PAR projects, a
 * destination file field with a browse button, and a certificate panel. Selecting a project
 * rewrites the file name in the destination to contentId-version.par from the project's PAR model,
 * keeping the folder part. addModifyListener must be called before createDialogArea for the
 * listener to be attached. createDialogArea must run before any getter, since the getters read the
 * widgets it creates. getDestination resolves relative paths against the selected project,
 * addExtensionIfNeeded and overwriteDestination build on it, and getSigningProperties turns the
 * chosen certificates into export properties.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.ui.ArrayTreeContentProvider;
import com.zalnoren.tools.common.ui.certificates.CertificatesPanel;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParModel;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.JavaElementComparator;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The UI component of the PAR export wizard.
 */
final class ParExportComposite {

  static final String[] PAR_EXT = new String[]{"*.par"};

  private final Composite parent;
  private final IStructuredSelection initialSelection;

  /**
   * Holds a single listener; a later call replaces the earlier one. It is attached only when the
   * destination field is created.
   */
  private ModifyListener listener;

  private TableViewer tableViewer;

  private Text txtDestination;

  private CertificatesPanel certificatesPanel;

  /**
   * Only stores the arguments, and no widgets exist until createDialogArea runs. aSelection must
   * be non-null because its elements are used as the initial table selection.
   */
  ParExportComposite(final Composite aParent, final IStructuredSelection aSelection) {
    this.parent = aParent;
    this.initialSelection = aSelection;
  }

  void addModifyListener(final ModifyListener aListener) {
    this.listener = aListener;
  }
  
  /**
   * Returns an empty map when no certificate is chosen; otherwise the key signing_certificates
   * maps to the resolved descriptors, and it is only put when the list is non-empty.
   */
  Map getSigningProperties() {
    Map properties = new Hashtable();
    List certUids = certificatesPanel.getSignCertificateUids();
    if (certUids != null) {
      List<ICertificateDescriptor> certificates = CertUtils.getCertificates(certUids);
      if (certificates.size() > 0) {
        properties.put("signing_certificates", certificates);
      }
    }    
    
    return properties;
  }

  Control createDialogArea(final Composite aParent) {
    Composite composite = new Composite(aParent, SWT.NONE);

    GridLayout gridLayout = new GridLayout(1, false);
    composite.setLayout(gridLayout);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    composite.setLayoutData(data);

    // The input group sets the initial selection, and its listener fires updateDestination while
    // txtDestination is still null. The explicit call below fills in the name once the field
    // exists.
    createInputGroup(composite);
    createDestinationGroup(composite);
    
    updateDestination();
    
    return composite;
  }

  private void createInputGroup(final Composite aComposite) {
    Label selectProject = new Label(aComposite, SWT.NONE);
    selectProject.setText(NLSMessages.ParExport_LabelProject);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
    selectProject.setLayoutData(data);

    tableViewer = new TableViewer(aComposite, SWT.FLAT | SWT.BORDER | SWT.SINGLE);
    tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    tableViewer.setUseHashlookup(true);
    final int labelFlags = 272;
    final DecoratingLabelProvider labelProvider = new DecoratingLabelProvider(
        new JavaElementLabelProvider(labelFlags), new ProblemsLabelDecorator(null));
    tableViewer.setLabelProvider(labelProvider);
    tableViewer.setContentProvider(new ArrayTreeContentProvider());
    tableViewer.setComparator(new JavaElementComparator());

    ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent aEvent) {
        updateDestination();
      }
    };
    tableViewer.addSelectionChangedListener(selectionListener);

    tableViewer.setInput(Activator.getParProjects());
    // Preselects what was selected when the wizard opened, which also fires the listener above.
    tableViewer.setSelection(new StructuredSelection(initialSelection.toArray()), true);
  }

  private void updateDestination() {

    if (txtDestination == null) {
      return;
    }
    
    IProject project = getProject();
    if (project == null) {
      return;
    }
    
    try {
      // A project without the PAR descriptor file leaves the field unchanged.
      IFile parFile = project.getFile(IParConstants.PAR_PATH);
      if (!parFile.exists()) {
        return;
      }
      IParModel parModel = new ParModel(parFile);
      String name = parModel.getContentId();
      if (name != null) {
        String version = parModel.getVersion();
        if (version != null) {
          // Example: content ID com.x.app with version 1.0 gives com.x.app-1.0. With field text
          // /out/old.par the field becomes /out/com.x.app-1.0.par, and an empty field becomes just
          // com.x.app-1.0.par.
          name += '-' + version;
        }
        
        IPath path = Path.fromOSString(txtDestination.getText());
        path = path.removeLastSegments(1).append(name + '.' + "par");
        txtDestination.setText(path.toOSString());
      }      
    } catch (Exception e) {
      // ignore
    }
  }
  
  private void createDestinationGroup(final Composite aComposite) {

    // Sub-composite for the location and format widgets.
    Composite group = new Composite(aComposite, SWT.NONE);
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.marginTop = 5;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    group.setLayout(gridLayout);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    group.setLayoutData(gridData);

    Label lblDestination = new Label(group, SWT.NONE);
    gridData = new GridData();
    lblDestination.setLayoutData(gridData);
    lblDestination.setText(NLSMessages.ParExport_LabelFileName);

    txtDestination = new Text(group, SWT.FLAT | SWT.BORDER | SWT.SINGLE);
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    txtDestination.setLayoutData(gridData);
    if (listener != null) {
      txtDestination.addModifyListener(listener);
    }

    Button btnBrowse = new Button(group, SWT.PUSH);
    gridData = new GridData(SWT.END, SWT.CENTER, false, false);
    gridData.widthHint = 72;
    btnBrowse.setLayoutData(gridData);
    btnBrowse.setText(NLSMessages.ParExport_BtnBrowse);
    btnBrowse.addSelectionListener(new BrowseListener());

    certificatesPanel = new CertificatesPanel(group, 3, 1, 768);
    certificatesPanel.initialize(null);
  }

  /**
   * The first selected element that is a Java project or a plain project wins; returns null when
   * nothing is selected or the selection is not structured.
   */
  IProject getProject() {
    ISelection selection = tableViewer.getSelection();
    final Object[] selectedItems;
    if (selection instanceof IStructuredSelection) {
      selectedItems = ((IStructuredSelection) selection).toArray();
    } else {
      selectedItems = new Object[0];
    }
    for (Object selectedItem : selectedItems) {
      if (selectedItem instanceof IJavaProject) {
        return ((IJavaProject) selectedItem).getProject();
      }
      if (selectedItem instanceof IProject) {
        return (IProject) selectedItem;
      }
    }

    return null;
  }

  IPath getDestination() {
    // A relative path in the field is resolved against the selected project; an empty field stays
    // empty, so the page reports it.
    IPath path = Path.fromOSString(txtDestination.getText());
    return path.isEmpty() ? path : getAbsoluteJarLocation(getProject(), path);
  }

  /**
   * A relative path with two or more segments that does not start with '..' is first tried as a
   * workspace file under aRoot. If it has no local location, or the path has one segment or starts
   * with '..', it is appended to aRoot's location. Example: out/app.par in a project at /ws/p
   * gives /ws/p/out/app.par.
   */
  private static IPath getAbsoluteJarLocation(final IContainer aRoot, final IPath aDestination) {
    if (!aDestination.isAbsolute()) {
      // Need to get an absolute path representation.
      if (aDestination.segmentCount() >= 2 && !"..".equals(aDestination.segment(0))) {
        final IFile file = aRoot.getFile(aDestination);
        final IPath absolutePath = file.getLocation();
        if (absolutePath != null) {
          return absolutePath;
        }
      }

      // Expand the path relative to the initial project container.
      return aRoot.getLocation().append(aDestination);
    }

    return aDestination;
  }

  /**
   * Appends .par when the extension differs, even if another extension is present (a.jar becomes
   * a.jar.par). It writes the resolved absolute path back into the field and always returns true.
   */
  boolean addExtensionIfNeeded() {
    IPath dest = getDestination();
    if (!"par".equals(dest.getFileExtension())) {
      txtDestination.setText(dest.addFileExtension("par").toOSString());
    }

    return true;
  }

  /**
   * Returns false only when the file exists and the user declines to overwrite it; the question
   * dialog is opened without a parent shell.
   */
  boolean overwriteDestination() {
    IPath dest = getDestination();
    File file = dest.toFile();
    if (file.exists()) {
      boolean ask = false;
      String message = NLS.bind(NLSMessages.ParExport_FileExistsError, new Object[] {dest});
      ask = MessageDialog.openQuestion(null, NLSMessages.ParExport_Title, message);
      if (!ask) {
        return false;
      }
    }

    return true;
  }

  /**
   * Opens a save dialog seeded with the current field text and filtered to *.par; cancelling it
   * leaves the field unchanged.
   */
  private final class BrowseListener extends SelectionAdapter {

    public void widgetSelected(final SelectionEvent aEvent) {
      FileDialog dlg = new FileDialog(parent.getShell(), SWT.SAVE);
      dlg.setFileName(txtDestination.getText());
      dlg.setFilterExtensions(PAR_EXT);
      String path = dlg.open();
      if (path != null) {
        txtDestination.setText(path);
      }

      // The dialog has closed, give the focus back to the destination group.
      txtDestination.getParent().forceFocus();
    }
  }
}

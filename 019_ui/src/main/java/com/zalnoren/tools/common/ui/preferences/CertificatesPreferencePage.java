/*
 * Preference page for signing certificates, backed by a working list. init loads the list from
 * CertificateProvider, and the table shows that same list. Add, edit and remove change the list,
 * and the dialog edits the descriptors in it directly. Nothing is stored until performOk passes
 * the whole list to CertificateProvider.save, which replaces all stored certificates.
 */
package com.zalnoren.tools.common.ui.preferences;

import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.common.ui.internal.CertificateDescriptor;
import com.zalnoren.tools.common.ui.internal.CertificateDialog;
import com.zalnoren.tools.common.ui.internal.CertificateProvider;
import com.zalnoren.tools.common.ui.internal.Messages;

import java.util.List;
import java.util.UUID;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Adds, edits and removes the signing certificates that the signing options offer.
 */
public class CertificatesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage,
    IMToolkitPreferencePage {

  /** The identifier of the page. */
  public static final String ID = "com.zalnoren.tools.common.ui.preferences.CertificatesPreferencePage"; //$NON-NLS-1$

  /**
   * Working copy loaded in init; it must exist before createContents, because the table uses it as
   * input.
   */
  private List<CertificateDescriptor> certificates;
  private TableViewer viewer;
  private Button edit;
  private Button remove;

  /**
   * Called before createContents, so the list is ready when the table is built.
   */
  public void init(IWorkbench workbench) {
    certificates = CertificateProvider.load();
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite.setLayout(layout);

    Composite tableComposite = new Composite(composite, SWT.NONE);
    tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    TableColumnLayout columns = new TableColumnLayout();
    tableComposite.setLayout(columns);
    // SWT.SINGLE allows one selected row, so getSelected's first element is the only one.
    viewer = new TableViewer(tableComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
    viewer.getTable().setHeaderVisible(true);
    // Column weights 2:4:1 give the location about 4/7 of the table width.
    addColumn(columns, Messages.CertificatesPreferencePage_Alias, 2, c -> c.getAlias());
    addColumn(columns, Messages.CertificatesPreferencePage_Location, 4, c -> c.getStoreLocation());
    addColumn(columns, Messages.CertificatesPreferencePage_Type, 1, c -> c.getStoreType());
    viewer.setContentProvider(ArrayContentProvider.getInstance());
    // ArrayContentProvider reads the list itself, so viewer.refresh shows later changes to it.
    viewer.setInput(certificates);
    viewer.addSelectionChangedListener(e -> updateButtons());
    // A double-click does the same as the Edit button.
    viewer.addDoubleClickListener(e -> edit());

    Composite buttons = new Composite(composite, SWT.NONE);
    buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    GridLayout buttonsLayout = new GridLayout();
    buttonsLayout.marginWidth = 0;
    buttonsLayout.marginHeight = 0;
    buttons.setLayout(buttonsLayout);
    createButton(buttons, Messages.CertificatesPreferencePage_Add).addListener(SWT.Selection, e -> add());
    edit = createButton(buttons, Messages.CertificatesPreferencePage_Edit);
    edit.addListener(SWT.Selection, e -> edit());
    remove = createButton(buttons, Messages.CertificatesPreferencePage_Remove);
    remove.addListener(SWT.Selection, e -> remove());
    // Disables Edit and Remove at first, because no row is selected yet.
    updateButtons();
    return composite;
  }

  @Override
  public boolean performOk() {
    try {
      // The list replaces everything stored, so entries removed here are removed from the
      // preferences too.
      CertificateProvider.save(certificates);
      return true;
    } catch (BackingStoreException e) {
      // On failure the error is shown and false keeps the page open, so no changes are lost.
      setErrorMessage(e.getMessage());
      return false;
    }
  }

  @Override
  protected void performDefaults() {
    // The default is no certificates; the list is only emptied here and is stored only when OK is
    // pressed.
    certificates.clear();
    viewer.refresh();
    updateButtons();
    super.performDefaults();
  }

  private void add() {
    // A random UUID gives the new certificate a unique preference node name.
    CertificateDescriptor certificate = new CertificateDescriptor(UUID.randomUUID().toString());
    if (new CertificateDialog(getShell(), certificate).open() == Window.OK) {
      // Added only when OK is pressed, so a cancelled dialog leaves the list unchanged.
      certificates.add(certificate);
      viewer.refresh();
    }
  }

  private void edit() {
    CertificateDescriptor certificate = getSelected();
    // The null check covers a double-click when no row is selected.
    if (certificate != null && new CertificateDialog(getShell(), certificate).open() == Window.OK) {
      // Refreshes so that the row shows the values the dialog wrote into the descriptor.
      viewer.refresh();
    }
  }

  private void remove() {
    certificates.remove(getSelected());
    viewer.refresh();
    // The removed row was the selection, so the buttons are updated again.
    updateButtons();
  }

  /**
   * Returns null when nothing is selected.
   */
  private CertificateDescriptor getSelected() {
    return (CertificateDescriptor) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
  }

  private void updateButtons() {
    boolean selected = getSelected() != null;
    edit.setEnabled(selected);
    remove.setEnabled(selected);
  }

  private void addColumn(TableColumnLayout layout, String title, int weight,
                         java.util.function.Function<CertificateDescriptor, String> text) {
    TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
    column.getColumn().setText(title);
    layout.setColumnData(column.getColumn(), new ColumnWeightData(weight));
    column.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        // Each column reads its text from the descriptor through its own function.
        return text.apply((CertificateDescriptor) element);
      }
    });
  }

  private static Button createButton(Composite parent, String label) {
    Button button = new Button(parent, SWT.PUSH);
    button.setText(label);
    button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Sets the button width hint through UIUtils.
    UIUtils.setButtonWidthHint(button);
    return button;
  }
}

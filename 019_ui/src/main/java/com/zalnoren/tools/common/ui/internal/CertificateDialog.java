/*
 * Dialog that edits the fields of one CertificateDescriptor in place. createDialogArea builds a
 * three-column grid. refresh copies the descriptor's values into the widgets, and commit writes
 * the widget values back to it. validate runs again each time the alias or location text changes,
 * and it reports the first problem it finds through the status line of the base dialog.
 */
package com.zalnoren.tools.common.ui.internal;

import com.zalnoren.tools.common.ui.dialogs.StatusLineDialog;

import java.io.File;
import java.security.KeyStore;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits one certificate: alias, key store file and type, store and key passwords.
 */
public final class CertificateDialog extends StatusLineDialog {

  /**
   * The descriptor being edited; commit changes this same object.
   */
  private final CertificateDescriptor certificate;
  private Text alias;
  private Text location;
  private Combo type;
  private Text storePass;
  private Text keyPass;

  public CertificateDialog(Shell shell, CertificateDescriptor certificate) {
    super(shell, Messages.CertificateDialog_Title);
    this.certificate = certificate;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);
    ((GridLayout) composite.getLayout()).numColumns = 3;
    alias = createText(composite, Messages.CertificateDialog_Alias, SWT.NONE);
    location = createText(composite, Messages.CertificateDialog_Location, SWT.NONE);
    ((GridData) location.getLayoutData()).horizontalSpan = 1;
    Button browse = new Button(composite, SWT.PUSH);
    browse.setText(Messages.CertificateDialog_Browse);
    browse.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        // Starts the file chooser at the current path; when the chooser is cancelled, open returns
        // null and the text is left as it was.
        dialog.setFileName(location.getText());
        String path = dialog.open();
        if (path != null) {
          location.setText(path);
        }
      }
    });
    new Label(composite, SWT.NONE).setText(Messages.CertificateDialog_Type);
    // Without SWT.READ_ONLY the combo is editable, so a store type other than the two listed can
    // be typed.
    type = new Combo(composite, SWT.BORDER);
    type.setItems(new String[] { "JKS", "PKCS12" }); //$NON-NLS-1$ //$NON-NLS-2$
    type.setLayoutData(span(2));
    storePass = createText(composite, Messages.CertificateDialog_Store_Password, SWT.PASSWORD);
    keyPass = createText(composite, Messages.CertificateDialog_Key_Password, SWT.PASSWORD);
    // Only alias and location are checked, so only these two fields trigger validation.
    alias.addModifyListener(e -> validate());
    location.addModifyListener(e -> validate());
    applyDialogFont(composite);
    return composite;
  }

  @Override
  protected void refresh() {
    alias.setText(value(certificate.getAlias()));
    location.setText(value(certificate.getStoreLocation()));
    // When no type is stored, the platform's KeyStore default type is shown.
    type.setText(certificate.getStoreType() != null ? certificate.getStoreType() : KeyStore.getDefaultType());
    storePass.setText(value(certificate.getStorePass()));
    keyPass.setText(value(certificate.getKeyPass()));
    // Sets the status for the loaded values at once, including the type and password fields, which
    // have no listener.
    validate();
  }

  @Override
  protected void commit() {
    // Alias, location and type are trimmed; the passwords are stored exactly as typed, spaces
    // included.
    certificate.setAlias(alias.getText().trim());
    certificate.setStoreLocation(location.getText().trim());
    certificate.setStoreType(type.getText().trim());
    certificate.setStorePass(storePass.getText());
    certificate.setKeyPass(keyPass.getText());
  }

  private void validate() {
    IStatus status = Status.OK_STATUS;
    // The alias check comes first: with an empty alias and a bad path, only the alias error is
    // shown.
    if (alias.getText().trim().length() == 0) {
      status = CommonUI.newStatus(IStatus.ERROR, Messages.CertificateDialog_Err_Alias, null);
    } else if (!new File(location.getText().trim()).isFile()) {
      status = CommonUI.newStatus(IStatus.ERROR, Messages.CertificateDialog_Err_Location, null);
    }
    updateStatus(status);
  }

  private static Text createText(Composite parent, String label, int style) {
    new Label(parent, SWT.NONE).setText(label);
    Text text = new Text(parent, SWT.BORDER | SWT.SINGLE | style);
    GridData data = span(2);
    // Fixed width hint, so the dialog opens at a usable width even when the fields are empty.
    data.widthHint = 250;
    text.setLayoutData(data);
    return text;
  }

  private static GridData span(int columns) {
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = columns;
    return data;
  }

  /**
   * Maps null to an empty string, because Text.setText does not take null.
   */
  private static String value(String value) {
    return value != null ? value : ""; //$NON-NLS-1$
  }
}

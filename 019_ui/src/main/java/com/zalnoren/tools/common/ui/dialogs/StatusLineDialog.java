package com.zalnoren.tools.common.ui.dialogs;

import com.zalnoren.tools.common.ui.StatusLine;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with a status line under its content. The fields are filled by {@link #refresh()} once the dialog is
 * created, and written back by {@link #commit()} when OK is pressed; an error status disables OK.
 */
public abstract class StatusLineDialog extends Dialog {

  private final String title;
  private StatusLine statusLine;

  /**
   * @param parent
   *          the parent shell
   * @param title
   *          the title of the dialog
   */
  protected StatusLineDialog(Shell parent, String title) {
    super(parent);
    this.title = title;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(title);
  }

  /**
   * @return the composite of the content (a GridLayout of one column); the status line is below it
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Composite content = new Composite(area, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    content.setLayout(layout);
    content.setLayoutData(new GridData(GridData.FILL_BOTH));
    statusLine = new StatusLine(area, SWT.NONE);
    statusLine.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    return content;
  }

  @Override
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);
    refresh();
    return contents;
  }

  /**
   * Shows the status; an error disables OK.
   * 
   * @param status
   *          the status
   */
  public void updateStatus(IStatus status) {
    if (statusLine != null && !statusLine.isDisposed()) {
      statusLine.updateStatus(status);
    }
    Button ok = getButton(OK);
    if (ok != null && !ok.isDisposed()) {
      ok.setEnabled(status == null || !status.matches(IStatus.ERROR));
    }
  }

  @Override
  protected void buttonPressed(int buttonId) {
    if (buttonId == OK) {
      commit();
    }
    super.buttonPressed(buttonId);
  }

  /**
   * Fills the fields from the edited object; called once the contents are created.
   */
  protected abstract void refresh();

  /**
   * Writes the fields to the edited object; called when OK is pressed, before {@link #okPressed()}.
   */
  protected abstract void commit();
}

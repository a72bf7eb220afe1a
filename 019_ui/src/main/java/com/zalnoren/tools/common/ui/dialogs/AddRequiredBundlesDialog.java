package com.zalnoren.tools.common.ui.dialogs;

import com.zalnoren.tools.common.ui.SelectionPanel;
import com.zalnoren.tools.common.ui.internal.Messages;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Lists the bundles the selected ones require, all checked; {@link #getSelected()} gives those left checked on OK.
 */
public class AddRequiredBundlesDialog extends TrayDialog {

  private final Object[] items;
  private final String helpId;
  private ILabelProvider labelProvider;
  private SelectionPanel panel;
  private Object[] selected = new Object[0];

  /**
   * @param shell
   *          the parent shell
   * @param items
   *          the required bundles
   * @param helpId
   *          the help context of the dialog
   */
  public AddRequiredBundlesDialog(Shell shell, Object[] items, String helpId) {
    super(shell);
    this.items = items;
    this.helpId = helpId;
  }

  /**
   * @param labelProvider
   *          the label provider of the bundles; set before {@link #open()}
   */
  public void setLabelProvider(ILabelProvider labelProvider) {
    this.labelProvider = labelProvider;
  }

  /**
   * @return the bundles checked when OK was pressed; empty if the dialog was cancelled
   */
  public Object[] getSelected() {
    return selected;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(Messages.AddRequiredBundlesDialog_Title);
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(area, helpId);
    new Label(area, SWT.WRAP).setText(Messages.AddRequiredBundlesDialog_Message);
    panel = new SelectionPanel(area, SWT.NONE);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.widthHint = 400;
    data.heightHint = 300;
    panel.setLayoutData(data);
    if (labelProvider != null) {
      panel.getViewer().setLabelProvider(labelProvider);
    }
    panel.setItems(items);
    panel.selectAll(true);
    return area;
  }

  @Override
  protected void okPressed() {
    selected = panel.getSelected();
    super.okPressed();
  }
}

package com.zalnoren.tools.common.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Shows the severity of a status as an icon in the title bar of a form section (its text client), and creates the
 * status lines of the section.
 */
public class StatusSectionDecoration {

  private final Label icon;

  /**
   * @param section
   *          the section; its text client is replaced by the icon
   */
  public StatusSectionDecoration(Section section) {
    icon = new Label(section, SWT.NONE);
    icon.setBackground(section.getTitleBarBackground());
    section.setTextClient(icon);
  }

  /**
   * @param parent
   *          the parent of the line
   * @return a new {@link StatusLine}
   */
  public Control createStatusLine(Composite parent) {
    return new StatusLine(parent, SWT.NONE);
  }

  /**
   * Shows the icon of the status severity with the message as tooltip; an OK status shows nothing.
   * 
   * @param status
   *          the status or <code>null</code>
   */
  public void updateStatus(IStatus status) {
    if (icon.isDisposed()) {
      return;
    }
    boolean ok = status == null || status.isOK();
    icon.setImage(ok ? null : StatusLine.getImage(status.getSeverity()));
    icon.setToolTipText(ok ? null : status.getMessage());
    icon.getParent().layout(true);
  }
}

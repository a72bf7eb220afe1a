package com.zalnoren.tools.common.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A panel shown in place of content that could not be created: the icon and message of a status, and below them the
 * messages of its children and the stack trace of its exception.
 */
public class ErrorPanel extends Composite {

  private final Label icon;
  private final Label message;
  private final Text details;

  /**
   * @param parent
   *          the parent
   * @param style
   *          the style of the panel
   * @param margin
   *          the margin around the content, in pixels
   */
  public ErrorPanel(Composite parent, int style, int margin) {
    super(parent, style);
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = margin;
    layout.marginHeight = margin;
    setLayout(layout);
    icon = new Label(this, SWT.NONE);
    icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
    message = new Label(this, SWT.WRAP);
    message.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    details = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.horizontalSpan = 2;
    details.setLayoutData(data);
  }

  /**
   * Shows the status.
   * 
   * @param status
   *          the status
   */
  public void setStatus(IStatus status) {
    icon.setImage(StatusLine.getImage(status.getSeverity()));
    message.setText(status.getMessage() != null ? status.getMessage() : ""); //$NON-NLS-1$
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    for (IStatus child : status.getChildren()) {
      out.println(child.getMessage());
    }
    if (status.getException() != null) {
      status.getException().printStackTrace(out);
    }
    out.flush();
    details.setText(text.toString());
    ((GridData) details.getLayoutData()).exclude = text.getBuffer().length() == 0;
    details.setVisible(text.getBuffer().length() > 0);
    layout(true);
  }
}

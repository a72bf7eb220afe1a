/*
 * Supplies the root preference page under which the tool pages sit. It stores no preference values
 * of its own, so init drops the Default and Apply buttons and createContents only shows a wrapped
 * description text.
 */
package com.zalnoren.tools.common.ui.preferences;

import com.zalnoren.tools.common.ui.internal.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The root page of the MToolkit preferences; the pages of the tools are its children.
 */
public class MToolkitPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, IMToolkitPreferencePage {

  /** The identifier of the page. */
  public static final String ID = "com.zalnoren.tools.common.ui.preferences.MToolkitPreferencePage"; //$NON-NLS-1$

  public void init(IWorkbench workbench) {
    // The page keeps no settings, so the Default and Apply buttons would have nothing to restore
    // or save.
    noDefaultAndApplyButton();
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    Label label = new Label(composite, SWT.WRAP);
    label.setText(Messages.MToolkitPreferencePage_Description);
    // Filling horizontally with a 300-pixel width hint lets the wrapping label break its text into
    // lines, instead of asking for the width of the whole unwrapped description.
    GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    data.widthHint = 300;
    label.setLayoutData(data);
    return composite;
  }
}

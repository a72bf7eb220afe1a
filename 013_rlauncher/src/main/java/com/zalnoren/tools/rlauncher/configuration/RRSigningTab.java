/*
 * Lets the user pick signing certificates in a CertificatesPanel and stores their uids as a list
 * attribute. createControl builds the panel and then walks its widget tree to hook every Table,
 * because check events in those tables are the only change signal the tab gets. initializeFrom
 * passes the stored uid list, empty by default, to the panel. performApply writes back the list
 * the panel returns.
 */
package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.common.ui.certificates.CertificatesPanel;
import com.zalnoren.tools.rlauncher.ImageHolder;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.dialogs.IHelpContextIds;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

/**
 * The certificates to sign the installed bundles with.
 */
public class RRSigningTab extends AbstractLaunchConfigurationTab implements RRTabConstants {

  private CertificatesPanel certificates;

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    setControl(composite);
    // Binds the tab's composite to the signing-tab help context, so help requests from it open
    // that page.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, IHelpContextIds.SIGNING_TAB);
    certificates = new CertificatesPanel(composite, 1, 1, GridData.FILL_HORIZONTAL);
    // Must follow the panel's construction, because the recursion only sees children that already
    // exist.
    listenToChecks(composite);
  }

  /**
   * The panel tells of no change: a check in its table makes the tab dirty.
   */
  private void listenToChecks(Control control) {
    if (control instanceof Table) {
      control.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
          // Only check-box toggles mark the dialog dirty; plain row selection fires the same event
          // type with a different detail.
          if (event.detail == SWT.CHECK) {
            updateLaunchConfigurationDialog();
          }
        }
      });
    } else if (control instanceof Composite) {
      // Descends through nested composites so that a table at any depth is found. In SWT a Table
      // is itself a Composite, which is why it is tested before this branch.
      for (Control child : ((Composite) control).getChildren()) {
        listenToChecks(child);
      }
    }
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    try {
      certificates.initialize(configuration.getAttribute(ATTR_SIGN_CERTIFICATE_IDS, new ArrayList<String>(0)));
    } catch (CoreException e) {
      RLauncherPlugin.error(e.getMessage(), e);
    }
  }

  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(ATTR_SIGN_CERTIFICATE_IDS, certificates.getSignCertificateUids());
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(ATTR_SIGN_CERTIFICATE_IDS, new ArrayList<String>(0));
  }

  public String getName() {
    return NLSMessages.RRSigningTab_Title;
  }

  public Image getImage() {
    return ImageHolder.getImage(ImageHolder.ICON_SIGNING_TAB_NAME);
  }
}

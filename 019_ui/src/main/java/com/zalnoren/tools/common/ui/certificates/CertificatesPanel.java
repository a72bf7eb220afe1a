package com.zalnoren.tools.common.ui.certificates;

import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.certificates.ICertificateProvider;
import com.zalnoren.tools.common.internal.CommonPlugin;
import com.zalnoren.tools.common.ui.internal.Messages;
import com.zalnoren.tools.common.ui.preferences.CertificatesPreferencePage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Lists the certificates of the registered certificate provider with check boxes, to choose those to sign with, and a
 * link to the Certificates preference page where they are defined.
 */
public class CertificatesPanel {

  private final CheckboxTableViewer viewer;

  /**
   * Creates the panel in a group of its own.
   * 
   * @param parent
   *          the parent, with a GridLayout
   * @param horizontalSpan
   *          the columns the panel spans
   * @param verticalSpan
   *          the rows the panel spans
   * @param gridDataStyle
   *          the style of the panel's GridData, e.g. {@link GridData#FILL_HORIZONTAL}
   */
  public CertificatesPanel(Composite parent, int horizontalSpan, int verticalSpan, int gridDataStyle) {
    this(parent, horizontalSpan, verticalSpan, gridDataStyle, false);
  }

  /**
   * @param parent
   *          the parent, with a GridLayout
   * @param horizontalSpan
   *          the columns the panel spans
   * @param verticalSpan
   *          the rows the panel spans
   * @param gridDataStyle
   *          the style of the panel's GridData, e.g. {@link GridData#FILL_HORIZONTAL}
   * @param noGroup
   *          <code>true</code> if the parent is already a group of signing options, so the panel has no titled group of
   *          its own
   */
  public CertificatesPanel(Composite parent, int horizontalSpan, int verticalSpan, int gridDataStyle, boolean noGroup) {
    Composite composite;
    if (noGroup) {
      composite = new Composite(parent, SWT.NONE);
    } else {
      Group group = new Group(parent, SWT.NONE);
      group.setText(Messages.CertificatesPanel_Title);
      composite = group;
    }
    GridData data = new GridData(gridDataStyle);
    data.horizontalSpan = horizontalSpan;
    data.verticalSpan = verticalSpan;
    composite.setLayoutData(data);
    GridLayout layout = new GridLayout();
    if (noGroup) {
      layout.marginWidth = 0;
      layout.marginHeight = 0;
    }
    composite.setLayout(layout);

    new Label(composite, SWT.NONE).setText(Messages.CertificatesPanel_Label);
    viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
    GridData tableData = new GridData(GridData.FILL_HORIZONTAL);
    tableData.heightHint = 60;
    viewer.getTable().setLayoutData(tableData);
    viewer.setContentProvider(ArrayContentProvider.getInstance());
    viewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        ICertificateDescriptor certificate = (ICertificateDescriptor) element;
        return NLS.bind(Messages.CertificatesPanel_Certificate, certificate.getAlias(), certificate.getStoreLocation());
      }
    });

    Link link = new Link(composite, SWT.NONE);
    link.setText(Messages.CertificatesPanel_Link);
    link.addListener(SWT.Selection, e -> {
      List<String> checked = getSignCertificateUids();
      PreferencesUtil.createPreferenceDialogOn(link.getShell(), CertificatesPreferencePage.ID,
          new String[] { CertificatesPreferencePage.ID }, null).open();
      initialize(checked);
    });
  }

  /**
   * Lists the certificates of the provider, checking those given.
   * 
   * @param signUids
   *          the uids of the certificates to check, or <code>null</code> for none
   */
  public void initialize(List<String> signUids) {
    ICertificateProvider provider = CommonPlugin.getCertificateProvider();
    ICertificateDescriptor[] certificates = provider != null ? provider.getCertificates() : new ICertificateDescriptor[0];
    viewer.setInput(certificates);
    if (signUids != null) {
      for (ICertificateDescriptor certificate : certificates) {
        viewer.setChecked(certificate, signUids.contains(certificate.getUid()));
      }
    }
  }

  /**
   * @return the uids of the checked certificates
   */
  public List<String> getSignCertificateUids() {
    List<String> uids = new ArrayList<String>();
    for (Object certificate : viewer.getCheckedElements()) {
      uids.add(((ICertificateDescriptor) certificate).getUid());
    }
    return uids;
  }
}

/*
 * Supplies the panel and attribute handling for a device reached over a plain socket: an address,
 * a PMP port that may be auto-detected, an mBSA v3 port range, and restart options. createPanel
 * must run first, because it stores the container and builds the widgets that initializeFrom,
 * isContentValid and performApply read. show fills every widget and then fixes enablement; it is
 * used for the blank state, for a loaded configuration and for a picked framework. Every text or
 * check change calls container.updateDialog, which lets the container validate again.
 */
package com.zalnoren.tools.rlauncher.devicetype;

import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The device type {@link RRTabConstants#PLAIN_SOCKET_TYPE}: a device reached over a plain socket, given by its address
 * and ports.
 */
public final class SocketTypeProvider implements DeviceTypeProvider, RRTabConstants {

  private DeviceTypePanelContainer container;
  private Text address;
  private Button autoDetectPmp;
  private Text pmpPort;
  private Text mbsa3Port;
  private Text mbsa3PortEnd;
  private Button restartRuntime;
  private Button confirmRestart;

  public Control createPanel(Composite parent, DeviceTypePanelContainer dialog) throws CoreException {
    // Assigned first because the listeners created below call container.updateDialog, and show at
    // the end of this method sets texts, which fires their modify events.
    this.container = dialog;
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayout(new GridLayout(3, false));
    // The panel has three columns: the label, the text field and, in the third, the select button
    // created next.
    address = createText(panel, NLSMessages.SocketTypeProvider_Address);
    Button selectFramework = new Button(panel, SWT.PUSH);
    selectFramework.setText(NLSMessages.SocketTypeProvider_Select_FW_Button);
    selectFramework.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        selectFramework();
      }
    });

    Group ports = new Group(panel, SWT.NONE);
    ports.setText(NLSMessages.SocketTypeProvider_Connection_Port);
    ports.setLayout(new GridLayout(2, false));
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    // Spans all three columns so the ports group sits on a row of its own; inside it, two columns
    // hold label and field.
    data.horizontalSpan = 3;
    ports.setLayoutData(data);
    autoDetectPmp = createCheck(ports, NLSMessages.SocketTypeProvider_Auto_Detect_PMP_Port);
    pmpPort = createText(ports, NLSMessages.SocketTypeProvider_IAgent_PMP_Port);
    mbsa3Port = createText(ports, NLSMessages.SocketTypeProvider_mBSA_V3_Start_Port);
    mbsa3PortEnd = createText(ports, NLSMessages.SocketTypeProvider_mBSA_V3_End_Port);

    restartRuntime = createCheck(panel, NLSMessages.SocketTypeProvider_Restart_Runtime);
    // The confirmation box is indented under the restart box, and updateEnablement enables it only
    // while restart is checked.
    confirmRestart = createCheck(panel, NLSMessages.SocketTypeProvider_Asc_For_Confirm);
    ((GridData) confirmRestart.getLayoutData()).horizontalIndent = 20;

    // Fills the widgets before any configuration is loaded: an empty address, detection off, and
    // ports 1450, 5670 and 5671.
    show("", false, DEFAULT_PMP_PORT, DEFAULT_MBSA3_PORT, DEFAULT_MBSA3_PORT_END, false, false); //$NON-NLS-1$
    return panel;
  }

  public void initializeFrom(ILaunchConfiguration configuration) throws CoreException {
    // Missing attributes fall back to an empty address, PMP detection off, the default ports and
    // both restart options off.
    show(configuration.getAttribute(ATTR_TRANSPORT_ID, ""), //$NON-NLS-1$
        configuration.getAttribute(ATTR_AUTO_DETECT_PMP, false),
        configuration.getAttribute(ATTR_PMP_PORT, DEFAULT_PMP_PORT),
        configuration.getAttribute(ATTR_MBSA3_PORT, DEFAULT_MBSA3_PORT),
        configuration.getAttribute(ATTR_MBSA3_PORT_END, DEFAULT_MBSA3_PORT_END),
        configuration.getAttribute(ATTR_RESTART_RUNTIME, false),
        configuration.getAttribute(ATTR_RESTART_CONFIRM, false));
  }

  /**
   * @return the first fault of the fields, or <code>null</code>
   */
  public String isContentValid(ILaunchConfiguration configuration) {
    // Before createPanel, or once the panel is disposed, there is nothing to check, and the
    // content counts as valid.
    if (address == null || address.isDisposed()) {
      return null;
    }
    if (address.getText().trim().length() == 0) {
      return NLSMessages.SocketTypeProvider_Transport_Not_Specified;
    }
    // The PMP port is checked only when it is not auto-detected, so a disabled field with bad text
    // passes.
    if (!autoDetectPmp.getSelection() && getPort(pmpPort) == -1) {
      return NLSMessages.SocketTypeProvider_Incorrent_IAgent_Port;
    }
    if (getPort(mbsa3Port) == -1 || getPort(mbsa3PortEnd) == -1) {
      return NLSMessages.SocketTypeProvider_Incorrent_mBSA_Port;
    }
    // Both ends are valid ports at this point. Equal ends, such as 5670..5670, pass as a one-port
    // range.
    if (getPort(mbsa3PortEnd) < getPort(mbsa3Port)) {
      return NLSMessages.SocketTypeProvider_Incorrent_mBSA_Port_Range;
    }
    return null;
  }

  /**
   * Writes the fields; with the PMP port detected, no port is written, so that the connector finds it.
   */
  public void performApply(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
    configuration.setAttribute(ATTR_TRANSPORT_TYPE, SOCKET_TRANSPORT);
    configuration.setAttribute(ATTR_TRANSPORT_ID, address.getText().trim());
    configuration.setAttribute(ATTR_AUTO_DETECT_PMP, autoDetectPmp.getSelection());
    if (autoDetectPmp.getSelection()) {
      configuration.removeAttribute(ATTR_PMP_PORT);
    } else {
      configuration.setAttribute(ATTR_PMP_PORT, getPort(pmpPort));
    }
    configuration.setAttribute(ATTR_MBSA3_PORT, getPort(mbsa3Port));
    configuration.setAttribute(ATTR_MBSA3_PORT_END, getPort(mbsa3PortEnd));
    configuration.setAttribute(ATTR_RESTART_RUNTIME, restartRuntime.getSelection());
    configuration.setAttribute(ATTR_RESTART_CONFIRM, confirmRestart.getSelection());
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
    configuration.setAttribute(ATTR_TRANSPORT_TYPE, SOCKET_TRANSPORT);
    // The defaults point at this machine with a fixed PMP port, unlike the blank state that
    // createPanel shows.
    configuration.setAttribute(ATTR_TRANSPORT_ID, "localhost"); //$NON-NLS-1$
    configuration.setAttribute(ATTR_AUTO_DETECT_PMP, false);
    configuration.setAttribute(ATTR_PMP_PORT, DEFAULT_PMP_PORT);
    configuration.setAttribute(ATTR_MBSA3_PORT, DEFAULT_MBSA3_PORT);
    configuration.setAttribute(ATTR_MBSA3_PORT_END, DEFAULT_MBSA3_PORT_END);
    configuration.setAttribute(ATTR_RESTART_RUNTIME, false);
    configuration.setAttribute(ATTR_RESTART_CONFIRM, false);
  }

  private void show(String id, boolean detectPmp, int pmp, int mbsa3, int mbsa3End, boolean restart, boolean confirm) {
    address.setText(id);
    autoDetectPmp.setSelection(detectPmp);
    pmpPort.setText(String.valueOf(pmp));
    mbsa3Port.setText(String.valueOf(mbsa3));
    mbsa3PortEnd.setText(String.valueOf(mbsa3End));
    restartRuntime.setSelection(restart);
    confirmRestart.setSelection(confirm);
    updateEnablement();
  }

  /**
   * Takes the address and PMP port of a framework of the Frameworks view.
   */
  private void selectFramework() {
    // Lists frameworks by name; the label provider casts each element, so every element must be a
    // Framework.
    ElementListSelectionDialog dialog = new ElementListSelectionDialog(address.getShell(), new LabelProvider() {
      public String getText(Object element) {
        return ((Framework) element).getName();
      }
    });
    dialog.setTitle(NLSMessages.SocketTypeProvider_Select_FW_Button);
    dialog.setElements(FrameworksRoot.getDefault().getFrameworks());
    // getFirstResult is null when nothing was chosen, so OK with no selection changes nothing.
    if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
      IMemento config = ((Framework) dialog.getFirstResult()).getConfig();
      // If the framework has no PMP port, the panel switches to auto-detection and keeps the typed
      // port. If it has one, for example 1450, detection is turned off and that port is shown.
      Integer port = config.getInteger(Framework.PMP_PORT);
      // Only the address and PMP settings change; the mBSA ports and restart boxes are passed back
      // as they are. An mBSA field that holds no valid port is rewritten as -1.
      show(String.valueOf(config.getString(Framework.FRAMEWORK_ID)), port == null, port != null ? port : getPort(pmpPort),
          getPort(mbsa3Port), getPort(mbsa3PortEnd), restartRuntime.getSelection(), confirmRestart.getSelection());
      // Setting texts already fires updateDialog through the modify listeners. This call also
      // covers the detection box, because setSelection fires no selection event.
      container.updateDialog();
    }
  }

  /**
   * Runs after each check-box click and at the end of show, so the disabled fields follow the
   * boxes.
   */
  private void updateEnablement() {
    pmpPort.setEnabled(!autoDetectPmp.getSelection());
    confirmRestart.setEnabled(restartRuntime.getSelection());
  }

  /**
   * @return the port in the field, or -1 if it holds none in 1..65535
   */
  private static int getPort(Text text) {
    // Parses the trimmed text. Values outside 1..65535, such as 0 or 70000, and non-numbers give
    // -1, which the callers treat as invalid.
    try {
      int port = Integer.parseInt(text.getText().trim());
      return port > 0 && port <= 0xFFFF ? port : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private Text createText(Composite parent, String label) {
    // The label fills the cell before the field, so each call uses two grid columns.
    new Label(parent, SWT.NONE).setText(label);
    Text text = new Text(parent, SWT.BORDER);
    text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        container.updateDialog();
      }
    });
    return text;
  }

  private Button createCheck(Composite parent, String label) {
    Button button = new Button(parent, SWT.CHECK);
    button.setText(label);
    GridData data = new GridData();
    // Spans every column of the parent (3 in the panel, 2 in the ports group), so the check box
    // takes a full row; the parent must use a GridLayout.
    data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
    button.setLayoutData(data);
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateEnablement();
        container.updateDialog();
      }
    });
    return button;
  }
}

/*
 * Property page that shows a connected framework's device ID in a read-only text field.
 * createContents builds a two-column grid with a label and the field, then initialize asks the
 * framework's connector for its ServerManager and copies the ID in. The field must exist before
 * initialize runs, because initialize writes into it.
 */
package com.zalnoren.tools.osgimanagement.ext.ui;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManager;
import com.zalnoren.tools.osgimanagement.model.Framework;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public final class RemoteManagementPropertyPage extends PropertyPage {

    private Text textDeviceId;

    @Override
    protected Control createContents(Composite parent) {
        Composite main = new Composite(parent, SWT.NONE);

        GridLayout topLayout = new GridLayout();
        topLayout.marginHeight = 0;
        topLayout.marginWidth = 0;
        topLayout.numColumns = 2;
        main.setLayout(topLayout);
        main.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblDeviceId = new Label(main, SWT.NONE);
        lblDeviceId.setText("Device ID:");
        lblDeviceId.setLayoutData(new GridData());

        textDeviceId = new Text(main, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
        textDeviceId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The page's element is cast to Framework, so any other element type throws
        // ClassCastException here.
        initialize((Framework) getElement());
        return main;
    }

    private void initialize(Framework fw) {
        // For a null or disconnected framework the field is left empty rather than filled with a
        // placeholder.
        if ((fw != null) && fw.isConnected()) {
            DeviceConnector connector = fw.getConnector();
            // Stays as this text when there is no connector, no manager or a lookup error, since
            // both exception types are swallowed.
            String devId = "Not available";
            if (connector != null) {
                try {
                    ServerManager sm = (ServerManager) connector.getManager(ServerManager.class
                            .getName());
                    if (sm != null) {
                        devId = sm.getDeviceId();
                    }
                } catch (IAgentException e) {
                    // do nothing
                } catch (ManagementServerException e) {
                    // do nothing
                }
            }
            // Reached only when getDeviceId returned null.
            if (devId == null) {
                devId = "Not connected";
            }
            textDeviceId.setText(devId);
        }
    }
}

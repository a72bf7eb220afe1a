package com.zalnoren.tools.iagent.client.mprm.appmanagement;

import com.zalnoren.tools.iagent.client.RemotePackage;

/**
 * An application installed through MPRMAppManagementAgent, carrying a service id and name
 * alongside the RemotePackage data.
 */
public interface ServiceApplication extends RemotePackage {

    /**
     * Gets the id of this application.
     * @return the id of this application.
     */
    String getServiceID();

    /**
     * Gets the application name.
     * @return the application name.
     */
    String getName();
}

package com.zalnoren.tools.iagent.ext.mprm.appmanagement;

import com.zalnoren.tools.iagent.RemotePackage;

/**
 * Interface representing a MPRM application
 * 
 */
public interface ServiceApplication extends RemotePackage {

	/**
	 * <p>
	 * Returns the service ID of the application
	 * </p>
	 * 
	 * @return The service ID of the application
	 */
	public String getServiceID();

	/**
	 * <p>
	 * Returns the name of the application
	 * </p>
	 * 
	 * @return The name of the application
	 */
	public String getName();

}

package com.zalnoren.tools.osgimanagement;

/**
 * 
 * Used while creating configuration for
 * {@link com.zalnoren.tools.osgimanagement.ContentTypeActionsProvider ContentTypeActionsProvider} with
 * {@link com.zalnoren.tools.osgimanagement.DeviceTypeProvider DeviceTypeProvider}.
 * 
 */
public interface DeviceTypeProviderValidator {

	/**
	 * Sets the state of the validity check.
	 * 
	 * @param aMessage the error message, null if validation succeeded
	 */
	public void setValidState(String aMessage);

}

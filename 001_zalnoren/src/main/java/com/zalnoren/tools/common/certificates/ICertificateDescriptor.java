package com.zalnoren.tools.common.certificates;

/**
 *  Provides ways of access to a specified certificate information. 
 *  
 *  Most of the properties of instances that implement this interface correspond to 
 *  the certificate parameters mirrored in the plug-in options.
 */
public interface ICertificateDescriptor {

	/** 
	 * Gets certificate alias. 
	 * @return alias string or <code>null</code> if it is not specified.
	 */
	String getAlias();

	/** 
	 * Gets certificate storage location. 
	 * @return storage URI or <code>null</code> if it is not specified.
	 */
	String getStoreLocation();
	
	/** 
	 * Gets certificate storage type. 
	 * @return storage type string or <code>null</code> if it is not specified.
	 */
	String getStoreType();
	
	/** 
	 * Gets storage password. 
	 * @return password string or <code>null</code> if it is not specified.
	 */
	String getStorePass();
	
	/** 
	 * Gets key password. 
	 * @return password string or <code>null</code> if it is not specified.
	 */
	String getKeyPass();

	/** 
	 * Returns the unique identifier of this certificate.
	 * All descriptors that refer to the same instance must have the same id.
	 * @return the unique id of this certificate.
	 */
	String getUid();
}

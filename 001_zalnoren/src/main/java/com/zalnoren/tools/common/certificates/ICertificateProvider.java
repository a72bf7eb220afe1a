package com.zalnoren.tools.common.certificates;

/**
 *  Provide access to the certificates registered on the system level.
 *
 */
public interface ICertificateProvider {
	
	/** 
	 * Returns all certificates collection.
	 * @return all certificates as array.
	 */
	ICertificateDescriptor[] getCertificates();

	/** 
	 * Returns certificate descriptor based on certificate identifier.
	 * @param uid is the unique identifier of the certificate.
	 * @return certificate descriptor based on the unique id of the requested certificate.
	 */
	ICertificateDescriptor getCertificate(String uid);
}

/*
 * Extends CertificateInfo with a mutable key string. The constructor is package-private, so
 * instances come from code in this package, such as ExpirationReaderExt.getCertificateInfo.
 */
package com.zalnoren.security.domain;

import java.io.File;

public final class CertificateInfoExt extends CertificateInfo {
    private String key;

    CertificateInfoExt(
    		int usedDays, 
    		int expireMonth, int expireDay, int expireYear, 
    		int users, String productName, String productVersion, String serial, 
    		File file, String keyValue) {
        super(usedDays, expireMonth, expireDay, expireYear, users, productName, productVersion, serial, file);
        key = keyValue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String newKey) {
    	key = newKey;
    }
}

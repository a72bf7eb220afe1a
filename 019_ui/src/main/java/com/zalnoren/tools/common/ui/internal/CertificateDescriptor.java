/*
 * Mutable holder of one signing certificate's settings. The uid is fixed when the object is built;
 * each other field stays null until its setter is called. CertificateProvider fills these holders
 * when loading and reads them when saving, and CertificateDialog writes them on commit.
 */
package com.zalnoren.tools.common.ui.internal;

import com.zalnoren.tools.common.certificates.ICertificateDescriptor;

/**
 * A signing certificate kept in the preferences of this plug-in.
 */
public final class CertificateDescriptor implements ICertificateDescriptor {

  /**
   * Key of the certificate's preference node; it cannot be changed after construction.
   */
  private final String uid;
  private String alias;
  private String storeLocation;
  private String storeType;
  private String storePass;
  private String keyPass;

  public CertificateDescriptor(String uid) {
    this.uid = uid;
  }

  public String getUid() {
    return uid;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getStoreLocation() {
    return storeLocation;
  }

  public void setStoreLocation(String storeLocation) {
    this.storeLocation = storeLocation;
  }

  public String getStoreType() {
    return storeType;
  }

  public void setStoreType(String storeType) {
    this.storeType = storeType;
  }

  public String getStorePass() {
    return storePass;
  }

  public void setStorePass(String storePass) {
    this.storePass = storePass;
  }

  public String getKeyPass() {
    return keyPass;
  }

  public void setKeyPass(String keyPass) {
    this.keyPass = keyPass;
  }
}

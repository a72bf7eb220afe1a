package com.zalnoren.tools.common.ui.internal;

import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.certificates.ICertificateProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The certificates defined on the Certificates preference page, kept in the preferences of this plug-in (node
 * <code>certificates/&lt;uid&gt;</code>); their passwords are kept encrypted in the secure storage, under the same
 * path. Registered as the OSGi service {@link ICertificateProvider} by the component
 * <code>OSGI-INF/certificateProvider.xml</code>; every call reads the preferences, so changes show at once.
 */
public final class CertificateProvider implements ICertificateProvider {

  private static final String NODE = "certificates"; //$NON-NLS-1$
  private static final String ALIAS = "alias"; //$NON-NLS-1$
  private static final String LOCATION = "location"; //$NON-NLS-1$
  private static final String TYPE = "type"; //$NON-NLS-1$
  private static final String STORE_PASS = "storepass"; //$NON-NLS-1$
  private static final String KEY_PASS = "keypass"; //$NON-NLS-1$

  public ICertificateDescriptor[] getCertificates() {
    List<CertificateDescriptor> certificates = load();
    return certificates.toArray(new ICertificateDescriptor[certificates.size()]);
  }

  public ICertificateDescriptor getCertificate(String uid) {
    for (CertificateDescriptor certificate : load()) {
      if (certificate.getUid().equals(uid)) {
        return certificate;
      }
    }
    return null;
  }

  /**
   * @return the stored certificates, sorted by alias
   */
  public static List<CertificateDescriptor> load() {
    List<CertificateDescriptor> result = new ArrayList<CertificateDescriptor>();
    Preferences node = getNode();
    ISecurePreferences secure = getSecureNode();
    try {
      for (String uid : node.childrenNames()) {
        Preferences child = node.node(uid);
        CertificateDescriptor certificate = new CertificateDescriptor(uid);
        certificate.setAlias(child.get(ALIAS, null));
        certificate.setStoreLocation(child.get(LOCATION, null));
        certificate.setStoreType(child.get(TYPE, null));
        certificate.setStorePass(getSecret(secure.node(uid), child, STORE_PASS));
        certificate.setKeyPass(getSecret(secure.node(uid), child, KEY_PASS));
        result.add(certificate);
      }
    } catch (BackingStoreException e) {
      CommonUI.log(CommonUI.newStatus(org.eclipse.core.runtime.IStatus.ERROR, e.getMessage(), e));
    }
    result.sort(Comparator.comparing(c -> String.valueOf(c.getAlias())));
    return result;
  }

  /**
   * Replaces the stored certificates.
   * 
   * @param certificates
   *          the certificates to keep
   * @throws BackingStoreException
   *           if the preferences cannot be written
   */
  public static void save(List<CertificateDescriptor> certificates) throws BackingStoreException {
    Preferences node = getNode();
    ISecurePreferences secure = getSecureNode();
    // the passwords first, so that a refused master password leaves everything as it was
    List<String> uids = new ArrayList<String>();
    try {
      for (CertificateDescriptor certificate : certificates) {
        uids.add(certificate.getUid());
        ISecurePreferences child = secure.node(certificate.getUid());
        putSecret(child, STORE_PASS, certificate.getStorePass());
        putSecret(child, KEY_PASS, certificate.getKeyPass());
      }
      for (String uid : secure.childrenNames()) {
        if (!uids.contains(uid)) {
          secure.node(uid).removeNode();
        }
      }
      secure.flush();
    } catch (StorageException | IOException e) {
      throw new BackingStoreException(e.getMessage(), e);
    }
    for (String uid : node.childrenNames()) {
      node.node(uid).removeNode();
    }
    for (CertificateDescriptor certificate : certificates) {
      Preferences child = node.node(certificate.getUid());
      put(child, ALIAS, certificate.getAlias());
      put(child, LOCATION, certificate.getStoreLocation());
      put(child, TYPE, certificate.getStoreType());
    }
    node.flush();
  }

  private static void put(Preferences node, String key, String value) {
    if (value != null && value.length() > 0) {
      node.put(key, value);
    }
  }

  /**
   * A password that is not in the secure storage is read from the preferences, where earlier versions kept it.
   */
  private static String getSecret(ISecurePreferences secure, Preferences plain, String key) {
    try {
      return secure.get(key, plain.get(key, null));
    } catch (StorageException e) {
      CommonUI.log(CommonUI.newStatus(org.eclipse.core.runtime.IStatus.ERROR, e.getMessage(), e));
      return null;
    }
  }

  /**
   * A <code>null</code> password, one that could not be read, keeps the stored one; an empty one removes it.
   */
  private static void putSecret(ISecurePreferences secure, String key, String value) throws StorageException {
    if (value == null) {
      return;
    }
    if (value.length() > 0) {
      secure.put(key, value, true);
    } else {
      secure.remove(key);
    }
  }

  private static ISecurePreferences getSecureNode() {
    return SecurePreferencesFactory.getDefault().node(CommonUI.PLUGIN_ID).node(NODE);
  }

  private static Preferences getNode() {
    return InstanceScope.INSTANCE.getNode(CommonUI.PLUGIN_ID).node(NODE);
  }
}

package com.zalnoren.tools.common.ui.internal;

import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.certificates.ICertificateProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The certificates defined on the Certificates preference page, kept in the preferences of this plug-in (node
 * <code>certificates/&lt;uid&gt;</code>). Registered as the OSGi service {@link ICertificateProvider} by the component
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
    try {
      for (String uid : node.childrenNames()) {
        Preferences child = node.node(uid);
        CertificateDescriptor certificate = new CertificateDescriptor(uid);
        certificate.setAlias(child.get(ALIAS, null));
        certificate.setStoreLocation(child.get(LOCATION, null));
        certificate.setStoreType(child.get(TYPE, null));
        certificate.setStorePass(child.get(STORE_PASS, null));
        certificate.setKeyPass(child.get(KEY_PASS, null));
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
    for (String uid : node.childrenNames()) {
      node.node(uid).removeNode();
    }
    for (CertificateDescriptor certificate : certificates) {
      Preferences child = node.node(certificate.getUid());
      put(child, ALIAS, certificate.getAlias());
      put(child, LOCATION, certificate.getStoreLocation());
      put(child, TYPE, certificate.getStoreType());
      put(child, STORE_PASS, certificate.getStorePass());
      put(child, KEY_PASS, certificate.getKeyPass());
    }
    node.flush();
  }

  private static void put(Preferences node, String key, String value) {
    if (value != null && value.length() > 0) {
      node.put(key, value);
    }
  }

  private static Preferences getNode() {
    return InstanceScope.INSTANCE.getNode(CommonUI.PLUGIN_ID).node(NODE);
  }
}

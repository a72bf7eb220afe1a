/*
 * Before each test, a fresh temporary directory receives a PKCS12 keystore created by the JDK's
 * keytool and a small unsigned jar. define saves one descriptor under "uid-1" and resolves it by
 * that uid. Each test passes the result to BaseFileItem.prepare under the "signing_certificates"
 * key, which either signs a copy or fails on the store password. After each test, an empty
 * descriptor list is saved and the temporary files are removed.
 */
package com.zalnoren.tools.it.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.certificates.ICertificateProvider;
import com.zalnoren.tools.common.internal.CommonPlugin;
import com.zalnoren.tools.common.internal.NLSMessages;
import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.common.ui.internal.CertificateDescriptor;
import com.zalnoren.tools.common.ui.internal.CertificateProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A certificate defined in the preferences is served by the registered certificate provider, and an item prepared with
 * it is a jar signed by it.
 */
public class CertificatesTest {

  private File dir;
  private File store;
  private File jar;

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory("certs").toFile(); //$NON-NLS-1$
    store = new File(dir, "test.p12"); //$NON-NLS-1$
    // Runs keytool from the JDK running the tests and creates an RSA key pair under alias "test",
    // valid for 2 days, with store and key password both "secret1". inheritIO sends its output to
    // the test log, and exit code 0 is required.
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), //$NON-NLS-1$ //$NON-NLS-2$
        "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=Test", "-validity", "2", "-storetype", "PKCS12", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    assertEquals(0, keytool.waitFor());
    jar = new File(dir, "bundle.jar"); //$NON-NLS-1$
    // The jar holds one entry, a.txt, with a single byte, and has no signature.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("a.txt")); //$NON-NLS-1$
      out.write(1);
    }
  }

  @After
  public void tearDown() throws Exception {
    // Saving an empty list keeps the descriptor of one test from carrying over into the next.
    CertificateProvider.save(Collections.<CertificateDescriptor> emptyList());
    for (File file : dir.listFiles()) {
      file.delete();
    }
    // dir.delete succeeds only once the directory is empty, which is why its files are deleted
    // first.
    dir.delete();
  }

  @Test
  public void storedCertificateSignsTheItem() throws Exception {
    List<ICertificateDescriptor> certificates = define("secret1"); //$NON-NLS-1$
    assertEquals(1, certificates.size());
    // the password is kept in the secure storage, not in the preference file
    assertNull(InstanceScope.INSTANCE.getNode("com.zalnoren.tools.common.ui").node("certificates/uid-1") //$NON-NLS-1$ //$NON-NLS-2$
        .get("storepass", null)); //$NON-NLS-1$
    BaseFileItem item = new BaseFileItem(jar, "application/java-archive"); //$NON-NLS-1$
    IStatus status = item.prepare(new NullProgressMonitor(), Map.of("signing_certificates", certificates)); //$NON-NLS-1$
    assertTrue(status.toString(), status.isOK());
    // The signed result keeps the jar's file name, but item.getLocation points at a separate file,
    // and the original jar stays unsigned.
    File signed = new File(item.getLocation());
    assertEquals(jar.getName(), signed.getName());
    assertTrue(isSigned(signed));
    assertFalse(isSigned(jar));
    item.dispose();
    // Disposing the item is expected to remove the signed copy.
    assertFalse(signed.exists());
  }

  @Test
  public void wrongStorePasswordGivesItsError() throws Exception {
    // The descriptor with a wrong store password is still saved and resolved; the failure only
    // appears when prepare tries to sign.
    List<ICertificateDescriptor> certificates = define("wrong"); //$NON-NLS-1$
    BaseFileItem item = new BaseFileItem(jar, "application/java-archive"); //$NON-NLS-1$
    IStatus status = item.prepare(new NullProgressMonitor(), Map.of("signing_certificates", certificates)); //$NON-NLS-1$
    assertEquals(IStatus.ERROR, status.getSeverity());
    assertEquals(NLS.bind(NLSMessages.CertUtils_wrongStorePass, store.getPath()), status.getMessage());
    // After the failure the item still points at the original unsigned jar.
    assertEquals(jar.getAbsolutePath(), item.getLocation());
  }

  /** Stores one certificate as the preference page does, and looks it up through the registered service. */
  private List<ICertificateDescriptor> define(String storePass) throws Exception {
    CertificateDescriptor certificate = new CertificateDescriptor("uid-1"); //$NON-NLS-1$
    certificate.setAlias("test"); //$NON-NLS-1$
    certificate.setStoreLocation(store.getPath());
    certificate.setStoreType("PKCS12"); //$NON-NLS-1$
    certificate.setStorePass(storePass);
    CertificateProvider.save(List.of(certificate));
    // The assertion only confirms that a certificate provider is available before the descriptor
    // is resolved by uid.
    ICertificateProvider provider = CommonPlugin.getCertificateProvider();
    assertNotNull(provider);
    return CertUtils.getCertificates(List.of("uid-1")); //$NON-NLS-1$
  }

  /**
   * The jar is opened with verification on. A JarEntry reports its code signers only after its
   * data has been read to the end, so readAllBytes must run before getCodeSigners. Without it, a
   * signed jar would also give null.
   */
  private static boolean isSigned(File file) throws Exception {
    try (JarFile jarFile = new JarFile(file, true)) {
      JarEntry entry = jarFile.getJarEntry("a.txt"); //$NON-NLS-1$
      try (InputStream in = jarFile.getInputStream(entry)) {
        in.readAllBytes();
      }
      return entry.getCodeSigners() != null;
    }
  }
}

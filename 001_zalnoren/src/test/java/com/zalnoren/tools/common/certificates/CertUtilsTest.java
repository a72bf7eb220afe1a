/*
 * Signs a one-entry jar with CertUtils.signJar, using a PKCS12 key store that the JDK's keytool
 * creates, and then checks the signed jar with jarsigner -verify. It also checks that a wrong
 * store password and an unknown alias each give their own bound error message. Before each test
 * the key store and the jar are created again inside the temporary folder, which the rule deletes
 * after the test.
 */
package com.zalnoren.tools.common.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File keyStore;

  private File jar;

  /**
   * Merges stderr into stdout and reads all output before waiting, so the child cannot stall on a
   * full pipe. A non-zero exit code fails the test with that output as the message.
   */
  private static String run(String... command) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  /**
   * Resolves the tool under java.home/bin, so keytool and jarsigner come from the JVM running the
   * tests.
   */
  private static String tool(String name) {
    return new File(System.getProperty("java.home"), "bin/" + name).getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * The alias also serves as the uid, and the key password is null; the key pair is generated with
   * the same password as the store.
   */
  private static ICertificateDescriptor cert(File store, String alias, String storePass) {
    return new ICertificateDescriptor() {
      public String getUid() { return alias; }
      public String getAlias() { return alias; }
      public String getStoreLocation() { return store.getAbsolutePath(); }
      public String getStoreType() { return "PKCS12"; } //$NON-NLS-1$
      public String getStorePass() { return storePass; }
      public String getKeyPass() { return null; }
    };
  }

  @Before
  public void createKeyStoreAndJar() throws Exception {
    keyStore = new File(tmp.getRoot(), "keys.p12"); //$NON-NLS-1$
    // Generates a 2048-bit RSA key pair under alias "signer", valid for 30 days, with "secret" as
    // both store and key password.
    run(tool("keytool"), "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
        "CN=Test", "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "-storepass", "secret", "-keypass", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    jar = tmp.newFile("a.jar"); //$NON-NLS-1$
    // The jar holds one entry, a.txt, with a single byte, so there is content to sign.
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
      out.putNextEntry(new JarEntry("a.txt")); //$NON-NLS-1$
      out.write(1);
    }
  }

  @Test
  public void signedJarVerifies() throws Exception {
    File signed = new File(tmp.getRoot(), "signed.jar"); //$NON-NLS-1$
    IStatus status = CertUtils.signJar(jar, signed, cert(keyStore, "signer", "secret"), null, null); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(status.toString(), status.isOK());
    String out = run(tool("jarsigner"), "-verify", signed.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
    // jarsigner prints "jar verified." on success; run has already asserted exit code 0.
    assertTrue(out, out.contains("jar verified.")); //$NON-NLS-1$
  }

  @Test
  public void wrongStorePasswordAndUnknownAliasGiveOwnMessages() {
    IStatus status = CertUtils.signJar(jar, null, cert(keyStore, "signer", "wrong"), null, null); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(IStatus.ERROR, status.getSeverity());
    // The expected message is the NLS template bound to the store's absolute path; for the unknown
    // alias the alias is bound first and the path second.
    assertEquals(NLS.bind(NLSMessages.CertUtils_wrongStorePass, keyStore.getAbsolutePath()), status.getMessage());

    status = CertUtils.signJar(jar, null, cert(keyStore, "nobody", "secret"), null, null); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(NLS.bind(NLSMessages.CertUtils_unknownAlias, "nobody", keyStore.getAbsolutePath()), //$NON-NLS-1$
        status.getMessage());
  }
}

package com.zalnoren.tools.common.certificates;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.ProcessOutputReader;
import com.zalnoren.tools.common.internal.CommonPlugin;
import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Signs jars with the certificates that the plug-in options describe, using the JDK's
 * <code>jarsigner</code>.
 */
public final class CertUtils {

  /** Environment variables that hand the passwords to jarsigner, so they are not on its command line. */
  private static final String ENV_STORE_PASS = "ZALNOREN_STOREPASS"; //$NON-NLS-1$
  private static final String ENV_KEY_PASS = "ZALNOREN_KEYPASS"; //$NON-NLS-1$

  private CertUtils() {
  }

  /**
   * Looks the certificates up at the registered certificate provider.
   * 
   * @param uids
   *          the certificate ids
   * @return the certificates found, in the order of the ids; ids without a certificate are left out
   */
  public static List<ICertificateDescriptor> getCertificates(List<String> uids) {
    List<ICertificateDescriptor> result = new ArrayList<ICertificateDescriptor>();
    ICertificateProvider provider = CommonPlugin.getCertificateProvider();
    if (provider == null || uids == null) {
      return result;
    }
    for (String uid : uids) {
      ICertificateDescriptor certificate = provider.getCertificate(uid);
      if (certificate != null) {
        result.add(certificate);
      }
    }
    return result;
  }

  /**
   * Signs a jar. The key store, alias and passwords are checked first, so that their faults give
   * their own messages.
   * 
   * @param jar
   *          the jar to sign
   * @param signedJar
   *          where the signed jar goes; <code>null</code> signs the jar in place
   * @param certificate
   *          the key store, alias and passwords to sign with
   * @param options
   *          further jarsigner options, e.g. <code>-digestalg</code> to <code>SHA-256</code>; a
   *          <code>null</code> or empty value adds the option alone
   * @param monitor
   *          a progress monitor, or <code>null</code>
   * @return OK, CANCEL, or an ERROR status with the reason
   */
  public static IStatus signJar(File jar, File signedJar, ICertificateDescriptor certificate,
      Map<String, String> options, IProgressMonitor monitor) {
    SubMonitor progress = SubMonitor.convert(monitor, 10);
    IStatus status = checkKeyStore(certificate);
    if (!status.isOK()) {
      return status;
    }
    File tool = new File(System.getProperty("java.home"), //$NON-NLS-1$
        "bin" + File.separator + (PlatformUtils.isWindows() ? "jarsigner.exe" : "jarsigner")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    if (!tool.isFile()) {
      return CommonPlugin.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.CertUtils_toolNotFound, tool));
    }
    List<String> command = new ArrayList<String>();
    command.add(tool.getAbsolutePath());
    ProcessBuilder builder = new ProcessBuilder(command);
    if (certificate.getStoreLocation() != null) {
      command.add("-keystore"); //$NON-NLS-1$
      command.add(certificate.getStoreLocation());
    }
    if (certificate.getStoreType() != null) {
      command.add("-storetype"); //$NON-NLS-1$
      command.add(certificate.getStoreType());
    }
    if (certificate.getStorePass() != null) {
      command.add("-storepass:env"); //$NON-NLS-1$
      command.add(ENV_STORE_PASS);
      builder.environment().put(ENV_STORE_PASS, certificate.getStorePass());
    }
    if (certificate.getKeyPass() != null) {
      command.add("-keypass:env"); //$NON-NLS-1$
      command.add(ENV_KEY_PASS);
      builder.environment().put(ENV_KEY_PASS, certificate.getKeyPass());
    }
    if (signedJar != null) {
      command.add("-signedjar"); //$NON-NLS-1$
      command.add(signedJar.getAbsolutePath());
    }
    if (options != null) {
      for (Map.Entry<String, String> option : options.entrySet()) {
        command.add(option.getKey());
        if (option.getValue() != null && option.getValue().length() > 0) {
          command.add(option.getValue());
        }
      }
    }
    command.add(jar.getAbsolutePath());
    command.add(certificate.getAlias());
    builder.redirectErrorStream(true);
    try {
      Process process = builder.start();
      process.getOutputStream().close();
      ProcessOutputReader output = new ProcessOutputReader(process.getInputStream(), "[jarsigner] Output Reader"); //$NON-NLS-1$
      output.start();
      while (!process.waitFor(200, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        if (progress.isCanceled()) {
          process.destroy();
          return Status.CANCEL_STATUS;
        }
      }
      output.stopReader();
      progress.worked(10);
      if (process.exitValue() != 0) {
        return CommonPlugin.newStatus(IStatus.ERROR,
            NLS.bind(NLSMessages.CertUtils_signingFailed, jar, output.getOutput().trim()));
      }
      return Status.OK_STATUS;
    } catch (IOException e) {
      return CommonPlugin.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.CertUtils_signingFailed, jar, e.getMessage()), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return Status.CANCEL_STATUS;
    } finally {
      progress.done();
    }
  }

  /**
   * Opens the key store and looks for the key under the alias.
   */
  private static IStatus checkKeyStore(ICertificateDescriptor certificate) {
    String location = certificate.getStoreLocation();
    if (location == null) {
      location = new File(System.getProperty("user.home"), ".keystore").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    String storePass = certificate.getStorePass();
    InputStream in = null;
    try {
      KeyStore store = KeyStore.getInstance(certificate.getStoreType() != null ? certificate.getStoreType()
          : KeyStore.getDefaultType());
      in = openStore(location);
      store.load(in, storePass != null ? storePass.toCharArray() : null);
      String alias = certificate.getAlias();
      if (alias == null || !store.isKeyEntry(alias)) {
        return CommonPlugin.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.CertUtils_unknownAlias, alias, location));
      }
      String keyPass = certificate.getKeyPass() != null ? certificate.getKeyPass() : storePass;
      try {
        store.getKey(alias, keyPass != null ? keyPass.toCharArray() : null);
      } catch (UnrecoverableKeyException e) {
        return CommonPlugin.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.CertUtils_wrongKeyPass, alias, location));
      }
      return Status.OK_STATUS;
    } catch (IOException e) {
      if (e.getCause() instanceof UnrecoverableKeyException) {
        return CommonPlugin.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.CertUtils_wrongStorePass, location));
      }
      return CommonPlugin.newStatus(IStatus.ERROR,
          NLS.bind(NLSMessages.CertUtils_cannotReadKeyStore, location, e.getMessage()), e);
    } catch (GeneralSecurityException e) {
      return CommonPlugin.newStatus(IStatus.ERROR,
          NLS.bind(NLSMessages.CertUtils_cannotReadKeyStore, location, e.getMessage()), e);
    } finally {
      FileUtils.close(in);
    }
  }

  /**
   * Opens a key store given as a path or as a URL, as jarsigner's <code>-keystore</code> takes both.
   */
  private static InputStream openStore(String location) throws IOException {
    File file = new File(location);
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    try {
      URI uri = new URI(location);
      if (uri.getScheme() != null && uri.getScheme().length() > 1) {
        return uri.toURL().openStream();
      }
    } catch (Exception e) {
      // not a URL, fall through to the file error
    }
    return new FileInputStream(file);
  }
}

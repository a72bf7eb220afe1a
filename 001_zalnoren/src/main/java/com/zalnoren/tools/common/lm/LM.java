/*
 * Checks a license read from the bundled /domain.crp resource and throws a CoreException with
 * warning status and code E when no days are left. getDays reads the resource through
 * ExpirationReaderExt and caches the day count in daysLeft and the certificate data in
 * certificateInfo. verify calls getDays and turns any negative result into the exception. For a
 * narrow range of results it also attaches an LExc with product details and the machine key.
 */
package com.zalnoren.tools.common.lm;

import com.zalnoren.security.domain.CertificateInfoExt;
import com.zalnoren.security.domain.ExpirationReaderExt;
import com.zalnoren.tools.common.internal.CommonPlugin;
import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

public final class LM {
  /**
   * Constant defining the error code for an invalid version. Its value is '1000'.
   */
  public static final int E = 1000;

  /**
   * Integer.MIN_VALUE means not yet computed; only a non-negative checkNodeLocked result replaces
   * it, so every failed check is retried on the next call.
   */
  private static int daysLeft = Integer.MIN_VALUE;

  private static CertificateInfoExt certificateInfo;

  private LM() {
  }

  /**
   * Verifies the license for this plug-in.
   * 
   * @param monitor
   * @throws CoreException
   */
  public static void verify(IProgressMonitor monitor) throws CoreException {
    verify(monitor, Collections.EMPTY_MAP);
  }

  /**
   * Verifies the license.
   * 
   * @param monitor
   * @param args Any data that the verify method needs to evaluate correctly.
   * @throws CoreException
   */
  public synchronized static void verify(IProgressMonitor monitor, Map args)
      throws CoreException {
    int res = getDays();
    if (res < 0) {
      // Covers Integer.MIN_VALUE + 1 through + 3. These come only from checkNodeLocked, after
      // certificateInfo has been set, so certInfo is filled on this path.
      if (res >= -2147483647 && res <= -2147483645) {
        CertificateInfoExt certInfo = getCertificateInfo();
        String machineKey = ExpirationReaderExt.getMachineKey();
        LExc le = new LExc(certInfo.getProductName(), certInfo.getProductVersion(), certInfo.getSerialNum(), machineKey);
        throw new CoreException(CommonPlugin.newStatus(IStatus.WARNING, E,
            NLSMessages.Version_expired, le));
      }
      
      // Other negatives arrive here without a cause: -1 from a failed serial check,
      // Integer.MIN_VALUE when reading threw, or any other negative checkNodeLocked result.
      throw new CoreException(CommonPlugin.newStatus(IStatus.WARNING, E,
          NLSMessages.Version_expired,
          null));
    }
  }

  static int getDays() {
    if (daysLeft == Integer.MIN_VALUE) {
      try {
        InputStream domaincrp = getResourceStream(new Path("/domain.crp"));
        ExpirationReaderExt expReaderExt = new ExpirationReaderExt(domaincrp);

        // Returns -1 without caching, so the resource is read again on the next call.
        if(!expReaderExt.checkSerialNumber())
          return -1;
        
        certificateInfo = (CertificateInfoExt)expReaderExt.getCertificateInfo();

        int res = expReaderExt.checkNodeLocked(false);
        if (res < 0) {
          return res;
        } 
          
        daysLeft = res;
      } catch (Throwable e) {
      }
    }
    // After a throwable the cache still holds Integer.MIN_VALUE, which verify treats as negative.
    return daysLeft;
  }

  static CertificateInfoExt getCertificateInfo() {
    return certificateInfo;
  }

  /**
   * Without a running plug-in the resource is loaded from the class path; otherwise FileLocator
   * searches the bundle, and null is returned when nothing is found.
   */
  private static InputStream getResourceStream(Path aPath) throws IOException {
    CommonPlugin plugin = CommonPlugin.getDefault();
    if (plugin == null) {
      return CommonPlugin.class.getResourceAsStream(aPath
          .toPortableString());
    }
    URL resourceURL = FileLocator.find(plugin.getBundle(),
        aPath, null);
    if (resourceURL != null) {
      return resourceURL.openStream();
    }
    return null;
  }
  
}

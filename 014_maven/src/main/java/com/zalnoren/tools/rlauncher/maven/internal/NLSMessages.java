package com.zalnoren.tools.rlauncher.maven.internal;

import org.eclipse.osgi.util.NLS;

public final class NLSMessages extends NLS {
  private static final String BUNDLE_NAME= "com.zalnoren.tools.rlauncher.maven.internal.messages"; //$NON-NLS-1$

  /**
   * NLS.initializeMessages fills these fields from the properties file by field name, so renaming
   * a field means renaming its key.
   */
  public static String BundlesListProvider_Title;

  /**
   * Error message used when the dependencies of a bundle cannot be determined
   */
  public static String BundlesListProvider_ErrCannotDeterminateDependencies;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
  }

  private NLSMessages() {
  }
}

/*
 * Holds localized message strings as public static fields, which NLS.initializeMessages fills in
 * once, when the class is first initialized, from the properties bundle named by BUNDLE_NAME. Each
 * field is matched by its name to a key in that bundle, so renaming a field needs the same change
 * to the key.
 */
package com.zalnoren.tools.common.internal;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public final class NLSMessages extends NLS {

  // Version expired message.
  public static String Version_expired;

  public static String CertUtils_unknownAlias;

  public static String ManifestUtils_Invalid_JAR_Manifest;

  public static String PluginExporter_ant_errors;

  public static String FileUtils_extractFailed;

  public static String CertUtils_wrongStorePass;

  public static String CertUtils_wrongKeyPass;

  public static String CertUtils_cannotReadKeyStore;

  public static String CertUtils_toolNotFound;

  public static String CertUtils_signingFailed;

  public static String AndroidUtils_sdkNotSet;

  public static String AndroidUtils_dexToolNotFound;

  public static String AndroidUtils_dexFailed;

  public static String PluginExporter_noProject;
  
  /**
   * Base name of the bundle, resolved on the class path in the same package as this class.
   */
  private static final String BUNDLE_NAME = "com.zalnoren.tools.common.internal.messages"; //$NON-NLS-1$

  static {
    // initialize resource bundles
    NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
  }

}

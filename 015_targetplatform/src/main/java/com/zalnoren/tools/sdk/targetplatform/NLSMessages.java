/*
 * Holds the texts for the dialog that offers to switch the default target platform, taken from a
 * message bundle.
 */
package com.zalnoren.tools.sdk.targetplatform;

import org.eclipse.osgi.util.NLS;

public final class NLSMessages extends NLS
{

  private static final  String    BUNDLE_NAME = "com.zalnoren.tools.sdk.targetplatform.messages"; //$NON-NLS-1$

  public static String            DefaultTP_title;

  public static String            DefaultTP_message;

  public static String            DefaultTP_switch;

  public static String            DefaultTP_skip;

  static
  {
    // Fills each static field from the bundle key of the same name when the class loads.
    NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
  }
}

package com.zalnoren.tools.common;

/**
 * Scheme names and their URI prefixes; each prefix is the scheme followed by a colon, e.g. "tp:".
 */
public interface PDEConstants {

  /** Attribute name for <code>tp</code> scheme. */
  public static final String SCHEME_TP = "tp"; //$NON-NLS-1$

  /** Attribute name for <code>ws</code> scheme. */
  public static final String SCHEME_WS = "ws"; //$NON-NLS-1$

  /** URI/URL prefix for <code>tp</code> scheme. */
  public static final String PREFIX_TP = SCHEME_TP + ":"; //$NON-NLS-1$

  /** URI/URL prefix for <code>ws</code> scheme. */
  public static final String PREFIX_WS = SCHEME_WS + ":"; //$NON-NLS-1$

}

/*
 * Holds the translated texts of this plug-in as public static String fields. NLS fills them in the
 * static initializer from messages.properties in this package. Each key in that file is matched to
 * the field with the same name.
 */
package com.zalnoren.tools.common.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of this plug-in (messages.properties beside this class).
 */
public final class Messages extends NLS {

  /**
   * Base name of the properties bundle, written as a package path without the .properties suffix.
   */
  private static final String BUNDLE_NAME = "com.zalnoren.tools.common.ui.internal.messages"; //$NON-NLS-1$

  public static String AbstractInstallationItemProcessor_Prepare;
  public static String AddRequiredBundlesDialog_Message;
  public static String AddRequiredBundlesDialog_Title;
  public static String CertificateDialog_Alias;
  public static String CertificateDialog_Browse;
  public static String CertificateDialog_Err_Alias;
  public static String CertificateDialog_Err_Location;
  public static String CertificateDialog_Key_Password;
  public static String CertificateDialog_Location;
  public static String CertificateDialog_Store_Password;
  public static String CertificateDialog_Title;
  public static String CertificateDialog_Type;
  public static String CertificatesPanel_Certificate;
  public static String CertificatesPanel_Label;
  public static String CertificatesPanel_Link;
  public static String CertificatesPanel_Title;
  public static String CertificatesPreferencePage_Add;
  public static String CertificatesPreferencePage_Alias;
  public static String CertificatesPreferencePage_Edit;
  public static String CertificatesPreferencePage_Location;
  public static String CertificatesPreferencePage_Remove;
  public static String CertificatesPreferencePage_Type;
  public static String InstallToAction_Installing;
  public static String InstallToAction_No_Item;
  public static String InstallToMenu_Label;
  public static String LMUI_Details;
  public static String LMUI_Title;
  public static String MToolkitPreferencePage_Description;

  static {
    // Runs once, when the class is loaded, so every field is filled before any code reads it.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private, because only the static fields are used.
   */
  private Messages() {
  }
}

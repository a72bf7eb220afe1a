package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.rlauncher.devicetype.Constants;

/**
 * The attributes of a remote OSGi launch configuration, as the tabs edit them. The device-type attributes are those of
 * {@link Constants}.
 */
public interface RRTabConstants {

  public static final String CONFIGURATION_TYPE_ID = Constants.CONFIGURATION_TYPE_ID;

  /** Device type: the id of a device-type provider, e.g. {@link #PLAIN_SOCKET_TYPE}. */
  public static final String ATTR_DEVICE_TYPE = Constants.CONFIGURATION_DEVICE_TYPE;
  public static final String ATTR_TRANSPORT_TYPE = Constants.CONFIGURATION_TRANSPORT_TYPE;
  public static final String ATTR_TRANSPORT_ID = Constants.CONFIGURATION_TRANSPORT_ID;
  public static final String ATTR_AUTO_DETECT_PMP = Constants.CONFIGURATION_AUTO_DETECT_PMP;
  public static final String ATTR_PMP_PORT = Constants.CONFIGURATION_PMP_PORT;
  public static final String ATTR_MBSA3_PORT = Constants.CONFIGURATION_MBSA3_PORT;
  public static final String ATTR_MBSA3_PORT_END = Constants.CONFIGURATION_MBSA3_PORT_RANGE_END;
  public static final String ATTR_RESTART_RUNTIME = "mtoolkit.rlauncher.restart.runtime"; //$NON-NLS-1$
  public static final String ATTR_RESTART_CONFIRM = "mtoolkit.rlauncher.restart.confirm"; //$NON-NLS-1$

  public static final String ATTR_START_BUNDLES = "mtoolkit.rlauncher.start"; //$NON-NLS-1$
  public static final String ATTR_AUTOUPDATE_BUNDLES = "mtoolkit.rlauncher.bundles.autoupdate"; //$NON-NLS-1$
  public static final String ATTR_UNINSTALL_BUNDLES = "mtoolkit.rlauncher.bundles.uninstall"; //$NON-NLS-1$

  /** The selected bundles: a list of bundle keys. */
  public static final String ATTR_SELECTED_BUNDLES = "mtoolkit.rlauncher.selectedBundles"; //$NON-NLS-1$
  public static final String ATTR_SHOW_SELECTED_ONLY = "mtoolkit.rlauncher.showSelectedOnly"; //$NON-NLS-1$
  public static final String ATTR_INCLUDE_OPTIONAL = "mtoolkit.rlauncher.include.optional"; //$NON-NLS-1$

  public static final String ATTR_VM_ARGUMENTS = "mtoolkit.rlauncher.vmarguments"; //$NON-NLS-1$

  /** The uids of the certificates to sign the bundles with: a list. */
  public static final String ATTR_SIGN_CERTIFICATE_IDS = "mtoolkit.rlauncher.sign.certificate.ids"; //$NON-NLS-1$

  public static final String ATTR_AUTO_DETECT_DEBUG = Constants.CONFIGURATION_AUTO_DETECT_DEBUG;
  public static final String ATTR_DEBUG_PORT = Constants.CONFIGURATION_DEBUG_PORT;

  /** The device type of a device reached over a plain socket. */
  public static final String PLAIN_SOCKET_TYPE = "plainSocket"; //$NON-NLS-1$
  /** The transport type of {@link #PLAIN_SOCKET_TYPE}. */
  public static final String SOCKET_TRANSPORT = "socket"; //$NON-NLS-1$
  public static final int DEFAULT_PMP_PORT = 1450;
  public static final int DEFAULT_MBSA3_PORT = 5670;
  public static final int DEFAULT_MBSA3_PORT_END = 5671;
}

package com.zalnoren.tools.mbs.transport;

/**
 * Launcher configuration keys for the MBS type.
 */
public final class MBSLocalType {
	/**
	 * The class only holds constant keys, so the private constructor keeps it from being
	 * instantiated. Because the class is also final, no subclass can create instances either.
	 */
	private MBSLocalType(){}

	/**
	 * MBS transport type id.
	 */
	public final static String TYPE_ID = "mbs";

	/**
	 * Key used for launcher property that defines the MBS bundles
	 */
	public final static String CONFIGURATION_MBS_BUNDLES = "mtoolkit.rlauncher.mbsemulator.bundles";

	/**
	 * Key used for launcher property that defines location of
	 * MBS image base
	 */
	public final static String CONFIGURATION_MBS_IMAGE_BASE = "mtoolkit.rlauncher.mbsemulator.imagebase";

	/**
	 * Key used for launcher property that defines template for bundles spec
	 */
	public final static String CONFIGURATION_MBS_BUNDLES_TEMPLATE = "mtoolkit.rlauncher.mbsemulator.bundles.template";

	/**
	 * Key used for launcher property that defines whether
	 * storage should be cleared
	 */
	public final static String CONFIGURATION_MBS_CLEAR_STORAGE = "mtoolkit.rlauncher.mbsemulator.clear_storage";

}

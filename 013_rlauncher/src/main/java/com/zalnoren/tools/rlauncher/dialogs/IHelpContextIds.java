/*
 * Help context ids for the launcher's dialogs and tabs.
 */
package com.zalnoren.tools.rlauncher.dialogs;

@SuppressWarnings("javadoc")
public interface IHelpContextIds {

	public static final String PREFIX = "com.zalnoren.tools.rlauncher.";

	/**
	 * Not built from PREFIX, so this id falls under a different namespace than the others.
	 */
	public static final String ADD_REQ_BUNDLES_DIALOG = "com.zalnoren.tools.builder.add_req_bundles_dialog";

	public static final String MAIN_TAB_LAUNCHER = PREFIX + "main_tab_launcher";

	public static final String ARGUMENTS_TAB = PREFIX + "arguments_tab";

	public static final String BUNDLES_TAB = PREFIX + "bundles_tab";

	public static final String SIGNING_TAB = PREFIX + "signing_tab";
}

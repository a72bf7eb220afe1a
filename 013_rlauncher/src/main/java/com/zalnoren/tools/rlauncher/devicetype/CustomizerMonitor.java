/*
 * Receives customizer events, each an integer id with attached data.
 */
package com.zalnoren.tools.rlauncher.devicetype;

public interface CustomizerMonitor {
	
	public static final int CUSTOMIZER_PRE_TERMINATE = 1;

	public void onCustomizerEvent(int pEventID, Object pEventData);

}

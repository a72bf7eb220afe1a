package com.zalnoren.tools.osgimanagement;

import java.util.Set;

	/**
	 * Provide system bundles for a specific vendor
	 */
	public interface ISystemBundlesProvider {
		/**
		 * The offered system bundles for the specific vendor are returned
		 * @return the offered system bundles
		 */
		public Set<String> getSystemBundlesIDs();
	}

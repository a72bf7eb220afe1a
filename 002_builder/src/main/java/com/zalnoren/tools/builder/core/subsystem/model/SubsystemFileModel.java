package com.zalnoren.tools.builder.core.subsystem.model;

import java.io.File;

/**
 * Denotes a representation of a bundle that itself is an .esa archive on disk
 */
public interface SubsystemFileModel extends SubsystemBundleModel {
	/**
	 * @return the .esa archive to be imported
	 */
	public File getFile();
}

package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.model.ResourceModel;

/**
 * Model element that represents arbitrary resources (files) required for the
 * image.
 * They are added directly to the image and store location and target location
 * inside image.
 */
public abstract class AbstractResourceModel extends ComponentBase implements ResourceModel {
	/** Default target directory for resources when not explicitly set. */
	private static final String DEFAULT_TARGET_PATH = "";

	/** Attribute key: desired resource location in the final image. */
	private static final String TARGET_PATH_ATTR = "com.zalnoren.tools.builder.resourceTargetPath";

	protected AbstractResourceModel(ComponentBase element) {
		super(element);
	}

	/**
	 * The null check has to follow super(), so a null location is rejected only after the base
	 * constructor has run.
	 */
	protected AbstractResourceModel(String location) {
		super("com.zalnoren.tools.builder.resourceComponent", location);
		if (location == null) {
			throw new IllegalArgumentException("Resource location cannot be null");
		}
	}

	/**
	 * Returns the target path for this resource inside image, with regard to
	 * bundles folder (bundles/ being the top directory for bundles).
	 *
	 * @return resource target path, or "" if not available
	 * @see #setTargetPath(String)
	 */
	public String getTargetPath() {
		// The empty default means the top of the bundles folder. An empty value is never
		// serialized, so "" and an unset path read back the same after reload.
		return getAttribute(TARGET_PATH_ATTR, DEFAULT_TARGET_PATH);
	}

	/**
	 * Returns the image description that contains this resource model.
	 *
	 * @return the object owning this (attached) resource model
	 */
	public ImageDescription getImageDescription() {
		// Throws ClassCastException if the parent is not an ImageDescription, and returns null
		// when detached.
		return (ImageDescription)getParent();
	}

	/**
	 * Sets the target path for this resource inside image, with regard to
	 * bundles folder (bundles/ being the top directory for bundles).
	 *
	 * @param path the relative path
	 * @see #getTargetPath()
	 */
	public void setTargetPath(String path) {
		setAttribute(TARGET_PATH_ATTR, path);
	}
}

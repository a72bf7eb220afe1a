package com.zalnoren.tools.builder;

/**
 * Provides access to an underlying {@link ImageBuilder}.
 */
public interface ImageBuilderProvider {
	/**
	 * Returns the underlying SDK builder for this instance.
	 * @return the underlying SDK builder for this instance
	 */
	public ImageBuilder getBuilder();
}

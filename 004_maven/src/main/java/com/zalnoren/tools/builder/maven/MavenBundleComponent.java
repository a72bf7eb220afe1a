package com.zalnoren.tools.builder.maven;

import com.zalnoren.tools.builder.BundleComponent;

/**
 * Represents a bundle created by a Maven project.
 * 
 */
public interface MavenBundleComponent extends BundleComponent {

}

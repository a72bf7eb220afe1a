package com.zalnoren.tools.builder.maven;

import com.zalnoren.tools.builder.model.BundleModel;

/**
 * Represents a bundle created by a Maven project.
 * 
 */
public interface MavenBundleModel extends BundleModel {
    
}

package com.zalnoren.tools.builder.maven;

import com.zalnoren.tools.builder.maven.core.internal.MavenBundleImpl;

public final class MavenModelFactory {
    
    private MavenModelFactory() {
        // do nothing
    }
    
    /**
     * Creates new Maven bundle from specified <code>pomLocation</code>.
     * 
     * @param pomLocation bundle location specified as URI
     * @return newly created Maven bundle component
     */
    public static MavenBundleModel createBundle(String pomLocation) {
        // The "maven:" prefix is added by the constructor, so pass the bare pom location here.
        return new MavenBundleImpl(pomLocation);
    }

}

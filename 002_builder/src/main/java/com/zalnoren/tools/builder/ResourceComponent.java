package com.zalnoren.tools.builder;

/**
 * Represents raw resource.
 */
public interface ResourceComponent extends Component {

    /**
     * Component type identifier of the Resource Component
     */
    public static final String TYPE = "com.zalnoren.tools.builder.resourceComponent"; //$NON-NLS-1$
    
    /**
     * URI scheme identifier for resources that are located in the file-system.
     */
    public static final String FILESYSTEM_LOCATION_SCHEME = "fs"; //$NON-NLS-1$
    
    /**
     * The {@link #FILESYSTEM_LOCATION_SCHEME file system identifier} delimited with colon. 
     */
    public static final String FILESYSTEM_LOCATION_PREFIX = FILESYSTEM_LOCATION_SCHEME + ":"; //$NON-NLS-1$
    
    /**
     * Returns the target path of the resource.
     * @return the target path of the resource.
     */
    public String getTargetPath();

}

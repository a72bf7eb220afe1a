package com.zalnoren.tools.builder;

/**
 * Component that represents a target operating system.
 * 
 */
public interface PlatformComponent extends Component{
    
    /**
    * Component type identifier of the Platform component
    */
    public static final String TYPE = "com.zalnoren.tools.builder.platformComponent"; //$NON-NLS-1$
    
    /**
     * Optional property of a Platform component.
     */
    public static final String CPU = TYPE + ".cpu"; //$NON-NLS-1$
    
    /**
     * Optional property of a Platform component.
     */
    public static final String OS = TYPE + ".os"; //$NON-NLS-1$
    
    /**
     * Optional property attribute of a {@link Component}.
     * See {@link Component#getProperties()}
     */
    public static final String REQUIRES_INSTALL_LOCATION_ATTR = TYPE + ".reqInstallLocation"; //$NON-NLS-1$
    
    /**
     * Optional property attribute of a {@link Component}.
     * If the install location is version depends in platform.xml 
     * then REQUIRES_INSTALL_LOCATION
     * is set to true and INSTALL_LOCATION_ATTR holds a relative path to the 
     * installation location. 
     * 
     * See {@link Component#getProperties()}.
     * 
     * See {@link #REQUIRES_INSTALL_LOCATION_ATTR}.
     */
    public static final String INSTALL_LOCATION_ATTR = TYPE + ".installLocation"; //$NON-NLS-1$
    
    /**
     * Gets the name of the platform.
     * 
     * @return the name of the platform.
     */
    public String getName();

    /**
     * Returns if the bundle should be put inside a subdir 
     * according to the platform version.
     * 
     * If this property is set to true then the 
     * installation location is version depends.
     * 
     * @return the installlLocationVersionDepends
     */
    public boolean getInstallLocationRequired();

    /**
     * Gets the relative path to the installation location.
     * 
     * @return the relative path to the installation location.
     */
    public String getInstallLocation();
}

package com.zalnoren.tools.builder;

/**
 * Component that represents a predefined start-up scripts that are used to start the runtime.
 * 
 */
public interface ScriptComponent extends Component {
    
    /**
     * Component type identifier of the script component.
     */
    public static final String TYPE= "com.zalnoren.tools.builder.script"; //$NON-NLS-1$

    /**
     * Gets the name of the script.
     */
    public String getName();
    
    /**
     * Returns string, that identifies the script
     * @return string, that identifies the script
     */
    public String getId();
}

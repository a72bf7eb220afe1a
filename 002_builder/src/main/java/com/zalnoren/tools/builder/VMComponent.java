package com.zalnoren.tools.builder;

/**
 * Component that represents a java virtual machine.
 * 
 */
public interface VMComponent extends Component {

    /**
     * Component type identifier of the VMComponent
     */
    public static final String TYPE = "com.zalnoren.tools.builder.jvmComponent"; //$NON-NLS-1$

    /**
     * Optional property attribute of a {@link Component}.
     * See {@link Component#getProperties()}
     */
    public static final String SCRIPT_REFERENCE_ATTR = "com.zalnoren.tools.builder.scriptReference"; //$NON-NLS-1$
    
    /**
     * Optional property attribute of a {@link Component}.
     * See {@link Component#getProperties()}
     */
    public static final String EXTERNAL_JRE = "com.zalnoren.tools.builder.externalJre"; //$NON-NLS-1$
    
    /**
     * Prefix of predefined VM's.
     */
    public static final String PREDEFINED_VM_PREFIX = "predefined:"; //$NON-NLS-1$

    /** Gets the name of the virtual machine.
     * @return the name of the virtual machine.
     */
    public String getName();
    

    /** Identifier of the script if the virtual machine has script component.
     * @return identifier of the script.
     */
    public String getScriptReferenceId();
}

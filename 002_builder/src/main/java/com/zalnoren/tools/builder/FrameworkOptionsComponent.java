package com.zalnoren.tools.builder;

/**
 * The design component, defining the OSGi Framework Configuration.
 * There should be exactly one such component per {@link ImageDescription}.
 */
public interface FrameworkOptionsComponent extends Component {
	/**
	 * The component type.
	 */
	String        TYPE = "com.zalnoren.tools.builder.fwoptions";
	
	/**
	 * Determines if bundle authentication is enabled.
	 * By default is <code>false</code>
	 */
	String			SECURITY_ATTR								= "com.zalnoren.tools.builder.security";
	/**
	 * Determines the start level of the framework. 
	 * By default is {@link #DEFAULT_FW_START_LEVEL}
	 */
	String			START_LEVEL_ATTR							= "com.zalnoren.tools.builder.startLevel";
	/**
	 * Determines if the framework is lazy. In lazy mode last start bundles
	 * will be activated on demand (are waiting to be activated).
	 * By default is <code>false</code>
	 */
	String			LAZY_ATTR									= "com.zalnoren.tools.builder.lazy";
	/**
	 * Determines if the Resource Management is enabled.
	 * 
	 * By default is <code>false</code>
	 */
	String			RESMAN_ATTR									= "com.zalnoren.tools.builder.resman";
	/**
	 * Determines if the certificate authentication is enabled.
	 * 
	 * By default is <code>false</code>
	 */
	String			CERTS_ATTR									= "com.zalnoren.tools.builder.certs";
	/**
	 * A string array of <code>prop1=val1</code> pairs, used as script properties.
	 * These properties will be used by boot-ini and initial-start-ini scripts.
	 */
	String			SCRIPT_PROPS_ATTR							= "com.zalnoren.tools.builder.scriptProps";
	/**
	 * A string array of <code>prop1=val1</code> pairs, used as Java properties
	 * during the boot.
	 */
	String			JAVA_PROPS_ATTR								= "com.zalnoren.tools.builder.javaProps";
	
	/**
	 * The default Framework start level
	 */
	public static final int DEFAULT_FW_START_LEVEL               = 10;
	
	/**
	 * Determines if bundle authentication is enabled.
	 */
	boolean getSecurity();
	
	/**
	 * Determines the start level of the framework.
	 */
	int getStartLevel();
}

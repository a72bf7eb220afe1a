package com.zalnoren.tools.maven;

/**
 * Constants that can be used from other bundles.
 */
public final class MavenConstants {

	/**
	 * The default name of POM files
	 */
	public static final String POM_FILE = "pom.xml";

	/**
	 * The POM packaging type
	 */
	public static final String POM_PACKAGING = "pom";

	/**
	 * Default Maven goals used to launch Maven build
	 */
	public static final String[] DEFAULT_GOALS = new String[] {
		"package"
	};

	/*
	 * Private default constructor
	 */
	private MavenConstants() {

	}

}

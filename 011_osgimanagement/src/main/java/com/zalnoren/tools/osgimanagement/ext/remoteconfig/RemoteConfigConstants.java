/*
 * Holds string constants for remote server configuration: pairs of authentication-type labels and
 * the values stored for them, plus validation messages for server input.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig;

public final class RemoteConfigConstants {
	
	/**
	 * Each AUTH_TYPE_COMBO_STRING_* label pairs with the AUTH_TYPE_COMBO_VALUE_* constant of the
	 * same suffix, so a new authentication type needs both.
	 */
	public static final String AUTH_TYPE_COMBO_STRING_BASIC = "Basic";
	
	public static final String AUTH_TYPE_COMBO_VALUE_BASIC = "syncml:auth-basic";
	
	public static final String AUTH_TYPE_COMBO_STRING_DIGEST = "Digest";
	
	public static final String AUTH_TYPE_COMBO_VALUE_DIGEST = "syncml:auth-md5";
	
	public static final String AUTH_TYPE_COMBO_STRING_HMAC = "HMAC";
	
	public static final String AUTH_TYPE_COMBO_VALUE_HMAC = "syncml:auth-MAC"; //HMAC
	
	public static final String AUTH_TYPE_COMBO_STRING_X509 = "X509";
	
	public static final String AUTH_TYPE_COMBO_VALUE_X509 = "syncml:auth-X509";

	public static final String AUTH_TYPE_COMBO_STRING_SECUREID = "Secure ID";
	
	public static final String AUTH_TYPE_COMBO_VALUE_SECUREID = "syncml:auth-securid"; 
	
	public static final String AUTH_TYPE_COMBO_STRING_SAFEWORD = "SafeWord";
	
	public static final String AUTH_TYPE_COMBO_VALUE_SAFEWORD = "syncml:auth-safeword";
	
	/**
	 * The private constructor keeps this constants-only class from being instantiated.
	 */
	private RemoteConfigConstants() {
		
	}
	
	/**
	 * Messages for a missing server name, an invalid server address and a missing server ID.
	 */
	public static final String UI_INPUT_VALIDATION_SERVER_NAME = 
		"The name of the server must be set!";
	
	public static final String UI_INPUT_VALIDATION_SERVER_ADDRESS =
		"Invalid server address!";
	
	public static final String UI_INPUT_VALIDATION_SERVER_ID =
		"The server ID must be set!";
}

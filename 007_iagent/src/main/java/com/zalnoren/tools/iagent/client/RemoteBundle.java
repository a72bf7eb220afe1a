package com.zalnoren.tools.iagent.client;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * RemoteBundle interface corresponds to the org.osgi.framework.Bundle interface and allows remote
 * bundle management in an OSGi framework.
 */

public interface RemoteBundle extends RemotePackage {

    /**
     * The bundle is uninstalled and may not be used
     */
    public static final int UNINSTALLED = 1;

	/**
     * The bundle is installed but not yet resolved.
     */
    public static final int INSTALLED = 2;

	/**
     * The bundle is resolved and is able to be started.
     */
    public static final int RESOLVED = 4;

	/**
     * The bundle is in the process of starting.
     *
     */
    public static final int STARTING = 8;

	/**
     * The bundle is in the process of stopping.
     */
    public static final int STOPPING = 16;

	/**
     * The bundle is now running.
     */
    public static final int ACTIVE  = 32;

	/**
     * Indicates that the bundle is a fragment.
     */
    public static final int BUNDLE_TYPE_FRAGMENT = 0x00000001;

    /**
     *  Returns the identifier of this bundle. <p>
     *  This corresponds to the org.osgi.framework.Bundle.getBundleId() method.
     *
     *  @return the unique bundle identifier.
     */
    public long getBundleId();

    /**
     * Returns this bundle's Bundle-SymbolicName attribute from the associated
     * bundle's manifest file.
     * This corresponds to the org.osgi.framework.Bundle.getSymbolicName() method.
     *
     * @return the bundle symbolic name.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public String getSymbolicName() throws IAgentException;

    /**
     * Gets the version value of this bundle's manifest attribute Bundle-Version.
     *
     * @return the bundle version.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public String getVersion() throws IAgentException;

    /**
     * Returns a dictionary mapping header names to values for this bundle
     * in the default or a specified locale. <p>
     * This corresponds to the org.osgi.framework.Bundle.getHeaders() method.
     *
     * @param locale the name of the locale whose header should be returned; may be <tt>null</tt>.
     * @return the requested bundle headers
     * @throws com.zalnoren.tools.iagent.IAgentException
     * @see #getHeader(java.lang.String, java.lang.String)
     */
    public Dictionary getHeaders(String locale) throws IAgentException;

    /**
     * Returns the value of the specified header attribute for this bundle. <p>
     * This corresponds to the org.osgi.framework.Bundle.getHeaders().get(key) method.
     *
     * @param name the name of the attribute to return.
     * @param locale the name of the locale for the desired attribute value; may be <code>null</code>.
     * @return the value of the desired header attribute name.
     * @throws com.zalnoren.tools.iagent.IAgentException
     *
     * @see #getHeaders(java.lang.String)
     */
    public String getHeader(String name, String locale) throws IAgentException;

    /**
     * Returns a dictionary mapping the signers certificates of the bundle.
     *
     * @return a dictionary with the certificates which signed the bundle.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public Dictionary getSignerCertificates() throws IAgentException;

    /**
     * Returns true if any certificate of the bundle signers is trusted, otherwise false.
     *
     * @return true if any certificate of the bundle signers is trusted, otherwise false.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public boolean isSignerTrusted() throws IAgentException;

    /**
     * Returns a boolean value which indicates if the bundle is signed.
     *
     * @return <b>true</b> if the bundle is signed. <b>false</b> otherwise.
     *
     * @throws IAgentException
     */
    public boolean isBundleSigned() throws IAgentException;

    /**
     * Returns the location where the bundle was installed. <p>
     * This corresponds to the org.osgi.framework.Bundle.getLocation() method.
     *
     * @return the bundle location.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public String getLocation() throws IAgentException;

    /**
     * Gets the current state of the bundle.
     * The result state can be one of:<br>
     * <ul>
     *  <li> RemoteBundle.UNINSTALLED - The bundle is uninstalled and may not be used.
     *  <li> RemoteBundle.INSTALLED - The bundle is installed but not yet resolved.
     *  <li> RemoteBundle.RESOLVED - The bundle is resolved and is able to be started.
     *  <li> RemoteBundle.STARTING - The bundle is in the process of starting.
     *  <li> RemoteBundle.STOPPING - The bundle is in the process of stopping.
     *  <li> RemoteBundle.ACTIVE - The bundle is now running.
     * </ul>
     * <p>
     * This corresponds to the org.osgi.framework.Bundle.getState() method.
     *
     * @return the state of the bundle.
     * @throws com.zalnoren.tools.iagent.IAgentException
     *
     * @see #start(int)
     * @see #stop(int)
     */
    public int getState() throws IAgentException;

    /**
     * Starts the bundle. <p>
     * This corresponds to the org.osgi.framework.Bundle.start(int) method.
     *
     * @param options the options flag for the starting of the bundle.
     * @throws com.zalnoren.tools.iagent.IAgentException
     * @see #stop(int)
     */
    public void start(int options) throws IAgentException;

	/**
	 * Stops the bundle. <p>
	 * This corresponds to the org.osgi.framework.Bundle.stop(int) method.
     *
     * @param options the options flag for the stopping of the bundle.
     * @throws com.zalnoren.tools.iagent.IAgentException
  	 *
     * @see #start(int)
     */
    public void stop(int options) throws IAgentException;

    /**
     * Updates the bundle. <p>
     * This corresponds to the org.osgi.framework.Bundle.update(InputStream) method.
     *
     * @param inputStream determines where to get the update bytes of the bundle.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public void update(InputStream inputStream) throws IAgentException;

    /**
     * Resolve the Bundle. Using the Framework's resolver, this Bundle will be resolved
     * if all of its Require-Bundle, Export-Package and Import-Package dependencies can be resolved.
     *
     * @return <code>true</code> if the state of the Bundle is RESOLVED or the Bundle was successfully
     * resolved; otherwise <code>false</code>.
     *
     * @throws IAgentException if any other error occurs.
     *
     */
    public boolean resolve() throws IAgentException;

    /**
     * Returns an array of Services registered by this bundle.<p>
     * This corresponds to the org.osgi.framework.Bundle.getRegisteredServices() method.
     *
     * @return an array of remote services.
     * @throws com.zalnoren.tools.iagent.IAgentException
     *
     * @see #getServicesInUse()
     * @see com.zalnoren.tools.iagent.RemoteService#getUsingBundles()
     */
    public RemoteService[] getRegisteredServices() throws IAgentException;

    /**
     * Returns an array of Services used by this bundle. <p>
     * This corresponds to the org.osgi.framework.Bundle.getServicesInUse() method.
     *
     * @return an array of remote services.
     * @throws com.zalnoren.tools.iagent.IAgentException
     *
     * @see #getRegisteredServices()
     * @see com.zalnoren.tools.iagent.RemoteService#getUsingBundles()
     */
    public RemoteService[] getServicesInUse() throws IAgentException;

    /**
     * Returns the bundle type. Only the <code>BUNDLE_TYPE_FRAGMENT</code>
     * bundle type constant is defined.
     *
     * @return either BUNDLE_TYPE_FRAGMENT or 0x00000000.
     *
     * @throws IAgentException
     */
    public int getType() throws IAgentException;

    /**
     * Get this <i>host</i> bundle's <i>fragment</i> bundles. <p>
     *
     * @return an array of fragment bundles.
     * @throws IAgentException
     *
     * @see #getHosts()
     * @see #getType()
     */
    public RemoteBundle[] getFragments() throws IAgentException;

    /**
     * Get this <i>fragment</i> bundle's <i>host</i> bundles.
     *
     * @return an array of host bundles.
     * @throws IAgentException
     *
     * @see #getFragments()
     * @see #getType()
     */
    public RemoteBundle[] getHosts() throws IAgentException;

    /**
     * Returns the time that the bundle was last modified, that is, the time that the bundle was
     * installed, updated, or uninstalled.
     *
     * @return the time when the bundle was last modified
     * @throws IAgentException
     */
    public long getLastModified() throws IAgentException;

    /**
     * Returns the bundle's start level value.
     *
     * @return the bundle's start level value.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public int getBundleStartLevel() throws IAgentException;

    /**
     * Returns a stream allowing access to a resource in the bundle.
     *
     * @param name the name of the resource.
     * @return an InputStream for reading the resource.
     *
     * @throws com.zalnoren.tools.iagent.IAgentException
     *
     * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
     */
    public InputStream getResource(String name) throws IAgentException;

    /**
     * Refresh the packages of the bundle.
     *
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public void refreshPackages() throws IAgentException;

}

package com.zalnoren.tools.mbsalib;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PlatformUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * <p>
 * This is the <b>core</b> class which loads the native libraries and unpacks the plugins(dynamic libraries).
 * <p>
 * The work is done in the following steps:
 * <ol>
 *    <li>First the native libraries are loaded in order with System.loadLibrary.</li>
 *    <li>The plugins ("liblet" or dll) are copied to the data area of this bundle:
 *    	  &lt;bundle data&gt;/mbsa.plugins (on MacOSX next to the loaded native library)</li>
 *             
 *    <li>The configuration files mbsal.core.prs, mbsap.comms.prs, mbsap.configmanager.prs, mbsap.tmclient.prs
 *        are copied to the data area of this bundle:
 *    	  &lt;bundle data&gt;/mbsa.configs</li>
 *             
 *    <li>Next the "core.plugins.dir", "core.plugins.config.dir" and "core.plugins.log.dir" properties are changed
 *             in the mbsal.core.prs configuration file to reflect the real locations</li>
 *    <li>The "mbsa.lib.core.prs" and "mbsa.lib.core.log" system properties are set to point to the configuration file and log
 *             file location.</li>
 * </ol>
 * <p>
 * If an error occurs during the unpacking and platform configuration process an IOException is 
 * thrown to the caller.
 * 
 * @see com.zalnoren.tools.mbsalib.Activator
 */
final class LibLoader {

    /** The native libraries, loaded in this order */
    private static final String[] ORDERED_LIB_NAMES = new String[]{
        "mbsal.portinglayer"
        ,"mbsal.logger"
        ,"mbsal.core"
        ,"mbsaj.lib"
    };

    /** The name of the directory where the plugins will be copied */
    private static final String PLUGINS_DIR = "mbsa.plugins";

    /** The name of the directory where the configuration files will be copied */
    private static final String CONFIGS_DIR = "mbsa.configs";

    /** The name of the directory where the log files will be written */
    private static final String LOGS_DIR = "mbsa.logs";

    /** The platform dependent location of the plugins/configuration unit root */
	private static final String WIN_PLUGINS_LOCATION = "/lib/win-${arch}/plugins";	
	/**
	 * "${arch}" in these templates is filled in by getPath. For example, arch "x86_64" turns the
	 * Linux plugins template into "/lib/linux-x86_64-generic/plugins".
	 */
	private static final String WIN_CONFIGS_LOCATION = "/configs/win32";
	
	/** The file names of the plugins for "Windows" */
	private static final String[] WIN_PLUGINS_NAMES = new String[] {
		"mbsap.comms.dll", "mbsap.tcp.dll", "mbsap.tmclient.dll"
	};
	
	private static final String LINUX_PLUGINS_LOCATION = "/lib/linux-${arch}-generic/plugins";
	private static final String LINUX_CONFIGS_LOCATION = "/configs/linux";
	
	/** The file names of the plugins for "Linux" */
	private static final String[] LINUX_PLUGINS_NAMES = new String[] {
		"libmbsap.comms.so", "libmbsap.tcp.so", "libmbsap.tmclient.so"
	};

    private static final String MACOSX_CONFIGS_LOCATION = "/configs/macosx";
    private static final String MACOSX_PLUGINS_LOCATION = "/lib/macosx-${arch}/plugins";

    /** The file names of the plugins for "MacOSX" */
    private static final String[] MACOSX_PLUGINS_NAMES = new String[] {
        "libmbsap.comms.dylib", "libmbsap.tcp.dylib", "libmbsap.tmclient.dylib"
    };

    private static final String MACOSX_LIB_LOCATION = "/lib/macosx-${arch}";
    
    /** The file names of the native libraries for "MacOSX" */
	private static final String[] MACOSX_LIB_NAMES = new String[] {
		"libmbsal.portinglayer.dylib"
		,"libmbsal.logger.dylib"
		,"libmbsal.core.dylib"
        ,"libmbsaj.lib.dylib"
	};
	
	/** The names of the configuration files */
	private static final String CORE_PRS = "mbsal.core.prs";
	/**
	 * CORE_PRS must stay in this list because init rewrites the copy of it in the configs
	 * directory.
	 */
	private static final String[] CONFIGS_NAMES = new String[] {
		CORE_PRS
        ,"mbsap.comms.prs"
        ,"mbsap.configmanager.prs"
        ,"mbsap.tmclient.prs"
	};
	
	/** This flag becomes true when the unpacking completes successfully */
	private static boolean inited = false;

	/** The plugins, configs and logs directories in the data area of this bundle */
	private static File pluginsLocation = null;
	private static File configsLocation = null;
	private static File logsLocation = null;
	
	/** 
	 * Paths of the plugins, configs and logs directories, relative to the eclipse dir if possible,
	 * absolute otherwise. 
	 */
	private static String pluginsPath = null;
	private static String configsPath = null;
	private static String logsPath = null;
	
	/**
	 * Read once, when the class loads. It is true only if the mbsa.debug system property equals
	 * "true", ignoring case.
	 */
	private static final boolean DEBUG =
		Boolean.getBoolean("mbsa.debug");
	
    /** 
     * Interface for flexible modification of the mbsal.core.prs configuration file content.
     */
    private interface Configurator {
    	/**
    	 * @param line the original line readed from the configuration file
    	 * @return the modified line to be written to the configuration file
    	 */
    	String configure(final String line);
    }
    
    /** Rewrites the plugins, config and log directory entries of mbsal.core.prs. */
    private static class CoreConfigurator implements Configurator {
    	
    	/** Property keys replaced in mbsal.core.prs. */
    	private static final String CORE_PLUGINS_DIR = "core.plugins.dir";
    	private static final String CORE_PLUGINS_CONFIG_DIR = "core.plugins.config.dir";
    	private static final String CORE_PLUGINS_LOG_DIR = "core.plugins.log.dir";
    	
    	/** @see Configurator#configure(String) */
    	public String configure(final String line) {
    		// Matching is by prefix. A commented-out "#core.plugins.dir" line is kept, and any key
    		// starting with one of these names has its whole line replaced. Replacing whole lines
    		// makes a second rewrite give the same result.
    		if (line.startsWith(CORE_PLUGINS_DIR)) {
    			if (DEBUG)
    				System.out.println("[mbsalib] replacing in prs # core.plugins.dir=" +  pluginsPath);
				return "core.plugins.dir=" +  pluginsPath;
			}
    		else if (line.startsWith(CORE_PLUGINS_CONFIG_DIR)) {
    			if (DEBUG)
 				   System.out.println("[mbsalib] replacing in prs # core.plugins.config.dir=" +  configsPath);
    			return "core.plugins.config.dir=" + configsPath;
    		}
    		else if (line.startsWith(CORE_PLUGINS_LOG_DIR)) {
    			if (DEBUG)
 				   System.out.println("[mbsalib] replacing in prs # core.plugins.log.dir=" +  logsPath);
	   			return "core.plugins.log.dir=" + logsPath;    			
    		}
    		
    		// Lines that are not recognised are written back unchanged.
    		return line;
    	}
    }
    
	/**
	 * Only static members are used, so no instances are created.
	 */
	private LibLoader() {
		super();
	}
	
	/**
	 * This method will do actual unpacking of the native libraries and other artifacts.
	 * 
	 * @param ctx the BundleContext of the host plugin/bundle
	 * @throws IOException if any error occurs during the unpacking/configuration
	 */
    static void init(final BundleContext ctx) throws IOException {
    	
    	// inited is set only at the very end. After a failed call it stays false, and the next
    	// call repeats every step.
    	if (DEBUG)
    		System.out.println("[mbsalib] init() called");
    	
        /** Do nothing if already initialized */
        if (inited)
            return;
        
        /** Check the OS type and architecture */
        if (DEBUG) {
        	System.out.println("[mbsalib] isWindows() = " + PlatformUtils.isWindows());
            System.out.println("[mbsalib] isMacosx()  = " + PlatformUtils.isMacOSX());
        	System.out.println("[mbsalib] getArch()   = " + Platform.getOSArch());
        }

        // The native libraries and plugins come with the Bundle-NativeCode header. A bundle without
        // it (the pure-Java mBSA stand-in, stubs/mbsa) has none to load or unpack; its configs are
        // still prepared.
        final boolean nativeCode = ctx.getBundle().getHeaders().get(Constants.BUNDLE_NATIVECODE) != null;

        // Libraries load in array order. An UnsatisfiedLinkError is not wrapped into an
        // IOException; it leaves init as it is.
        for (int i = 0; nativeCode && i < ORDERED_LIB_NAMES.length; ++i) {
            if (DEBUG)
                System.out.println("[mbsalib] Loading lib: " + ORDERED_LIB_NAMES[i]);
            System.loadLibrary(ORDERED_LIB_NAMES[i]);
        }

        File baseLocation = ctx.getDataFile("");
        logsLocation = new File(baseLocation, LOGS_DIR);
        configsLocation = new File(baseLocation, CONFIGS_DIR);
        
        /** 
         * Unpack the native plugins to the bundle data area
         */
        try {
            pluginsLocation = new File(baseLocation, PLUGINS_DIR);
            // On MacOS the plugins go next to the loaded native library
            if (nativeCode && PlatformUtils.isMacOSX()) {
                if (DEBUG)
                    System.out.println("[mbsalib] detecting lib location for Mac...");
                // On MacOSX the plugins go into the directory of the first loaded library. If the
                // class loader cannot resolve that library (null), the data-area directory is
                // kept.
                String resource = ORDERED_LIB_NAMES[0];
                String libLocation = getNativePath(resource);
                if (libLocation != null) {
                    pluginsLocation = new File(libLocation).getParentFile();
                    if (DEBUG)
                        System.out.println("[mbsalib] new pluginsLocation: " + pluginsLocation.getAbsolutePath());
                }
            }
            // The result of mkdirs is ignored, so a directory that cannot be created shows up as a
            // write failure in saveResource.
            pluginsLocation.mkdirs();
        	if (!nativeCode) {
        		// no plugins to unpack
        	}
        	else if (PlatformUtils.isWindows()) {
        		for (int i = 0; i < WIN_PLUGINS_NAMES.length; ++i) {
        			String resource = getPath(WIN_PLUGINS_LOCATION) + "/" + WIN_PLUGINS_NAMES[i];
                		saveResource(resource, WIN_PLUGINS_NAMES[i], pluginsLocation);
        		}
        	}
        	else if (PlatformUtils.isMacOSX()) {
                if (DEBUG)
                    System.out.println("[mbsalib] lib Extacting on MacOSX ...");
        		for (int i = 0; i < MACOSX_PLUGINS_NAMES.length; ++i) {
        			String resource = getPath(MACOSX_PLUGINS_LOCATION) + "/" + MACOSX_PLUGINS_NAMES[i];
        			saveResource(resource, MACOSX_PLUGINS_NAMES[i], pluginsLocation);
        		}

        		/** Copy the native libraries next to the plugins */
        		for (int i = 0; i < MACOSX_LIB_NAMES.length; ++i) {
        			String resource = getPath(MACOSX_LIB_LOCATION) + "/" + MACOSX_LIB_NAMES[i];
        			// When pluginsLocation is that library's own directory, a file of the same
        			// length is left in place by saveResource.
        			saveResource(resource, MACOSX_LIB_NAMES[i], pluginsLocation);
        		}
        	}
        	// Default platform type is Linux 
        	else {
        		for (int i = 0; i < LINUX_PLUGINS_NAMES.length; ++i) {
        			String resource = getPath(LINUX_PLUGINS_LOCATION) + "/" + LINUX_PLUGINS_NAMES[i];
        			saveResource(resource, LINUX_PLUGINS_NAMES[i], pluginsLocation); 
        		}
        	}
        } catch(final Throwable t) {
        	// Any Throwable, including Errors, becomes an IOException with the original as its
        	// cause.
        	throw new IOException("Failed to unpack MBSA plugins: " + t.getMessage(), t);
        }

        /** 
         * Compute the plugins, configs and logs paths written later to "mbsa.configs/mbsal.core.prs".
         */
        pluginsPath = pluginsLocation.getAbsolutePath();
        // These are computed only after unpacking because on MacOSX the step above may have moved
        // pluginsLocation.
        configsPath = configsLocation.getAbsolutePath();
        logsPath = logsLocation.getAbsolutePath();
        
        // Despite the names, these hold paths of files: the mbsal.core.prs copy and the
        // mbsaj.core.log file.
        String configDir = new File(configsLocation, CORE_PRS).getAbsolutePath();
        String logDir = new File(logsLocation, "mbsaj.core.log").getAbsolutePath();
        
        // here all path are set, try to make them relative to the eclipse dir
        try {
        	// Goes five levels up from the data area, and getCanonicalPath resolves the ".."
        	// parts. For example, a data area of /a/b/c/d/e/f gives /a.
        	File eclipseDir = new File(baseLocation, "/../../../../../");
        	String eclipsePath = eclipseDir.getCanonicalPath();
        	String userDir = System.getProperty("user.dir");
        	
        	if (DEBUG) {
		    	System.out.println("[mbsalib] Expected eclipse dir : " + eclipsePath);
		    	System.out.println("[mbsalib] 'user.dir' property  : " + userDir);    		
        	}
	    	// Relative paths are resolved against the working directory, so they are used only
	    	// when user.dir matches exactly. Otherwise the throw below lands in the catch, and
	    	// every path stays absolute.
	    	if (!eclipsePath.equals(userDir)) {
        		if (DEBUG) {
        			System.err.println();
		    		System.err.println("!!!! WARNING Eclipse path (" + eclipsePath + ") is different from user.dir path (" + userDir + ")");
        			System.err.println();
        		}
		    	throw new Exception("!!!! WARNING Eclipse path (" + eclipsePath + ") is different from user.dir path (" + userDir + ")");
	    	}
	    	
        	// relativePath throws when a path is not longer than eclipsePath. All five values are
        	// computed before any of them is assigned.
        	String relConfigDir = relativePath(configDir, eclipsePath);
        	String relLogDir = relativePath(logDir, eclipsePath);
        	
        	String relLogsPath = relativePath(logsPath, eclipsePath);
        	String relConfigsPath = relativePath(configsPath, eclipsePath);
        	String relPluginsPath = relativePath(pluginsPath, eclipsePath);
        	
        	if (DEBUG) {
        		System.out.println("[mbsalib] core.config [" + configDir + "] replaced with [" + relConfigDir + "]");
        		System.out.println("[mbsalib] core.log    [" + logDir + "] replaced with [" + relLogDir + "]");
        		
        		System.out.println("[mbsalib] logsPath    [" + logsPath + "] replaced with [" + relLogsPath + "]");
        		System.out.println("[mbsalib] configsPath [" + configsPath + "] replaced with [" + relConfigsPath + "]");
        		System.out.println("[mbsalib] pluginsPath [" + pluginsPath + "] replaced with [" + relPluginsPath + "]");
        	}
        	
        	// set new values
        	configDir = relConfigDir;
        	logDir = relLogDir;
        	
        	logsPath = relLogsPath;
        	configsPath = relConfigsPath;
        	pluginsPath = relPluginsPath;
        	
        } catch (Throwable e) {
        	if (DEBUG)
        		System.err.println("[mbsalib] Failed to generate relative paths! Using absolute...");
        }
        
        /** Copy the configuration files and modify the mbsal.core.prs */
        try {
        	// Configs are copied only after pluginsPath, configsPath and logsPath are final,
        	// because CoreConfigurator writes those values into mbsal.core.prs.
        	configsLocation.mkdirs();
        	String configsPrefix = null;
        	if (PlatformUtils.isWindows())
				configsPrefix = WIN_CONFIGS_LOCATION;
        	else if (PlatformUtils.isMacOSX())
        		configsPrefix = MACOSX_CONFIGS_LOCATION;
        	else
        		configsPrefix = LINUX_CONFIGS_LOCATION;
        	configsPrefix = getPath(configsPrefix);
        	
        	for (int i = 0; i < CONFIGS_NAMES.length; ++i) {
				String resource = (configsPrefix)+"/"+CONFIGS_NAMES[i];
				if (DEBUG)
					System.out.println("[mbsalib] processing " + CONFIGS_NAMES[i]);
				saveResource(resource, CONFIGS_NAMES[i], configsLocation);
			}
			// The rewrite usually changes the file length, so on the next init the resource is
			// copied again and rewritten. If the lengths happen to match, the copy is skipped and
			// the already-rewritten file is rewritten to the same content.
			configure(new File(configsLocation, CORE_PRS), new CoreConfigurator());
        }
        catch(final Throwable t) {
        	// Only the text of the failure is kept, and inited stays false.
        	throw new IOException("Failed to prepare MBSA configs: " + t);
        }
        
        /**
         * Set the system properties to point to the the actual paths of the core.prs and the log
         */
        System.setProperty("mbsa.lib.core.prs", configDir);
        // Both properties are set only after the configs are written. They are relative when the
        // conversion above succeeded.
        System.setProperty("mbsa.lib.core.log", logDir);

        // Setting default log configuration properties (if not provided externally)
        if ( System.getProperty("mbsa.lib.core.log.maxsize") == null ) {
            // Defaults apply only when the property is unset, so values supplied externally take
            // precedence.
            System.setProperty("mbsa.lib.core.log.maxsize", "2048");
        }

        if ( System.getProperty("mbsa.lib.core.log.maxcount") == null ) {
            System.setProperty("mbsa.lib.core.log.maxcount", "10");
        }

        if ( System.getProperty("mbsa.lib.core.log.level") == null ) {
            System.setProperty("mbsa.lib.core.log.level", "0");
        }

        if (DEBUG) {
	        Properties p = System.getProperties();
	        Enumeration e = p.keys();
	        while (e.hasMoreElements()) {
	        	String key = (String) e.nextElement();
	        	if (key.startsWith("mbsa.lib")) {
	        		System.out.println("[mbsalib] System property '" + key + "' = '" + System.getProperty(key) +"'");
	        	}
	        }
        }
        
        inited = true;
    }
    
    /** Returns path relative to base, prefixed with "." when it starts with a separator */
    private static String relativePath(String path, String base) {
    	// For example, path "/e/mbsa.configs" with base "/e" gives "./mbsa.configs", while base
    	// "/" gives "e/mbsa.configs". A path equal to base throws.
    	if (path.length() <= base.length()) {
    		throw new IllegalArgumentException("path:" + path + " is shorter than basePath:" + base); 
    	}
    	String rel = path.substring(base.length());
    	// The "." keeps the result from reading as an absolute path.
    	if (rel.charAt(0) == File.separatorChar) {
    		rel = "." + rel;
    	}
    	return rel;
    }   
    
    /**
     * Save resource from the source directory inside the jar archive to the destination directory.
     * <p>
     * The resource is only copied if its ContentLength is different from the file size
     *   
     * @param resource name of the resource
     * @param name - name of the destination resource file ( without the path part )
     * @param destinationDir directory where the resource will be placed
     * @throws IOException - if the resource can't be found or the destination can't be written
     */
	private static void saveResource(final String resource, final String name, 
			final File destinationDir) throws IOException {

		// Resource names start with "/", so they resolve from the class loader root rather than
		// this package.
		URL localURL = LibLoader.class.getResource(resource);
		if (localURL == null) {
			if (DEBUG)
	    		System.out.println("[mbsalib] Can't find resource: " + resource);
			throw new IOException("[mbsalib] Can't find resource: " + resource);
		}
		
		final File file = new File(destinationDir, name);
		InputStream is = null;
		OutputStream os = null;
		try {
			// The stream is opened before the length check so the finally block also closes it
			// when the copy is skipped.
			URLConnection conn = localURL.openConnection();
			is = conn.getInputStream();
			// Only lengths are compared. A file of equal length but different content is kept. An
			// unknown content length (-1) always forces a copy. An empty resource with no existing
			// file (length 0) creates no file.
			if (conn.getContentLength() == file.length()) {
				if (DEBUG)
					System.out.println("[mbsalib] file: " + file + " already exists!");
				return; // all is done file already exists
			}
			// FileOutputStream truncates an existing file before the copy.
			os = new BufferedOutputStream(new FileOutputStream(file));
			FileUtils.copy(is, os);
		}
		finally {
			FileUtils.close(new Closeable[] { is, os });
		}
		if (DEBUG)
			System.out.println("[mbsalib] saveResource '" + resource + "'"  + " to: " + file);
	}
	
    /**
     * Returns the path template with ${arch} replaced by the platform architecture
     */
	private static String getPath(final String pathTemplate) {
    	// The arch value is used as a regex replacement string, so "$" or "\" in it would be
    	// treated specially.
    	return pathTemplate.replaceAll("\\$\\{arch\\}", Platform.getOSArch());
    }
	    
    /**
     * Rewrites the given configuration file line by line through the configurator
     */
    private static void configure(
    		final File file, final Configurator configurator) throws IOException {
    	
    	BufferedReader in = null;
    	PrintWriter out = null;
    	try {
    		in = new BufferedReader(new FileReader(file));
			// All lines are read into memory first, because opening the FileWriter truncates the
			// same file.
			List lines = new ArrayList();
			String line = null;
			while((line=in.readLine()) != null) {
				lines.add(configurator.configure(line));
			}
			// The reader is closed and nulled before writing, so the finally block does not close
			// it a second time.
			FileUtils.close(new Closeable[] { in } );
			in=null;
			// Uses the platform default charset and line separator. println also ends the last
			// line with a separator.
			out = new PrintWriter(new FileWriter(file));
			for (final Iterator it=lines.iterator(); it.hasNext();) {
				out.println( (String)it.next() );
			}
    	} finally {
    		FileUtils.close(new Closeable[] { in, out } );
    	}
    }

	/**
	 * Finds path to native library: the file of the bundle entry of the library, which is where
	 * the framework extracts the bundle's native code (ClassLoader.findLibrary is not open to
	 * reflection since JDK 17)
	 * 
	 * @param lib is library name
	 * @return is full path to native library, or null if the bundle does not hold it
	 * @throws IOException if the library cannot be extracted
	 */
    private static final String getNativePath(final String lib) throws IOException {
    	URL entry = FrameworkUtil.getBundle(LibLoader.class).getEntry(
    			getPath(MACOSX_LIB_LOCATION) + "/" + System.mapLibraryName(lib));
    	if (entry == null) {
    		return null;
    	}
    	String resolved = new File(FileLocator.toFileURL(entry).getPath()).getAbsolutePath();
    	if (DEBUG) {
    		System.out.println("[mbsalib] resolved name: "+resolved);
    	}
    	return resolved;
    }
}

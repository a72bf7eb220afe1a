/*
 * Reads a target-platform XML file with SAX and builds one TPInfo from it, resolving every bundle
 * path under the runtime's "machine" subdirectory. parse stores the runtime, clears parsedTP and
 * drives the callbacks, so each parse depends on this instance's fields and calls must not
 * overlap. The tp element must come first and creates the TPInfo. A bundles element switches the
 * state so that following bundle elements are accepted. Each bundle names one file, or a directory
 * whose entries are all added unless they match the excludedList wildcards.
 */
package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class TPParser extends DefaultHandler {

	// Tags
	public static final String TAG_TP = "tp";

	public static final String TAG_BUNDLES = "bundles";

	public static final String TAG_BUNDLE = "bundle";

	public static final String TAG_FEATURES = "features";

	public static final String TAG_FEATURE = "feature";

	// Attribute keys

	public static final String ATTRIBUTE_NAME = "name";

	public static final String ATTRIBUTE_EXTENSION = "extension";

	public static final String ATTRIBUTE_JARNAME = "jarname";

	public static final String ATTRIBUTE_FILE = "file";
	
	public static final String ATTRIBUTE_DIR = "dir";

	public static final String ATTRIBUTE_ACTIVE = "active";
	
	public static final String ATTRIBUTE_STARTLEVEL = "startlevel";
	
	public static final String ATTRIBUTE_ACT_POLICY = "activation";
	
	public static final String ATTRIBUTE_BOOT_INI = "bootini";
	
	public static final String ATTRIBUTE_EXCLUDED = "excluded";
	
	public static final String ATTRIBUTE_EXCLUDED_LIST = "excludedList";	

	private static final int DEFAULT = 0;
	
	private static final int BUNDLES = 1;
	
	private static final int FEATURES = 2;
	
	
	/**
	 * Changes only on opening bundles or features tags, since no end-element handler exists; a
	 * bundle appearing after a features element is therefore rejected.
	 */
	private int state = DEFAULT;
	
	private TPInfo parsedTP;
	
	private String runtime;
	
	
	/* Parser methods */
	public TPInfo parse(File source, String runtime) throws IOException, SAXException, ParserConfigurationException {
		this.runtime = runtime;
		InputStream in = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// Cleared so that createTP's duplicate check applies per parse and not across calls on
			// the same instance.
			parsedTP = null;
			in = new FileInputStream(source);
			parser.parse(in, this);
			// Requires a tp element in the document, because parsedTP is only set by createTP.
			parsedTP.setSourceFile(source);
			
			return parsedTP;
		} finally {
			FileUtils.close(in);
		}
	}
	
	/** @see org.xml.sax.helpers.DefaultHandler#startDocument() */
	public void startDocument() {
		state = DEFAULT;
	}

	/** @see org.xml.sax.helpers.DefaultHandler#endDocument() */
	public void endDocument() {
		state = DEFAULT;
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (TAG_TP.equals(qName)) {
			createTP(attributes);
		} else if (TAG_BUNDLES.equals(qName)) {
			state = BUNDLES;
		} else if (TAG_FEATURES.equals(qName)) {
			state = FEATURES;
		} else if (TAG_BUNDLE.equals(qName)) {
			addBundle(attributes);
		} else if (TAG_FEATURE.equals(qName)) {

		}
	}

	private void createTP(Attributes attributes) {
		// A second tp element in one document is an error rather than a replacement.
		if (parsedTP != null) {
			throw new IllegalStateException("TP is already created");
		}

		String name = attributes.getValue(ATTRIBUTE_NAME);
		String jarname = attributes.getValue(ATTRIBUTE_JARNAME);
		// Boolean.valueOf gives false for a missing attribute or any text other than a
		// case-insensitive "true".
		boolean isActive = Boolean.valueOf(attributes.getValue(ATTRIBUTE_ACTIVE));
		String extension = attributes.getValue(ATTRIBUTE_EXTENSION);
		parsedTP = new TPInfo(jarname, runtime, name, isActive, extension);
	}

	private void addBundle(Attributes attributes) {
		if (state != BUNDLES || parsedTP == null) {
			throw new IllegalStateException("State is: " + state + " and TP is: "
					+ parsedTP);
		}
		
		String dir = null;
		String file = attributes.getValue(ATTRIBUTE_FILE);
		// A file attribute wins; dir is read only when file is absent.
		if (file == null) {
			dir = attributes.getValue(ATTRIBUTE_DIR);
			if (dir == null) {
				throw new IllegalStateException("Neither file nor dir attribute found for TP: "
					+ parsedTP);
			}
		}
		String startLvl = attributes.getValue(ATTRIBUTE_STARTLEVEL);
		String policy = attributes.getValue(ATTRIBUTE_ACT_POLICY);
		String bootIni = attributes.getValue(ATTRIBUTE_BOOT_INI);
		String excluded = attributes.getValue(ATTRIBUTE_EXCLUDED);
		String excludedList = attributes.getValue(ATTRIBUTE_EXCLUDED_LIST);
		if (dir != null) {
			// The directory is resolved under the runtime's "machine" folder and must exist.
			File bundleDir = new File(this.runtime + File.separatorChar + "machine", dir);
			if (!bundleDir.isDirectory()) {
				throw new IllegalStateException("Dir does not exist for TP: "
					+ parsedTP);
			}
			File[] list = FileUtils.listFiles(bundleDir);
			for (int i = 0; i < list.length; i++) {
				// Paths are rebuilt relative to "machine", for example dir "plugins" and entry
				// "a.jar" give "plugins/a.jar", and that relative form is what the excludedList
				// patterns match.
				file = dir + '/' + list[i].getName();
				if (!isExcluded(file, excludedList)) {
					addBundle(file, startLvl, policy, bootIni, excluded, true);
				}
			}
		} else {
			addBundle(file, startLvl, policy, bootIni, excluded, false);
		}
	}

	private void addBundle(String file, String startLvl, String policy, String bootIni,
			String excluded, boolean fromDir) {
		File sourceLocation = new File(runtime + File.separatorChar + "machine" + File.separatorChar + file);
		BundleInfo bundle = parsedTP.getBundleByLocation(sourceLocation);
		// A bundle listed by file replaces one previously added from a directory, but a later
		// directory entry never replaces an explicit one, and a repeated explicit entry is
		// ignored.
		if (bundle == null || bundle.isFromDir()) {
			// Add or replace one from dir with one from bundles
			BundleInfo bi = new BundleInfo(sourceLocation, fromDir);
			if (startLvl != null) {
				// Throws NumberFormatException for non-numeric text such as "high".
				int level = Integer.parseInt(startLvl);
				bi.setStartLevel(level);
			}
			bi.setActivation(policy);
			bi.setBootIni(bootIni);
			if (excluded != null && "true".equalsIgnoreCase(excluded)) {
				bi.setExcluded(true);
			}
			parsedTP.removeBundle(bundle);
			parsedTP.addBundle(bi);
		}
	}
	
	/**
	 * Splits the list on commas, trims each pattern and returns true at the first full-path match;
	 * StringTokenizer skips empty tokens, so "a,,b" tests only a and b.
	 */
	private static boolean isExcluded(String aFile, String aExcludedList) {
		if (aExcludedList == null) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(aExcludedList, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (Pattern.matches(wildcardToRegex(token), aFile)) {
				return true;
			}
		}
		return false;
	}
	
	private static String wildcardToRegex(String wildcard){
	    StringBuilder s = new StringBuilder(wildcard.length());
	    s.append('^');
	    for (int i = 0, len = wildcard.length(); i < len; i++) {
	        char c = wildcard.charAt(i);
	        switch(c) {
	            case '*': 
	                s.append(".*");
	                break;
	            case '?': 
	                s.append(".");
	                break;
	                // escape special regexp-characters
	            case '(': case ')': case '[': case ']': case '$':
	            case '^': case '.': case '{': case '}': case '|':
	            case '\\': case '+':
	                s.append("\\");
	                s.append(c);
	                break;
	            default: 
	                s.append(c);
	                break;
	        }
	    }
	    s.append('$');
	    return(s.toString());
	}
}

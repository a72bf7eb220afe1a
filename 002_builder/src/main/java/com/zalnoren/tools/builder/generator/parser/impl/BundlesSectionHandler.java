/*
 * Turns one entry line of a bundles section into a ParsedBundleInfo and adds it to the
 * PackageData. The text before := is the location, and the text after it is either exclude or a
 * comma-separated list of directives for platform, linked bundle, start level, activation and
 * optional. Directives it does not recognise are ignored.
 */
package com.zalnoren.tools.builder.generator.parser.impl;

import static com.zalnoren.tools.builder.generator.parser.MetaDataParser.NAME_VALUE_SEP;

import com.zalnoren.tools.builder.generator.components.ParsedBundleInfo;
import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;

public class BundlesSectionHandler implements SectionHandler {
	private static final String LINKED_BUNDLE = "linked-bundle";
	private static final String STARTLEVEL = "startlevel";//$NON-NLS-1$
	private static final String ACTIVATION = "activation";//$NON-NLS-1$
	
	@Override
	public void parse(String line, PackageData data) {
		int pos = line.indexOf(NAME_VALUE_SEP);
		ParsedBundleInfo res = null;
		// Without :=, the location gets the package base and a slash in front unless the base is
		// machine, so base core with x.jar gives core/x.jar; a location written before := gets no
		// such prefix.
		if (pos == -1) {
			//No option data is specified
			res = new ParsedBundleInfo(
					("machine".equals(data.getPackageBase()) ? //$NON-NLS-1$
							"" : data.getPackageBase() + '/')//$NON-NLS-1$
							+ line.trim());
			data.addBundle(res);
			return;
		}
		
		String location = line.substring(0, pos).trim();
		res = new ParsedBundleInfo(location);
		pos += NAME_VALUE_SEP.length();
		if (line.length() <= pos) {
			data.addBundle(res);
			return;
		}
		
		String toParse = line.substring(pos);
		toParse = toParse.trim();
		
		if ("exclude".equals(toParse)) {
			res.setExcludeFromImage(true);
			data.addBundle(res);
			return;
		}
		
		// For example, startlevel=3, activation=lazy, optional sets level 3, lazy activation and
		// the optional flag.
		String[] entries = toParse.split(",");//$NON-NLS-1$
		for (String entry : entries) {
			entry = entry.trim();
			if (entry.startsWith("platform")) {//$NON-NLS-1$
				NativeClauseParser p = new NativeClauseParser(entry, data, true);
				res.addPlatforms(p.parse());
			} else if (entry.startsWith(LINKED_BUNDLE)) {
				res.setLinkedBundle(MetaDataParserImpl.getValue(LINKED_BUNDLE, entry, line));
			} else if (entry.startsWith(STARTLEVEL)) {
				parseStartlevel(entry, line, res);
			} else if (entry.startsWith(ACTIVATION)) {
				parseActPolicy(entry, line, res);
			} else if ("optional".equals(entry)) {
				res.setOptional(true);
			}
		}
		data.addBundle(res);
	}
	
	private static void parseStartlevel(String toParse, String line, ParsedBundleInfo bi) {
		String val = MetaDataParserImpl.getValue(STARTLEVEL, toParse, line);
		try {
			// A value that is not an integer throws InstallationLoaderException naming the whole
			// line.
			bi.setStartlevel(Integer.parseInt(val));
		} catch (NumberFormatException e) {
			throw new InstallationLoaderException("Bundle entry " + line + " has invalid " +
					STARTLEVEL + " value: " + val);
		}
	}
	
	private static void parseActPolicy(String toParse, String line, ParsedBundleInfo bi) {
		String val = MetaDataParserImpl.getValue(ACTIVATION, toParse, line);
		// Only the three strings that Section.Activation maps to a strategy are accepted.
		if (!"lazy".equals(val) && !"false".equals(val) && !"true".equals(val)) {
			throw new InstallationLoaderException("Bundle entry " + line + " has invalid " +
					ACTIVATION + " value: " + val);
		}
		bi.setActivation(val);
	}	

}

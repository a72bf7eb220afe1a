/*
 * Reads one name := value line of the imagebuilder section and stores it on PackageData, choosing
 * the setting by the key the line starts with. Default-StartLevel is accepted and ignored. Every
 * malformed or unknown line goes to badEntry, which always throws InstallationLoaderException, so
 * no setter runs after a failed check.
 */
package com.zalnoren.tools.builder.generator.parser.impl;

import static com.zalnoren.tools.builder.generator.parser.MetaDataParser.DIRECTIVE_VAL_SEP;
import static com.zalnoren.tools.builder.generator.parser.MetaDataParser.NAME_VALUE_SEP;
import static com.zalnoren.tools.builder.generator.parser.MetaDataParser.VAL_SEP;

import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;

public class ImagebuilderSectionHandler implements SectionHandler {
	
	private static final String INCLUDE_OPTS = "Include-Options"; //$NON-NLS-1$
	private static final String VAL_REQ = "Validation-Requirement"; //$NON-NLS-1$
	private static final String INCLUDE_CND = "Include-Conditions"; //$NON-NLS-1$
	private static final String PACKAGE_ID = "Package-ID"; //$NON-NLS-1$
	private static final String PRIORITY = "Priority"; //$NON-NLS-1$
	private static final String PACKAGE_BASE = "Base-Directory"; //$NON-NLS-1$
	private static final String DEFAULT_SL = "Default-StartLevel"; //$NON-NLS-1$
	private static final String PROP_OPT = "property"; //$NON-NLS-1$
	private static final String PROP_OPT_DEF = "default"; //$NON-NLS-1$

	@Override
	public void parse(String line, PackageData data) {
		int pos = line.indexOf(NAME_VALUE_SEP);
		// At least two characters must follow the separator, otherwise the line is rejected.
		if (pos == -1 || pos + NAME_VALUE_SEP.length() >= line.length() - 1) {
			badEntry(line);
		}
		
		String value = line.substring(pos + NAME_VALUE_SEP.length()).trim();
		if (line.startsWith(INCLUDE_OPTS)) {
			if (!value.startsWith(PROP_OPT)) {
				badEntry(line);
			}
			
			// For example, property=debug;default=true sets option property debug with default
			// true, and without a ;default part the default is false.
			pos = value.indexOf(VAL_SEP, PROP_OPT.length() - 1);
			if (pos == -1 || pos == value.length() - 1) {
				badEntry(line);
			}
			String prop = value.substring(pos + 1).trim();
			if (prop.length() == 0) {
				badEntry(line);
			}
			pos = prop.indexOf(DIRECTIVE_VAL_SEP);
			boolean def = false;
			if (pos != -1) {
				String property = prop.substring(0, pos);
				String defVal = prop.substring(pos + 1).trim();
				if (!defVal.startsWith(PROP_OPT_DEF)) {
					badEntry(line);
				}
				defVal = defVal.substring(PROP_OPT_DEF.length()).trim();
				if (defVal.indexOf(VAL_SEP) != 0) {
					badEntry(line);
				}
				
				// Boolean.valueOf treats anything other than true, ignoring case, as false, so
				// default=yes gives false.
				def = Boolean.valueOf(defVal.substring(1));
				prop = property;
			}
			data.setOptionProp(prop, def);
		} else if (line.startsWith(VAL_REQ)) {
			// A null result from getValue rejects the line.
			PackageData.IncompatibilityStatus incStatus = PackageData.IncompatibilityStatus.getValue(value);
			if (incStatus == null) {
				badEntry(line);
			}
			data.setStatusOnBadImage(incStatus);
		} else if (line.startsWith(INCLUDE_CND)) {
			PackageData.IncludeCondition includeCnd = PackageData.IncludeCondition.getValue(value);
			if (includeCnd == null) {
				badEntry(line);
			}
			data.setIncludeCondition(includeCnd);
		} else if (line.startsWith(PACKAGE_ID)) {
			if (value.length() == 0) {
				badEntry(line);
			}
			data.setId(value);
		} else if (line.startsWith(PRIORITY)) {
			// A non-numeric priority is rejected rather than stored as zero.
			int priority = 0;
			try {
				priority = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				badEntry(line);
			}
			data.setPriority(priority);
		} else if (line.startsWith(PACKAGE_BASE)) {
			if (value.length() == 0) {
				badEntry(line);
			}
			data.setPackageBase(value);
		} else if (line.startsWith(DEFAULT_SL)) {//do nothing, ignore option for now
		} else {
			//unknown option
			badEntry(line);
		}
	}
	
	private static void badEntry(String line) {
		throw new InstallationLoaderException("Bad imagebuilder entry: " + line);//$NON-NLS-1$
	}
}

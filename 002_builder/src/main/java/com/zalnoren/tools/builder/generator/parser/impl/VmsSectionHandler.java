/*
 * Registers a JVM script from a line of the form scriptDir := ... hrn=Name. It stores the
 * directory, an id taken from the directory's last path segment, and the rest of the line after
 * hrn= as the display name.
 */
package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.internal.model.ScriptModelImpl;

public class VmsSectionHandler implements SectionHandler {

	private static final String HRN = "hrn";
    @Override
    public void parse(final String line, final PackageData data) {
        int pos = line.indexOf(":=");
        if (pos < 0) {
            throw new InstallationLoaderException("Line must contain \":=\": " + line);
        }
        String scriptBase = line.substring(0, pos).trim();
        
        // Backslash is only tried when no '/' exists, e.g. vms/hotspot gives the id hotspot.
        int nameSep = scriptBase.lastIndexOf('/');
        if (nameSep == -1) {
        	nameSep = scriptBase.lastIndexOf('\\');
        }
        String alias = nameSep == -1 ? scriptBase : scriptBase.substring(nameSep + 1);
        
		// Searching from ":=" ignores any hrn inside the directory part; a missing entry throws
		// IllegalArgumentException rather than InstallationLoaderException.
		pos = line.indexOf(HRN, pos);
		if (pos == -1) {
			throw new IllegalArgumentException("No " + HRN + " entry in line: " + line);
		}
		pos += HRN.length();
		String hrn = line.substring(pos).trim();
		if (hrn.charAt(0) == '=') {
			hrn = hrn.substring(1).trim();
		}

		ScriptModelImpl vmScript = new ScriptModelImpl();
		vmScript.setAttribute("com.zalnoren.tools.builder.jvmComponent.scriptDir",
				scriptBase);
		vmScript.setAttribute("com.zalnoren.tools.builder.idAttribute", alias);
		vmScript.setAttribute("com.zalnoren.tools.builder.nameAttribute", hrn);
		data.addJvmScript(vmScript);
    }
}

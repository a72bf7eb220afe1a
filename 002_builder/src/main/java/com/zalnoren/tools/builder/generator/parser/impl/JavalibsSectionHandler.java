/*
 * Turns one entry line of a javalibs section into a Javalib and adds it to the PackageData. It
 * uses the same location := directives form as bundle entries but accepts jvm, platform and
 * optional directives; other directives are ignored and no package base is put in front of the
 * location.
 */
package com.zalnoren.tools.builder.generator.parser.impl;

import static com.zalnoren.tools.builder.generator.parser.MetaDataParser.NAME_VALUE_SEP;

import com.zalnoren.tools.builder.generator.components.Javalib;
import com.zalnoren.tools.builder.generator.impl.PackageData;

public class JavalibsSectionHandler implements SectionHandler {

	@Override
	public void parse(String line, PackageData data) {
		int pos = line.indexOf(NAME_VALUE_SEP);
		Javalib res = null;
		if (pos == -1) {
			//No option data is specified
			res = new Javalib(line.trim());
			data.addJavalib(res);
			return;
		}
		
		String location = line.substring(0, pos).trim();
		res = new Javalib(location);
		pos += NAME_VALUE_SEP.length();
		// A line that ends right after := still yields a Javalib with default settings.
		if (line.length() <= pos) {
			data.addJavalib(res);
			return;
		}
		
		String toParse = line.substring(pos);
		toParse = toParse.trim();
		
		if ("exclude".equals(toParse)) {//$NON-NLS-1$
			res.setExcludedFromImage(true);
			data.addJavalib(res);
			return;
		}
		
		String[] entries = toParse.split(",");//$NON-NLS-1$
		for (String entry : entries) {
			entry = entry.trim();
			if (entry.startsWith("jvm")) {//$NON-NLS-1$
				parseJvms(res, MetaDataParserImpl.getValue("jvm", entry, line));//$NON-NLS-1$
			} else if (entry.startsWith("platform")) {//$NON-NLS-1$
				NativeClauseParser p = new NativeClauseParser(entry, data, true);
				res.addPlatforms(p.parse());
			} else if ("optional".equals(entry)) {//$NON-NLS-1$
				res.setOptional(true);
			}
		}
		data.addJavalib(res);
	}

	/**
	 * Splits on semicolons and adds each trimmed, non-empty name, so jvm=a; ;b adds a and b.
	 */
	private static void parseJvms(Javalib lib, String toParse) {
		String[] vms = toParse.split(";");//$NON-NLS-1$
		for (String vm : vms) {
			vm = vm.trim();
			if (vm.length() > 0) {
				lib.addJvm(vm);
			}
		}
	}	

}

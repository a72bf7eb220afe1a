/*
 * Writes each subsystem map entry as one install command line into a new temporary text file, in
 * the map's iteration order and in FileWriter's platform default encoding.
 */
package com.zalnoren.tools.builder.generator.impl.bootini;

import com.zalnoren.tools.common.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public final class SubsystemIniGenerator {
	
	private final Map<String, String> subsystemData;
	
	public SubsystemIniGenerator(Map<String, String> subsystemData) {
		this.subsystemData = subsystemData;
	}

	public File generate(String dirName) throws IOException {
		BufferedWriter out = null;
		File res = null;
		try {
			res = File.createTempFile("subsystems", ".txt");//$NON-NLS-1$//$NON-NLS-2$
			out = new BufferedWriter(new FileWriter(res));
			
			for (Map.Entry<String, String> e : this.subsystemData.entrySet()) {
				// Each line is i -s file:./../../../ followed by dirName, a slash, the key, a
				// space and the value.
				out.write("i -s file:./../../../"); //$NON-NLS-1$
				out.write(dirName);
				out.write('/');
				out.write(e.getKey());
				out.write(' ');
				out.write(e.getValue());
				out.newLine();
			}
			return res;
		} finally {
			FileUtils.close(out);
		}
	}
}

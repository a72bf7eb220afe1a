/*
 * Turns a map of bundle locations to BundleComponent data into an XML file of start sections. The
 * constructor drops no_install bundles, cuts each location down to its file name and hands the
 * rest to a SectionFactory, which groups bundles by activation policy and start level. generate
 * then writes a header, a main element and each Section's XML. The static start, end and
 * writeOffset helpers, which Section also uses, handle tab indentation.
 */
package com.zalnoren.tools.builder.generator.impl.bootini;

import com.zalnoren.tools.builder.BundleComponent;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates .XML file for osgi nghtds
 */
public class BootIniGenerator {
	
	private static final char OFFSET_CHAR = '\t';
	private static final String MAIN = "main";
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	private SectionFactory sectFactory = null;
	
	/**
	 * Keys keep the map's iteration order. If two locations end in the same file name, such as
	 * a/x.jar and b/x.jar, the later data replaces the earlier one and stays at the first key's
	 * position.
	 */
	public BootIniGenerator(Map<String, BundleComponent> map, List<String> excludedSymNames) {
		Map<String, BundleComponent> bundles = new LinkedHashMap<String, BundleComponent>();
		
		for (String location : map.keySet()) {
			BundleComponent data = map.get(location);
			if ((data != null) && "no_install".equals(data.getActivationPolicy())) {//$NON-NLS-1$
				continue;
			}
			int pos = location.lastIndexOf('/');
			
			if (pos == -1) {
				pos = location.lastIndexOf('\\');
			}
			if (pos != -1){
				location = location.substring(pos + 1);
			}
			bundles.put(location, data);
		}
		
		prepareSections(bundles);
	}

	private void prepareSections(final Map<String, BundleComponent> bundles) {
		sectFactory = new SectionFactory();
		
		for (String location : bundles.keySet()) {
			BundleComponent info = bundles.get(location);
			if (info == null) {
				//unknown bundle, ignore it
				continue;
			}
			// A start level of zero or below becomes SectionFactory.MAX_STARTLEVEL, which the
			// factory keeps apart and later assigns one level above the highest explicit level.
			int startlevel = (info.getStartLevel() <= 0) ? 
					SectionFactory.MAX_STARTLEVEL : info.getStartLevel();
			Section section = sectFactory.getSection(null, info.getActivationPolicy(), startlevel);
			section.addBundle(location, info.getSymbolicName());
		}
	}
	
	public File generate() throws IOException {
		OutputStreamWriter out = null;
		File res = null;
		try {
			// The result is a new temporary file written as UTF-8, and the writer is passed to
			// FileUtils.close in the finally block whether or not a write throws.
			res = File.createTempFile("igenerator", ".ini");
			out = new OutputStreamWriter(new FileOutputStream(res), "UTF8");
			out.write(XML_HEADER);
			out.write('\n');
			start(MAIN, out, 0);
			out.write('\n');
			for (Section s : sectFactory.getSections()) {
				s.toXml(out);
			}
			end(MAIN, out, 0);
			out.flush();
			return res;
		} finally {
			FileUtils.close(out);
		}
	}
	
	/**
	 * Writes offset tabs, the opening tag and a newline; for example, offset 1 with section gives
	 * one tab and then <section>.
	 */
	static void start(String element, OutputStreamWriter out, int offset) throws IOException {
		writeOffset(offset, out);
		out.write('<');
		out.write(element);
		out.write('>');
		out.write('\n');
	}
	
	static void end(String element, OutputStreamWriter out, int offset) throws IOException {
		writeOffset(offset, out);
		out.write('<');
		out.write('/');
		out.write(element);
		out.write('>');
		out.write('\n');
	}

	static void writeOffset(int offset, OutputStreamWriter out)
			throws IOException {
		for (int i = 0; i < offset; i++) {
			out.write(OFFSET_CHAR);
		}
	}

}

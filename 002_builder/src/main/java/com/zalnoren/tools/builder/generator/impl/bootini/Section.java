/*
 * Holds one group of bundles that share a start level and an activation strategy, and writes it as
 * a section element that lists each bundle's file name under the section's name, level and
 * strategy action. SectionFactory creates sections and fills them through addBundle, and
 * BootIniGenerator calls toXml on each in order. When no name is given, one is built from the
 * level and strategy the first time it is needed and is then kept.
 */
package com.zalnoren.tools.builder.generator.impl.bootini;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents fields that
 * will turn into xml tag &lt;section&gt; with
 * all fields and the field's variants merged
 */
public class Section {
	private static final String SECTION_PREFIX = "Section";
	private static final String SECTION = "section";
	private static final String NAME = "name";
	private static final String LEVEL = "level";
	private static final String STRATEGY = "strategy";
	private static final String ACTION = "action";
	private static final String BUNDLE = "bundle";
	
	private String name;
	private final int startlevel;
	private final Activation strategy;
	
	enum Activation {
		
		RESOLVE("false", "i -f", "Install"), //$NON-NLS-1$//$NON-NLS-2$
		START("true", "-S", "Start"),//$NON-NLS-1$//$NON-NLS-2$
		LAZY("lazy", "-l", "Lazy_start");//$NON-NLS-1$//$NON-NLS-2$
		
		final String eclipseName;
		final String option;
		final String hrn;
		
		Activation(String eclipseName, String option, String hrn) {
			this.eclipseName = eclipseName;
			this.option = option;
			this.hrn = hrn;
		}
		
		/**
		 * Joins the option of every constant up to and including this one, in declaration order,
		 * each followed by a space, so LAZY gives the RESOLVE, START and LAZY options in turn
		 * while RESOLVE gives only its own.
		 */
		String getOptions() {
			StringBuilder res = new StringBuilder();
			
			for (Activation act : Activation.values()) {
				res.append(act.option).append(' ');
				if (act == this) {
					break;
				}
			}
			
			return res.toString();
		}

		/**
		 * A null policy means RESOLVE, but an unknown string returns null, and
		 * SectionFactory.getSection logs that case and falls back to RESOLVE.
		 */
		static Activation getPolicy(String policy) {
			if (policy == null) {
				return Activation.RESOLVE;
			}
			Activation res = null;
			for (Activation act : Activation.values()) {
				if (act.eclipseName.equals(policy)) {
					res = act;
					break;
				}
			}
			
			return res;
		}
	}
	
	/**
	 * Maps each bundle file name to its symbolic name in insertion order; it is package-visible so
	 * that SectionFactory.getSections can make a copy share this same map.
	 */
	Map<String, String> bundles = new LinkedHashMap<String, String>();
	
	Section(String name, int startlevel, Activation strategy) {
		this.name = name;
		this.strategy = strategy;
		this.startlevel = startlevel;
	}
	
	Activation getStrategy() {
		return strategy;
	}
	
	String getName() {
		return name;
	}
	
	int getStartlevel() {
		return startlevel;
	}
	
	/**
	 * The first symbolic name recorded for a file name is kept and later ones are ignored.
	 */
	void addBundle(String name, String symName) {
		if (!this.bundles.containsKey(name)) {
			bundles.put(name, symName);
		}
	}
	
	void toXml(OutputStreamWriter out) throws IOException {
		// An empty section writes nothing at all, not even an empty element.
		if (bundles.size() == 0) {
			return;
		}
		BootIniGenerator.start(SECTION, out, 1);
		oneLineElement(NAME, this.name == null ? makeName() : this.name, out, 2);
		oneLineElement(LEVEL, Integer.toString(startlevel), out, 2);
		
		BootIniGenerator.start(STRATEGY, out, 2);
			oneLineElement(ACTION, this.getActionString(), out, 3);
		BootIniGenerator.end(STRATEGY, out, 2);
		
		// Only the file names are written; the symbolic names stay in the map.
		for (String name : this.bundles.keySet()) {
			BootIniGenerator.start(BUNDLE, out, 2);
				oneLineElement(NAME, name, out, 3);
			BootIniGenerator.end(BUNDLE, out, 2);
		}
		
		BootIniGenerator.end(SECTION, out, 1);
		out.write('\n');
	}
	
	Map<String, String> getBundles() {
		return this.bundles;
	}
	
	/**
	 * Stores the result in name for later calls; for example, level 4 with START gives
	 * Section_4_Start.
	 */
	private String makeName() {
		StringBuilder sb = new StringBuilder();
		sb.append(SECTION_PREFIX)
			.append('_')
			.append(Integer.toString(startlevel))
			.append('_')
			.append(strategy.hrn);
		name = sb.toString();
		return name;
	}
	
	private String getActionString() {
		return strategy.getOptions();
	}
	
	private static void oneLineElement(String element, String text, 
			OutputStreamWriter out, int offset) throws IOException { 
		BootIniGenerator.writeOffset(offset, out);
		out.write('<');
		out.write(element);
		out.write('>');
		out.write(text);
		out.write('<');
		out.write('/');
		out.write(element);
		out.write('>');
		out.write('\n');
	}
	@Override
	public String toString() {
		if (this.name == null) {
			this.makeName();
		}
		
		return new StringBuilder().append('[').append(name).append('/').append(startlevel)
			.append('/').append(getActionString())
			.append(']').append(bundles)
			.toString();
	}
}

package com.zalnoren.tools.builder.generator.impl.bootini;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SectionFactory  {
	
	static final int MAX_STARTLEVEL = Integer.MAX_VALUE;
	private static final int DEF_STARTLEVEL = 1;
	
	private final List<Section> sections = new LinkedList<Section>();
	private final List<Section> userRunlevelSections = new LinkedList<Section>();
	private int nextStartLevel = -1;
	
	/**
	 * A bundle joins the most recent section only if name, strategy and level all match. Otherwise
	 * a new section opens, so interleaved levels produce repeated sections in arrival order. Names
	 * compare by reference or equals, so two nulls match. An unknown activation policy is logged
	 * and the bundle is only installed, as with no policy.
	 */
	Section getSection(String name, String actPolicy, int startlevel) { 
		Section.Activation strategy = Section.Activation.getPolicy(actPolicy);
		if (strategy == null) {
			BuilderPlugin.warning("Invalid starting policy from BundleComponent: " + //$NON-NLS-1$
					name + ": " + actPolicy, null);//$NON-NLS-1$
			strategy = Section.Activation.RESOLVE;
		}
		
		List<Section> secList = startlevel == MAX_STARTLEVEL ? 
				userRunlevelSections : sections;
		
		if (secList.size() != 0) {
			Section s = secList.get(secList.size() - 1);
			if (((s.getName() == name) || (name != null && name.equals(s.getName())))
					&& s.getStrategy() == strategy && s.getStartlevel() == startlevel) {
					return s;
			}
		}
		
		// Tracks one past the highest explicit level, e.g. levels 3 and 7 give 8.
		if (nextStartLevel <= startlevel && startlevel != MAX_STARTLEVEL) {
			nextStartLevel = startlevel + 1;
		}
		
		Section res = new Section(name, startlevel, strategy);
		secList.add(res);
		return res;
	}
	
	/**
	 * Unset-level sections go after the explicit ones, at nextStartLevel, or 1 if none was seen.
	 * Each copy shares its bundle map with the original.
	 */
	List<Section> getSections() {
		List<Section> all = new ArrayList<Section>(sections);
		nextStartLevel = (nextStartLevel == -1) ? DEF_STARTLEVEL : nextStartLevel;
		for (Section s : userRunlevelSections) {
			Section copy = new Section(null, nextStartLevel, s.getStrategy());
			copy.bundles = s.bundles;
			all.add(copy);
		}
		return all;
	}
}

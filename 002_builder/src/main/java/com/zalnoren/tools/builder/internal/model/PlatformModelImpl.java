/*
 * Models a platform as a component whose CPU, OS list and endianness live both in fields and in
 * string attributes. The CPU, OS-list and endianness setters write the attribute and the field
 * together. The copy constructors rebuild the fields either by copying another instance or by
 * parsing those attributes. matches decides compatibility from the fields alone, and exactMatch
 * also requires equal id attributes. isGeneric derives a flag from the id and caches it as an
 * attribute, while toString and getName build a display label from the OS names, CPU, endianness
 * and the name and toolchain attributes.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.model.PlatformModel;
import com.zalnoren.tools.builder.spi.ComponentBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlatformModelImpl extends ComponentBase implements PlatformModel {
	private final static String ALL_OS_TXT = "All OS types"; //$NON-NLS-1$
	private final static String ALL_CPU_TXT = "All CPU types"; //$NON-NLS-1$
	private static final String OS_LIST = "com.zalnoren.tools.builder.generator.platformComponent.osList"; //$NON-NLS-1$
	private static final String CPU_END = "com.zalnoren.tools.builder.generator.platformComponent.cpuEnd"; //$NON-NLS-1$
	private static final String GENERIC_KEY = "com.zalnoren.tools.builder.generator.platformComponent.generic"; //$NON-NLS-1$
	/**
	 * Ids that isGeneric treats as generic, compared by exact string equality after trimming the
	 * id.
	 */
	private static final List<String> GENERIC_IDS = Collections.unmodifiableList(Arrays.asList(new String[] {
			"Windows/x86", "Windows/x86_64", "MacOSX/x86", "MacOSX/x86_64", "Linux/x86", "Linux/x86_64", "Linux/mips", "Linux/arm", "Linux/ppc", "WinCE" })); //$NON-NLS-11$ //$NON-NLS-10$ //$NON-NLS-9$ //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
	public final static String PLT_EMULATOR = "emulator"; //$NON-NLS-1$
	public final static String PLT_COMMON = "common"; //$NON-NLS-1$
	/**
	 * A null CPU or OS list means "unspecified"; matches treats it as a wildcard and toString
	 * prints the "All ..." text for it.
	 */
	private Cpu cpu;
	private List<Os> osList;
	private String endianness;

	/**
	 * Leaves the CPU, OS list and endianness null, so the platform prints as "All OS types / All
	 * CPU types".
	 */
	public PlatformModelImpl() {
		super("com.zalnoren.tools.builder.platformComponent", null); //$NON-NLS-1$
	}

	public PlatformModelImpl(ComponentBase element) {
		super(element);
		initialize(element);
	}

	public PlatformModelImpl(PlatformComponent component) {
		super(component);
		initialize(component);
	}

	/**
	 * Another PlatformModelImpl is copied field by field; any other component has its CPU, OS list
	 * and endianness parsed from its attributes, and a field whose attribute is absent stays null.
	 */
	private void initialize(Component source) {
		if (source instanceof PlatformModelImpl) {
			PlatformModelImpl src = (PlatformModelImpl) source;
			cpu = src.cpu;
			// A fresh list, so later changes to one instance's OS list do not show in the other.
			osList = src.osList == null ? null : new ArrayList<Os>(src.osList);
			endianness = src.endianness;
		} else {
			if (source.getAttribute("com.zalnoren.tools.builder.platformComponent.cpu") != null) { //$NON-NLS-1$
				cpu = Cpu.getCpu((String) source.getAttribute("com.zalnoren.tools.builder.platformComponent.cpu")); //$NON-NLS-1$
			}

			if (source.getAttribute(OS_LIST) != null) {
				// A value "a,b" yields two entries looked up through Os.getOs, in order and with
				// duplicates kept.
				String[] entries = ((String) source.getAttribute(OS_LIST)).split(","); //$NON-NLS-1$
				osList = new ArrayList<Os>();
				for (String entry : entries) {
					osList.add(Os.getOs(entry));
				}
			}

			endianness = (String) source.getAttribute(CPU_END);
		}
	}

	public ImageDescription getImageDescription() {
		return (ImageDescription) getParent();
	}

	public String getDescription() {
		return (String) getAttribute("com.zalnoren.tools.builder.descriptionAttribute"); //$NON-NLS-1$
	}

	public String getName() {
		String name = (String) getAttribute("com.zalnoren.tools.builder.nameAttribute"); //$NON-NLS-1$
		// Without a name attribute the generated label from toString is used.
		return name != null ? name : toString();
	}

	public boolean getInstallLocationRequired() {
		// Reads as false when the attribute was never set.
		return getAttribute("com.zalnoren.tools.builder.platformComponent.reqInstallLocation", Boolean.valueOf(false)).booleanValue(); //$NON-NLS-1$
	}

	public void setInstallLocationRequired(boolean required) {
		setAttribute("com.zalnoren.tools.builder.platformComponent.reqInstallLocation", required); //$NON-NLS-1$
	}

	public void setInstallLocation(final String location) {
		setAttribute("com.zalnoren.tools.builder.platformComponent.installLocation", location); //$NON-NLS-1$
	}

	public String getInstallLocation() {
		return (String) getAttribute("com.zalnoren.tools.builder.platformComponent.installLocation"); //$NON-NLS-1$
	}

	public boolean matches(PlatformComponent other) {
		PlatformModelImpl target = null;
		if (other instanceof PlatformModelImpl) {
			// A foreign component is wrapped so its attribute data is parsed into fields and
			// compared the same way.
			target = (PlatformModelImpl) other;
		} else {
			target = new PlatformModelImpl(other);
		}

		// two platforms match if:
		// the OS lists are compatible (one of them is missing or common,
		// or this list contains all OSes of the other one)
		// and the CPU types are same, or one of them is missing or common

		if (osList != null && !osList.contains(Os.COMMON) && target.osList != null && !target.osList.contains(Os.COMMON) && !osList.containsAll(target.osList)) {
			// Reached only when both lists are present, neither holds COMMON, and this list lacks
			// one of the target's OSes; this [A,B] against target [A] passes, but [A] against
			// [A,B] fails, so matches is not symmetric.
			return false;
		}

		// Cpu values are compared by identity; null or COMMON on either side matches anything.
		boolean res = cpu == target.cpu || cpu == null || target.cpu == null || cpu == Cpu.COMMON || target.cpu == Cpu.COMMON;

		// if the check is still true and this platform's CPU has unknown endianness
		// then the endianness must match as well
		if (res && cpu != null && cpu.isUnknownEndian()) {
			// Only this side's CPU decides whether endianness is checked; two null endianness
			// values count as equal.
			res &= endianness == target.endianness || (endianness != null && endianness.equals(target.endianness));
		}

		return res;
	}

	/**
	 * Platforms without an id attribute never match exactly, even if matches is true.
	 */
	public boolean exactMatch(PlatformComponent other) {
		if (matches(other)) {
			String id = (String) other.getAttribute("com.zalnoren.tools.builder.idAttribute"); //$NON-NLS-1$
			if (id != null && id.equals(getAttribute("com.zalnoren.tools.builder.idAttribute"))) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Mixes the attribute map with the three fields, the same four parts that equals compares.
		result = prime * result + getAttributes().hashCode();
		result = prime * result + (cpu == null ? 0 : cpu.hashCode());
		result = prime * result + (endianness == null ? 0 : endianness.hashCode());
		result = prime * result + (osList == null ? 0 : osList.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof PlatformModelImpl)) {
			return false;
		}

		PlatformModelImpl other = (PlatformModelImpl) obj;
		if (!getAttributes().equals(other.getAttributes())) {
			return false;
		}
		if (cpu != other.cpu) {
			return false;
		}
		if (endianness == null) {
			if (other.endianness != null) {
				return false;
			}
		} else if (!endianness.equals(other.endianness)) {
			return false;
		}
		if (osList == null) {
			if (other.osList != null) {
				return false;
			}
		} else if (!osList.equals(other.osList)) {
			return false;
		}
		return true;
	}

	/**
	 * With a single OS named N, a null CPU and endianness "le", the result is "N / All CPU
	 * types_le"; name and toolchain attributes follow in parentheses without a space.
	 */
	public String toString() {
		StringBuilder res = new StringBuilder();

		res.append(getOsName());

		res.append(' ').append('/').append(' ').append(cpu == null ? ALL_CPU_TXT : cpu.name);

		if (endianness != null && endianness.length() > 0) {
			res.append('_').append(endianness);
		}

		if (this.getAttribute("com.zalnoren.tools.builder.nameAttribute") != null) { //$NON-NLS-1$
			res.append('(').append((Object) this.getAttribute("com.zalnoren.tools.builder.nameAttribute")).append(')'); //$NON-NLS-1$
		}

		if (this.getAttribute("com.zalnoren.tools.builder.toolchain") != null) { //$NON-NLS-1$
			res.append('(').append((Object) this.getAttribute("com.zalnoren.tools.builder.toolchain")).append(')'); //$NON-NLS-1$
		}

		return res.toString();
	}

	/**
	 * The CPU name is stored so that a copy built from attributes can look it up again through
	 * Cpu.getCpu.
	 */
	public void setCpu(Cpu cpu) {
		if (cpu == null) {
			removeAttribute("com.zalnoren.tools.builder.platformComponent.cpu"); //$NON-NLS-1$
		} else {
			setAttribute("com.zalnoren.tools.builder.platformComponent.cpu", cpu.name); //$NON-NLS-1$
		}
		this.cpu = cpu;
	}

	public Cpu getCpu() {
		return cpu;
	}

	/**
	 * Names are joined with commas and the trailing one deleted, so [a, b] gives "a,b"; an empty
	 * list removes the attribute while the field still keeps that empty list, and the given list
	 * is stored as passed.
	 */
	public void setOsList(List<Os> osList) {
		if (osList == null || osList.size() == 0) {
			removeAttribute(OS_LIST);
		} else {
			StringBuilder prop = new StringBuilder();
			for (Os os : osList) {
				prop.append(os.name);
				prop.append(","); //$NON-NLS-1$
			}
			prop.deleteCharAt(prop.length() - 1);
			setAttribute(OS_LIST, prop.toString());
		}
		this.osList = osList;
	}

	public List<Os> getOsList() {
		return osList;
	}

	/**
	 * An empty string removes the attribute, but the field still holds "".
	 */
	public void setEndinannes(String endiannes) {
		if (endiannes == null || endiannes.length() == 0) {
			removeAttribute(CPU_END);
		} else {
			setAttribute(CPU_END, endiannes);
		}
		this.endianness = endiannes;
	}

	public String getEndiannes() {
		return endianness;
	}

	public void setGeneric(boolean generic) {
		setAttribute(GENERIC_KEY, generic);
	}

	/**
	 * A stored flag wins; otherwise a missing id counts as generic, and the derived value is
	 * cached through setGeneric, so a later id change does not alter the result.
	 */
	public boolean isGeneric() {
		if (getAttribute(GENERIC_KEY) != null) {
			return ((Boolean) getAttribute(GENERIC_KEY)).booleanValue();
		}
		String id = (String) getAttribute("com.zalnoren.tools.builder.idAttribute"); //$NON-NLS-1$
		boolean generic = false;
		if (id != null) {
			id = id.trim();
			generic = GENERIC_IDS.contains(id);
		}
		setGeneric(id == null || generic);
		return id == null || generic;
	}

	/**
	 * One OS shows its own name; several collapse to their distinct families in first-seen order,
	 * so families F1, F1, F2 give "F1,F2".
	 */
	private String getOsName() {
		if (osList == null || osList.size() == 0) {
			return ALL_OS_TXT;
		}
		if (osList.size() == 1) {
			return osList.get(0).name;
		}

		List<String> families = new ArrayList<String>();
		for (Os os : osList) {
			if (!families.contains(os.family)) {
				families.add(os.family);
			}
		}

		StringBuilder res = new StringBuilder();
		for (int i = 0; i < families.size(); i++) {
			res.append(families.get(i));
			if (i < families.size() - 1) {
				res.append(',');
			}
		}

		return res.toString();
	}
}

package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.PlatformModelFactory;
import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses native library or script entry. Such an entry contains
 * platform clause which contains directive object pairs. For example: 
 * "platform="osname=windows, processor=x86"..."
 */
class NativeClauseParser {

	// Operating system directive
	private static final String OSNAME = "osname"; //$NON-NLS-1$

	// Processor directive
	private static final String CPUNAME = "processor"; //$NON-NLS-1$

	// The clause to parse
	private final String platform;

	// Whether platform aliases are allowed
	private final boolean allowAliases;

	// Resolved OS clauses
	private List<Os> opSystems = new ArrayList<Os>();

	// Resolved CPU
	private Cpu cpu;

	// Resolved platform
	private String platformName;

	// Whether emulator clause should be applied
	private boolean emulator;

	// Whether common platform clause should be applied
	private boolean common;
	
    /**
     * Source of the named platforms: aliases are checked against it while parsing and fetched from
     * it again when the model is built.
     */
    private final PackageData data;

	/**
	 * Create
	 * @param platform clause to parse
	 */
	NativeClauseParser(final String platform, final PackageData data, final boolean allowAliases) {
		super();
		this.platform = platform;
		this.allowAliases = allowAliases;
		this.data = data;
	}

	/**
	 * Parses the platform clause. It could contain multiple platform
	 * directives, for which several platforms will be produced.
	 * @return list of platforms parsed from this clause
	 */
	public List<PlatformModelImpl> parse() {
		// Every comma starts a new piece, even inside quotes, and each trimmed piece must begin
		// with "platform".
		String[] platforms = platform.split(Character.toString(','));
		final List<PlatformModelImpl> res = new ArrayList<PlatformModelImpl>();

		for (String str: platforms) {
			str = str.trim();
			int pos = str.indexOf("platform");
			// Rejects a piece where "platform" is missing (-1) and one where it is not at the very
			// start.
			if (pos != 0) {
				throw new InstallationLoaderException("Platforms clause " + platform + " does not have correct platforms list");
			}

			pos += "platform".length();
			str = str.substring(pos).trim();
			// The "=" is optional, so "platform=\"osname=linux\"" and "platform \"osname=linux\""
			// both leave "\"osname=linux\"".
			if (str.length() > 0 && str.charAt(0) == '=') {
				str = str.substring(1);
			}
			
			PlatformModelImpl parsed = parsePlatform(str);
			// Pieces that give equal models are kept once, in first-seen order.
			if (!res.contains(parsed)) {
				res.add(parsed);
			}
		}
		return res;
	}

	/**
	 * Parses single platform value from the clause.
	 * @param clause to parse
	 * @return model which corresponds to the clause
	 */
	private PlatformModelImpl parsePlatform(final String clause) {
		// One parser handles every piece of the clause, so state from the previous piece must be
		// reset first.
		clearFields();
		int pos = 0;
		StringBuilder tmp = new StringBuilder();
		boolean quote = false;
		for (; pos < clause.length(); ++pos) {
			char c = clause.charAt(pos);
			switch (c) {
			// Quotes are dropped. Inside them, spaces, tabs and semicolons are kept as text.
			case '"':
				quote = !quote;
				break;
			case '\t':
			// Outside quotes whitespace is skipped, not used as a separator, so "osname = linux"
			// reads as "osname=linux".
			case ' ':
				if (!quote) {
					continue;
				}
				//$FALL-THROUGH$
			case ';':
				if (!quote) {
					// An empty token, as from ";;" or a leading ";", fails in parseEntry with the
					// empty-entry error.
					parseEntry(tmp.toString(), pos);
					tmp.delete(0, tmp.length());
					continue;
				}
				//$FALL-THROUGH$
			default:
				tmp.append(c);
			}
		}

		// The last entry needs no closing semicolon.
		String last = tmp.toString().trim();
		if (last.length() > 0) {
			parseEntry(last, pos);
		}
		validate();
		return createComponents();
	}

	/**
	 * Parse directive object pair.
	 * @param entry to parse
	 * @param pos the position in the platform clause of this entry
	 */
	private void parseEntry(final String entry, final int pos) {
		// pos is the index of the separator that ended the entry, or the clause length for the
		// last entry.
		if (entry.length() == 0) {
			throw new InstallationLoaderException(
					"Can not parse empty entry for clause " + platform + " at " + pos);
		}

		// Split at the first "=" only, so the value may itself contain "=".
		int sep = entry.indexOf('=');
		if (sep == -1) {
			// No key value pair could belong to an alias
			if ("emulator".equals(entry)) {
				emulator = true;
			} else if ("common".equals(entry)) {
				common = true;
			} else  if (allowAliases){
				processAlias(entry);
			} else {
				throw new InstallationLoaderException(
						"Found possible alias in clause, but aliases are not allowed " + platform +
						" string: " + entry);
			}
		} else {
			String directive = entry.substring(0, sep);
			String value = entry.substring(sep + 1);
			if (value.length() == 0) {
				throw new InstallationLoaderException("Bad entry: " + entry +
											" at " + pos + " from clause: " + platform);
			}
			if (OSNAME.equals(directive)) {
				// Repeated osname entries add up, and duplicate OSs are dropped.
				addOs(value, opSystems);
			} else if (CPUNAME.equals(directive)) {
				// With repeated processor entries the last one wins.
				cpu = Cpu.getCpu(value);
				if (cpu == null) {
					throw new InstallationLoaderException("Unkown CPU type: " + value +
												" at " + pos + " from clause: " + platform);
				}
			} else {
				throw new InstallationLoaderException("Bad directive: " + directive +
											" at " + pos + " from clause: " + platform);
			}
		}
	}

	/**
	 * Processes platform alias. The alias must exist in the platforms section.
	 * 
	 * @param name of the aliased platform
	 */
	private void processAlias(final String name) {
	    // The alias must already be registered in data when this line is parsed.
	    if (data.getPlatform(name) == null) {
            throw new InstallationLoaderException("Unknown platform alias: " + name +
					                    " for clause: " + platform);
		}
		platformName = name;
	}

	/**
	 * Add OSs for this value
	 * @param value containing list of OS names
	 * @param list where to add the resolved OSs
	 */
	private void addOs(final String value, final List<Os> list) {
		// One value may resolve to several OSs. Null means the name is unknown.
		List<Os> toAdd = Os.getOsList(value);
		if (toAdd == null) {
			throw new InstallationLoaderException("Unknown OS: " + value + " in clause: " + platform);
		}
		for (Os os: toAdd) {
			if (!list.contains(os)) {
				list.add(os);
			}
		}
	}

	/**
	 * Performs complete validation of the clause
	 */
	private void validate() {
		// If we have no common/emulator/platform have to have Os/Cpu
		if (!emulator && !common && (platformName == null || platformName.length() == 0)
				&& opSystems.size() == 0 && cpu == null) {
			// Only a clause with nothing at all fails here. An OS alone, a CPU alone, or an alias
			// together with OS or CPU all pass.
			throw new InstallationLoaderException("Incomplete clause: " + platform + " missing OS and CPU");
		}

		// If we have either common or emulator we can't have other values
		if ((common || emulator) && 
				((platformName != null && platformName.length() > 0) || opSystems.size() > 0 || cpu != null)) {
			throw new InstallationLoaderException(
				"Clause can not contain both than common/emulator and  other directives " + platform);
		}

		// We can't have both common and emulator together
		if (common && emulator) {
			throw new InstallationLoaderException(
				"Clause can only contain one of common/emulator directives " + platform);
		}
	}

	/**
	 * Creates platform for one clause. 
	 * @return platform resolved for this single clause
	 */
	private PlatformModelImpl createComponents() {
		PlatformModelImpl res = null;
		if (common || emulator) {
			// validate has ruled out both flags together, so the keyword itself names both the OS
			// and the CPU.
			String value = common ? "common" : "emulator";
			res = PlatformModelFactory.getModel(
					Os.getOs(value), Cpu.getCpu(value), null);
		} else if (platformName != null) {
		    // An alias takes precedence: any osname or processor in the same clause is ignored.
		    res = data.getPlatform(platformName);
		} else {
			// cpu is null when the clause gave only osname.
			res = PlatformModelFactory.getModel(opSystems , cpu, null);			
		}
		return res;
	}

	/**
	 * Resets parser state
	 */
	private void clearFields() {
		// A new list is made rather than cleared, so the list already passed to getModel for the
		// previous piece is never changed afterwards.
		opSystems = new ArrayList<Os>();
		cpu = null;
		platformName = null;
		emulator = false;
		common = false;
	}
}

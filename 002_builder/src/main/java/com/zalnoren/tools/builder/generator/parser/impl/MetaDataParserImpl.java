/*
 * Reads a metadata .properties file line by line, joins continued lines into single entries and
 * sends each entry either to startSection, which picks the SectionHandler for a [name] header, or
 * to the current handler. parse returns the PackageData being filled, and the second constructor
 * reuses the one InstallationData already holds for this file's id. A list of section names limits
 * which sections are parsed, or, with reverse set, which ones are skipped.
 */
package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.generator.parser.MetaDataParser;
import com.zalnoren.tools.common.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class MetaDataParserImpl implements MetaDataParser {
	private final File f;
	private PackageData data;
	private SectionHandler section;
	private List<String> sections;
	private boolean reverseSections;
		
	/**
	 * The file name must contain .properties, and the text before it becomes the id, so
	 * core.properties gives core. This constructor leaves the section list null, so every section
	 * is parsed.
	 */
	public MetaDataParserImpl(File f) {
		if (!f.isFile()) {
			throw new IllegalArgumentException("File " + f + " is not a file");
		}
		this.f = f;
		this.data = new PackageData(f.getName().substring(0, f.getName().indexOf(PROPS_SUFFIX)),
				f.getName());
	}
	
	public MetaDataParserImpl(File f, InstallationData install, boolean reverse, String... sections) {
		if (!f.isFile()) {
			throw new IllegalArgumentException("File " + f + " is not a file");
		}
		this.f = f;
		this.reverseSections = reverse;
		this.sections = Arrays.asList(sections);
		String id = f.getName().substring(0, f.getName().indexOf(PROPS_SUFFIX));
		
		this.data = install.getPackage(id, f.getName());
		if (data == null) {
			this.data = new PackageData(id, f.getName());
		}
	}
	
	@Override
	public PackageData parse() throws Exception {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(f)));
			String line = br.readLine();
			StringBuilder multilineEntry = null;
			while (line != null) {
				if (line.length() == 0) {
					line = br.readLine();
					continue;
				}
				// A line that does not start with a space ends any pending continued entry, and
				// that entry is parsed before this line.
				if (multilineEntry != null && line.charAt(0) != MULTILINE_HEADING_CHAR) {
					parseLine(multilineEntry.toString());
					multilineEntry = null;
				}
				boolean addedToMulti = false;
				if (line.charAt(0) == MULTILINE_HEADING_CHAR && multilineEntry != null) {
					multilineEntry.append(line.substring(1));
					addedToMulti = true;
				}
				// For example, the lines a := x,\ and then a space followed by y join into a :=
				// x,y. The backslash is dropped, the continuation line loses its first character,
				// and the entry is parsed once a line stops ending in a backslash. Blank lines are
				// skipped without ending an entry.
				if (line.charAt(line.length() - 1) == MULTILINE_TRAILING_CHAR) {
					if (multilineEntry == null) {
						multilineEntry = new StringBuilder();
					}
					if (!addedToMulti) {
						multilineEntry.append(line);
					}
					multilineEntry.deleteCharAt(multilineEntry.length() - 1);
				} else if (multilineEntry != null && addedToMulti) {
					parseLine(multilineEntry.toString());
					multilineEntry = null;
				}
				if (multilineEntry == null && !addedToMulti) {
					parseLine(line);
				}
				line = br.readLine();
			}
			// An entry still open at the end of the file is parsed here.
			if (multilineEntry != null) {
				parseLine(multilineEntry.toString());
			}
		} catch (Exception e) {
			// Any exception, including one from a handler, is rethrown with the file path
			// attached.
			throw new Exception("Error parsing file: " + f, e);
		} finally {
			FileUtils.close(br);
		}
		return data;
	}
	
	private void parseLine(String line) {
		line = line.trim();
		if (line.length() == 0) {
			return;
		}
		if (line.charAt(0) == SECTION_START && line.charAt(line.length() - 1) == SECTION_END) {
			startSection(line);
		} else {
			// Entry lines before the first header are an error even if their section would have
			// been filtered out.
			if (section == null) {
				throw new IllegalStateException("Parser reached entry line without section: " + line);
			} else if (isParsableSection()) {
				section.parse(line, data);
			}
		}
	}
	
	private void startSection(String line) {
		String sectionName = line.substring(1, line.length() - 1);
		if (sectionName.length() == 0) {
			throw new InstallationLoaderException("Line: " + line + 
					" contains bad section name");
		}
		section = SectionHandlerFactory.getSectionHandler(sectionName);
	}
	
	/**
	 * Returns false when reverseSections is off and the current handler matches no listed one,
	 * or when reverseSections is on and it matches a listed one. Every other case returns true.
	 */
	private boolean isParsableSection() {
		if (this.sections == null || this.sections.isEmpty()) {
			return true;
		}
		boolean res = false;
		for (String id : this.sections) {
			if (SectionHandlerFactory.getSectionHandler(id) == section) {
				res = true;
				break;
			}
		}
		if (!res && !this.reverseSections) {
			return false;
		} else if (res && this.reverseSections) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Requires = right after the header, with spaces allowed, and a non-empty value, so startlevel
	 * = 3 gives 3; otherwise it throws an exception naming the whole line.
	 */
	static String getValue(String header, String toParse, String line) {
		String val = toParse.substring(header.length()).trim();
		if (val.length() == 0 || val.charAt(0) != '=') {
			throw new InstallationLoaderException("Entry " + line + " has incomplete " +
					header + " data");
		}
		val = val.substring(1).trim();
		if (val.length() == 0) {
			throw new InstallationLoaderException("Entry " + line + " has incomplete " +
					header + " data");
		}
		return val;
	}

}

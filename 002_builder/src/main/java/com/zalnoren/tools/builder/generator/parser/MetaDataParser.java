/*
 * Defines the syntax of metadata .properties files: bracketed section headers, name := value
 * entries, comma-separated directives, and line continuation with a trailing backslash and a
 * leading space.
 */
package com.zalnoren.tools.builder.generator.parser;

import com.zalnoren.tools.builder.generator.impl.PackageData;

public interface MetaDataParser {
	String PROPS_SUFFIX = ".properties"; //$NON-NLS-1$
	char SECTION_START = '[';
	char SECTION_END = ']';
	String NAME_VALUE_SEP = ":="; //$NON-NLS-1$
	char DIRECTIVE_SEP = ',';
	char DIRECTIVE_VAL_SEP = ';';
	char VAL_SEP = '=';
	
	char MULTILINE_TRAILING_CHAR = '\\';
	char MULTILINE_HEADING_CHAR = ' ';
	
	PackageData parse() throws Exception;
}

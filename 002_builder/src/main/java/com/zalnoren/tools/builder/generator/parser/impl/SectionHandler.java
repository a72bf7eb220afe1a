package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.generator.impl.PackageData;

/**
 * Users of this interface are responsible for parsing one file line and add
 * the parsed results to this package data.
 */
interface SectionHandler {

    // Some constants relevant for parsing
    String PLATFORM = "platform";
    /**
     * PLATFORM, JVM, TOOLCHAIN and TARGET_NAME are matched as entry prefixes. OPTIONAL is matched
     * as a whole entry, and EXCLUDE as a whole entry for nativelibs but as a substring for
     * scripts.
     */
    String OPTIONAL = "optional";
    String TOOLCHAIN = "toolchain";
    String JVM = "jvm";
    String TARGET_NAME = "target-name";
    String EXCLUDE = "exclude";

    /**
     * Parses line from the manifest file
     * @param line to parse
     * @param data where to add the parsed data
     */
    void parse(String line, PackageData data);
}

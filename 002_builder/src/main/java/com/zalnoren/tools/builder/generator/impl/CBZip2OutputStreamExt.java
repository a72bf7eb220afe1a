package com.zalnoren.tools.builder.generator.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;

/**
 * Bzip2 output stream used when writing .bz2 tar archives.
 */
public final class CBZip2OutputStreamExt extends CBZip2OutputStream {

    /**
     * Static fields are not overridden: superclass code that reads a field of this name still sees
     * its own value.
     */
    protected static final int QSORT_STACK_SIZE = 2000;

    public CBZip2OutputStreamExt(OutputStream inStream) throws IOException {
        super(inStream);
    }
}

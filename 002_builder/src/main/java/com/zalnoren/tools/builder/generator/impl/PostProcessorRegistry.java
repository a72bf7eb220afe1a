/*
 * Chooses, from five fixed post-processors, those that support at least one package included for
 * the image, and initializes them once. For each archive entry, isSupported checks the exclusion
 * set and then asks the chosen processors. modifyAndOpen runs every supporting processor in turn,
 * each one reading the previous one's output. lastModifiedSize reports on the processor that ran
 * last.
 */
package com.zalnoren.tools.builder.generator.impl;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.generator.postprocessor.AbstractMemCachePostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.ImagePostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.builder.generator.postprocessor.impl.ClassFilePostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.impl.DexPostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.impl.FwScriptsPostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.impl.MbsaPostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.impl.OSGIOptRemoveProcessor;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PostProcessorRegistry {

    /**
     * Candidate processors; the order in which a single package finds them shapes the chain order.
     */
    private List<ImagePostProcessor> postProcessors = new ArrayList<ImagePostProcessor>();
    /**
     * Holds names already reduced by extractFileName, so lookups must reduce entry names the same
     * way.
     */
    private final Set<String> excludedEntries = new HashSet<String>();
    /**
     * Chosen processors without duplicates, in the order first discovered: by package order first,
     * then by candidate order within a package.
     */
    private final List<ImagePostProcessor> processors = new ArrayList<ImagePostProcessor>();
    private final List<PackageData> packages;
    /**
     * Processor that ran last in the latest modifyAndOpen; it is not reset when a later entry has
     * no supporting processor.
     */
    private ImagePostProcessor last;

    public PostProcessorRegistry(InstallationData install, List<PackageData> packages,
        ImageDescription image, Map<String, Object> options) throws PostProcessorException {
        super();
        postProcessors = new ArrayList<ImagePostProcessor>(3);
        postProcessors.add(new FwScriptsPostProcessor());
        postProcessors.add(new MbsaPostProcessor());
        postProcessors.add(new OSGIOptRemoveProcessor());
        postProcessors.add(new ClassFilePostProcessor());
        postProcessors.add(new DexPostProcessor());
        
        this.packages = new ArrayList<PackageData>();
        
        // A package is kept when its option check against the image attributes passes or its
        // condition is ALWAYS; a package already in the list is skipped.
        for (PackageData pd : packages) {
            if (!this.packages.contains(pd) && 
                (pd.checkForInclude(image.getAttributes()) 
                    || pd.getIncludeCondition() == com.zalnoren.tools.builder.generator.impl.PackageData.IncludeCondition.ALWAYS)) {
                this.packages.add(pd);
                for (ImagePostProcessor postProcessor : postProcessors) {
                    if (postProcessor.isSupported(pd) && !processors.contains(postProcessor)) {
                        processors.add(postProcessor);
                    }
                }
            }
        }
        
        // Each chosen processor is initialized with the package list as passed in, not the
        // filtered one.
        for (ImagePostProcessor postProcessor : processors) {
            postProcessor.initialize(install, packages, image, options);
        }
    }

    /**
     * Replaces any earlier set; null leaves it empty.
     */
    public void setExcludedEntries(Collection<String> excluded) {
        this.excludedEntries.clear();
        if (excluded != null) {
            for (String file : excluded) {
                excludedEntries.add(AbstractMemCachePostProcessor.extractFileName(file));
            }
        }
    }
    
    public boolean isSupported(File f, String entryName) {
        // Exclusion is checked only when an entry name is given; a null name goes straight to the
        // processors.
        if (entryName != null && excludedEntries.contains(AbstractMemCachePostProcessor.extractFileName(entryName))) {
            return false;
        }
        
        for (ImagePostProcessor postProcessor : processors) {
            if (postProcessor.isSupported(f, entryName)) {
                return true;
            }
        }
        return false;
    }
    
    public InputStream modifyAndOpen(File f, String entryName) throws IOException, PostProcessorException {
        InputStream lastIn = null;
        
        // Example with P1 and P2 both supporting the entry: P1 reads f and returns s1; s1 is
        // copied to a temp file and closed, and P2 reads that file. Returns null when no processor
        // supports the entry; the caller owns the returned stream.
        for (ImagePostProcessor postProcessor : processors) {
            if (postProcessor.isSupported(f, entryName)) {
                last = postProcessor;
                File tempFile = null;
                try {
                    if (lastIn != null) {
                        // Chain processors: store the previous output in a temp file for the next one
                        OutputStream tmpOut = null;
                        try {
                            String suffix = AbstractMemCachePostProcessor.extractFileName(entryName);
                            tempFile = File.createTempFile("ig-tmp", suffix);
                            // deleteOnExit is a backup for the delete in the finally block.
                            tempFile.deleteOnExit();
                            tmpOut = new FileOutputStream(tempFile);
                            FileUtils.copy(lastIn, tmpOut);
                        } finally {
                            FileUtils.close(lastIn, tmpOut);
                        }
                    }
                    lastIn = postProcessor
                        .modifyAndOpen(tempFile != null ? tempFile : f, entryName);
                } finally {
                    // The temp file is deleted as soon as the processor's modifyAndOpen returns,
                    // so the stream it returns must not depend on that file.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
            }
        }
        
        return lastIn;
    }

    public long lastModifiedSize() {
        // -1 means no processor has run yet.
        return last == null ? -1 : last.lastModifiedSize();
    }
}

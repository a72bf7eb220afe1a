package com.zalnoren.tools.builder.generator.impl;

import java.io.File;

/**
 * InstallationData factory class.
 */
public final class InstallationDataFactory
{
    
    private InstallationDataFactory()
    {
        
    }

    /**
     * @param base
     *            the installation base.
     * @return the parsed data for the installation.
     */
    public synchronized static InstallationData getData(File base) throws Exception
    {
        return loadInstallation(base);
    }

    private static InstallationData loadInstallation(File base) throws Exception
    {
        InstallationData res = new InstallationData(base);
        // The directory check runs first so a bad base fails before any parsing.
        res.checkIntegrity();
        res.load();
        return res;
    }
}

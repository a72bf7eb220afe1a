/*
 * Declares read-write access to the contents of a par file. Single text values such as content id,
 * version, display name and vendor data have get and set pairs. Device requirements, catalog
 * properties, icons, previews and bundles are ordered lists edited through add, edit and remove
 * calls that take an index. Bundles can also be found or removed by URL and reordered with
 * swapBundles. save takes an IProgressMonitor and can throw CoreException. The prov, tgt and mprm
 * path and content pairs are declared without setters.
 */
package com.zalnoren.tools.par.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Read-write par model representation.<br>
 * <br>
 * <strong>Client should pass all the strings in XML-escaped format.</strong><br>
 * <br>
 * <strong>For {@link ParBundle#SCHEME_FILE} bundles, relative path to the project's par file should be passed instead of an URL value.</strong>
 */
public interface IParModel {
    /**
     * Flag to signal that the relative position to call is last.
     */
    int ADD_LAST = -1;

    
    /**
     * ParProject uses a non-empty content id as the bundle key, and otherwise falls back to the
     * project name.
     */
    String getContentId();
    void setContentId(String aContentId);
    
    String getVersion();
    void setVersion(String aVersion);

    NameValuePair[] getDeviceRequirements();
    void addDeviceRequirement(NameValuePair aRequirement, int aIndex);
    void editDeviceRequirement(NameValuePair aRequirement, int aIndex);
    void removeDeviceRequirement(int aIndex);

    NameValuePair[] getCatalogProperties();
    void addCatalogProperty(NameValuePair aProperty, int aIndex);
    void editCatalogProperty(NameValuePair aProperty, int aIndex);
    void removeCatalogProperty(int aIndex);

    String getDisplayName();
    void setDisplayName(String aDisplayName);

    String getDescription();
    void setDescription(String aDescription);
    
    ParIcon[] getIcons();
    void addIcon(ParIcon aIcon, int aIndex);
    void editIcon(ParIcon aIcon, int aIndex);
    void removeIcon(int aIndex);

    ParIcon[] getPreviews();
    void addPreview(ParIcon aIcon, int aIndex);
    void editPreview(ParIcon aIcon, int aIndex);
    void removePreview(int aIndex);

    String getVendorName();
    void setVendorName(String aVendorName);

    String getVendorUrl();
    void setVendorUrl(String aVendorUrl);

    String getVendorDescription();
    void setVendorDescription(String aVendorDescription);

    String getCopyright();
    void setCopyright(String aCopyright);

    String getCopyrightUri();
    void setCopyrightUri(String aCopyrightUri);

    /**
     * The launcher code reads these entries. Entries with the "par" scheme are followed as
     * references to other par projects, and the other schemes are resolved to source containers.
     */
    ParBundle[] getBundles();
    ParBundle findBundle(String aUrl);
    void addBundle(ParBundle aBundle, int aIndex);
    /**
     * Entries are moved by position, not by URL.
     */
    void swapBundles(int aIndex, int aDestIndex);
    void removeBundle(String aUrl);
    void removeBundle(int aIndex);
    
    void save(IProgressMonitor aMonitor) throws CoreException;

    /**
     * These pairs are read-only, since no setter is declared for them.
     */
    String getProvPath();
    String getProvContents();
    String getTgtPath();
    String getTgtContents();
    String getMprmPath();
    String getMprmContents();

}

/*
 * Adds a fixed set of project files and folders to a PAR being built, listed as the keys of a
 * properties resource. The key list is read once and cached in a static field. addAutoRes resolves
 * each non-exclude key under the source root, and addAutoRes0 recurses into folders, skipping any
 * path whose root-relative form matches an exclude pattern. A missing or unreadable resource
 * yields an empty list, so nothing is added.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.par.Activator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Contains the set of resources to be always included in PAR archives. For the sake
 * of simplicity, silently ignores any missing include files or entries in
 * auto_res.properties.
 */
final class ParAutoRes {

  private static final String AUTO_RES = "/config/auto_res.properties";
  
  private static final char EXCLUDE_CHAR = '-';
  
  private static final String[] EMPTY_LIST = new String[0]; 

  /**
   * Null until the first addAutoRes call, then kept for the life of the class.
   */
  private static String[] autoRes;
  
  private ParAutoRes() {
    super();
  }
  
  /**
   * Parses the auto_res.properties file and adds the resources described in it to the
   * PAR archive.
   */
  static void addAutoRes(ParJarBuilder aBuilder, File aSrcRoot) throws CoreException {
    if (autoRes == null) {
      autoRes = getAutoRes(AUTO_RES);
    }
    
    for (int i = 0; i < autoRes.length; i++) {
      String pathName = autoRes[i];
      // Keys that begin with '-' are exclusion patterns, not paths; addAutoRes0 applies them.
      if (pathName.length() > 0 && pathName.charAt(0) == EXCLUDE_CHAR) {
        continue;
      }
      
      File file = new File(aSrcRoot, pathName);
      addAutoRes0(aBuilder, aSrcRoot.getAbsolutePath(), file);
    }
  }
  
  private static void addAutoRes0(ParJarBuilder aBuilder, String aSrcRoot, File aFile) throws CoreException {
    if (!aFile.exists()) {
      return;
    }
    
    // Root-relative path with forward slashes, so patterns match the same way on every OS.
    // Example: root /p and file /p/res/a.txt give res/a.txt. aFile must lie under aSrcRoot.
    String relPath = aFile.getAbsolutePath().substring(aSrcRoot.length() + 1).replace('\\', '/');
    // Entries starting with the exclude char are regular expressions of excluded paths
    for (int i = 0; i < autoRes.length; i++) {
      String pathName = autoRes[i];
      // The whole relative path must match the pattern. Example: key -res/tmp.* matches the folder
      // res/tmp, so that folder is skipped together with its whole subtree.
      if (pathName.length() > 0 && pathName.charAt(0) == EXCLUDE_CHAR && 
          relPath.matches(pathName.substring(1))) {
        return;
      }
    }
    
    if (aFile.isDirectory()) {
      File[] listFiles = FileUtils.listFiles(aFile);
      for (int i = 0; i < listFiles.length; i++) {
        addAutoRes0(aBuilder, aSrcRoot, listFiles[i]);
      }
    } else {
      aBuilder.addFile(aFile, relPath);
    }
  }
  
  /**
   * A missing resource or any failure while reading leaves the result as the empty list.
   */
  private static String[] getAutoRes(String aPath) {
    InputStream input = null;
    String[] result = EMPTY_LIST;
    
    try {
      input = Activator.getResourceStream(new Path(aPath));
      if (input != null) {
        result = parse(input);
      }
    } catch (Exception e) {
      // ignore
    } finally {
      if (input != null) {
       try {
         input.close();
       } catch (IOException e) {
         // ignore
       }
      }
    }

    return result;
  }

  /**
   * Only keys are kept and values are ignored; Properties enumerates keys in its own hash order,
   * not in file order.
   */
  private static String[] parse(InputStream aInput) throws IOException {
    List<String> constantsList = new ArrayList<String>();
    Properties props = new Properties();
    props.load(aInput);
    
    Enumeration<Object> keys = props.keys();
    while (keys.hasMoreElements()) {
      String name = (String)keys.nextElement(); 
      constantsList.add(name);
    }
    
    return constantsList.toArray(new String[constantsList.size()]);    
  }
}

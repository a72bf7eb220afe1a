/*
 * Declares how callers find test-case projects: checking one project, listing all of them, and
 * getting a project's test bundle, which may raise CoreException.
 */
package com.zalnoren.tools.tee;

import com.zalnoren.tools.rlauncher.configuration.IBundle;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Interface for obtaining testcase.
 */
public interface ITestProvider {

  public boolean isTestcase(IProject aProject);
  
  public List<IProject> getAllTestcaseProjects();
  
  public IBundle getTestcaseBundle(IProject aProject) throws CoreException;
}

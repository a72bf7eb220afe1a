package com.zalnoren.tools.par.wizard;

/**
 * Provides an arbitrary name for the project wizards UI.
 */
interface IProjectNameProvider {

  /**
   * Returns the name for the new project.
   * 
   * @return the name of the new project in workspace.
   */
  String getProjectName();
}

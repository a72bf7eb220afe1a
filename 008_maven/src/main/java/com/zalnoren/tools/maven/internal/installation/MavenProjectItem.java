package com.zalnoren.tools.maven.internal.installation;

import java.io.File;

import org.eclipse.m2e.core.project.IMavenProjectFacade;

/**
 * The artifact of a workspace Maven project.
 */
public final class MavenProjectItem extends AbstractMavenItem {

  private final IMavenProjectFacade facade;

  /**
   * @param provider
   *          the item provider
   * @param facade
   *          the Maven project
   */
  public MavenProjectItem(MavenInstallationItemProvider provider, IMavenProjectFacade facade) {
    super(provider);
    this.facade = facade;
  }

  public File getPomLocationAtFilesystem() {
    return facade.getPomFile();
  }

  public String getDisplayName() {
    return facade.getProject().getName();
  }

  @Override
  public String getName() {
    return baseFile != null ? super.getName() : getDisplayName();
  }
}

// Stand-in for com.zalnoren.mbsa.runtimecontroller.RuntimeEntry of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.runtimecontroller;

/**
 * Stand-in for the mBSA runtime entry: how the mBS Manager starts one runtime (target type and
 * mode). Arguments, environment and properties are flat strings and never <code>null</code>.
 */
public class RuntimeEntry {

  private String targetType = ""; //$NON-NLS-1$
  private String mode = ""; //$NON-NLS-1$
  private String arguments = ""; //$NON-NLS-1$
  private String environment = ""; //$NON-NLS-1$
  private String properties = ""; //$NON-NLS-1$
  private String executable;
  private String workingDir;
  private boolean multiple;

  public RuntimeEntry() {
  }

  /**
   * Copies every field of <code>from</code> into this entry, as the library fills out-parameters.
   */
  public void copyFrom(RuntimeEntry from) {
    targetType = from.targetType;
    mode = from.mode;
    arguments = from.arguments;
    environment = from.environment;
    properties = from.properties;
    executable = from.executable;
    workingDir = from.workingDir;
    multiple = from.multiple;
  }

  public String getTargetType() {
    return targetType;
  }

  public void setTargetType(String targetType) {
    this.targetType = nonNull(targetType);
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = nonNull(mode);
  }

  public String getArguments() {
    return arguments;
  }

  public void setArguments(String arguments) {
    this.arguments = nonNull(arguments);
  }

  public String getEnvironment() {
    return environment;
  }

  public void setEnvironment(String environment) {
    this.environment = nonNull(environment);
  }

  public String getProperties() {
    return properties;
  }

  public void setProperties(String properties) {
    this.properties = nonNull(properties);
  }

  public String getExecutable() {
    return executable;
  }

  public void setExecutable(String executable) {
    this.executable = executable;
  }

  public String getWorkingDir() {
    return workingDir;
  }

  public void setWorkingDir(String workingDir) {
    this.workingDir = workingDir;
  }

  public boolean getMultiple() {
    return multiple;
  }

  public void setMultiple(boolean multiple) {
    this.multiple = multiple;
  }

  private static String nonNull(String value) {
    return value != null ? value : ""; //$NON-NLS-1$
  }

}

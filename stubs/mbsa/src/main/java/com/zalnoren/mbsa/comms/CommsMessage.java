// Stand-in for com.zalnoren.mbsa.comms.CommsMessage of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.comms;

/**
 * Stand-in for an mBSA COMMS message: a module id, a command, optional data; a reply carries an
 * int value.
 */
public class CommsMessage {

  private String moduleId;
  private int command;
  private byte[] data;
  private int messageInt;

  public CommsMessage() {
  }

  public CommsMessage(String moduleId, int command, byte[] data, Object extra) {
    this.moduleId = moduleId;
    this.command = command;
    this.data = data;
  }

  public String getModuleId() {
    return moduleId;
  }

  public int getCommand() {
    return command;
  }

  public byte[] getData() {
    return data;
  }

  public int getMessageInt() {
    return messageInt;
  }

  /**
   * Fills this message as a reply.
   */
  public void setReply(String moduleId, int command, int value) {
    this.moduleId = moduleId;
    this.command = command;
    this.messageInt = value;
  }

  public String toString() {
    return "CommsMessage[" + moduleId + ", " + command + ", " + messageInt + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

}

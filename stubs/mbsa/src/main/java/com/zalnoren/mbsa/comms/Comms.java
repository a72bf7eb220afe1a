// Stand-in for com.zalnoren.mbsa.comms.Comms of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for mBSA COMMS ("com.zalnoren.mbsa.comms"): a message is sent to the mBSA of the
 * target, at its address (DeviceMbsa of this library, which the image's mbsa_start.sh starts):
 * one request line out, one reply line back, each a list of fields (see {@link #encode}). A
 * message is the line "&lt;module id&gt; &lt;command&gt;", its reply the int value.
 */
public class Comms {

  private volatile boolean disposed;

  /**
   * @return 0 and the reply in <code>result</code>, or TargetManager.ERR_TARGET_NOT_FOUND
   */
  public int sendMessage(TargetInfo target, CommsMessage msg, long timeout, CommsMessage result) {
    String[] reply = request(target, timeout, msg.getModuleId(), String.valueOf(msg.getCommand()));
    if (reply == null || reply.length == 0) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
    try {
      result.setReply(msg.getModuleId(), msg.getCommand(), Integer.parseInt(reply[0]));
      return 0;
    } catch (NumberFormatException e) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
  }

  /**
   * Sends the request fields to the mBSA at the target's address and waits up to
   * <code>timeout</code> milliseconds for its reply.
   *
   * @return the fields of the reply, or <code>null</code> when the target did not answer
   */
  public String[] request(TargetInfo target, long timeout, String... fields) {
    if (disposed || target == null || target.getAddress() == null) {
      return null;
    }
    String hostPort = target.getAddress().getAddress();
    int colon = hostPort.lastIndexOf(':');
    int wait = (int) Math.max(1, Math.min(timeout, Integer.MAX_VALUE));
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))),
          wait);
      socket.setSoTimeout(wait);
      socket.getOutputStream().write((encode(fields) + '\n').getBytes(StandardCharsets.UTF_8));
      String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      return reply != null ? decode(reply) : null;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /**
   * @return the fields as one line: each URL-encoded (<code>null</code> as "%00"), separated by
   *         single spaces
   */
  public static String encode(String... fields) {
    StringBuilder line = new StringBuilder();
    for (String field : fields) {
      if (line.length() > 0) {
        line.append(' ');
      }
      line.append(field == null ? "%00" : URLEncoder.encode(field, StandardCharsets.UTF_8)); //$NON-NLS-1$
    }
    return line.toString();
  }

  /**
   * @return the fields of a line that {@link #encode} made
   */
  public static String[] decode(String line) {
    String[] fields = line.isEmpty() ? new String[0] : line.split(" ", -1); //$NON-NLS-1$
    for (int i = 0; i < fields.length; i++) {
      fields[i] = "%00".equals(fields[i]) ? null : URLDecoder.decode(fields[i], StandardCharsets.UTF_8); //$NON-NLS-1$
    }
    return fields;
  }

  public void dispose() {
    disposed = true;
  }

}

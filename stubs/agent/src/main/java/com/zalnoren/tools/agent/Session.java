// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.BundleException;

/**
 * Stand-in for the agent's side of one PMP connection: answers ADMIN, CALL, RELEASE, SUB and UNSUB
 * and pushes the events the client subscribed to. Remote methods are found by name and parameter
 * type names (a primitive and its wrapper count as the same); an InputStream parameter gets the
 * bytes the client sent.
 */
final class Session implements Runnable {

  private final Agent agent;
  private final Socket socket;
  private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
  private final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();
  private final AtomicLong ids = new AtomicLong();
  private ObjectOutputStream out;

  Session(Agent agent, Socket socket) {
    this.agent = agent;
    this.socket = socket;
  }

  public void run() {
    try {
      synchronized (this) {
        out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        send(new Object[] {"HELLO", agent.getDeviceProperties()}); //$NON-NLS-1$
      }
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
      while (true) {
        Object[] message = (Object[]) in.readObject();
        String kind = (String) message[0];
        if ("ADMIN".equals(kind)) { //$NON-NLS-1$
          Object admin = agent.admin((String) message[2]);
          send(admin == null ? new Object[] {"FAIL", message[1], Integer.valueOf(-5010), //$NON-NLS-1$
              "The device has no " + message[2]} : new Object[] {"REF", message[1], register(admin)}); //$NON-NLS-1$ //$NON-NLS-2$
        } else if ("CALL".equals(kind)) { //$NON-NLS-1$
          send(call(message));
        } else if ("RELEASE".equals(kind)) { //$NON-NLS-1$
          objects.remove(message[1]);
        } else if ("SUB".equals(kind)) { //$NON-NLS-1$
          subscriptions.add((String) message[1]);
        } else if ("UNSUB".equals(kind)) { //$NON-NLS-1$
          subscriptions.remove(message[1]);
        }
      }
    } catch (Exception e) {
      // the client went away
    } finally {
      agent.ended(this);
      close();
    }
  }

  void event(String type, Object event) {
    if (subscriptions.contains(type)) {
      try {
        send(new Object[] {"EVENT", type, event}); //$NON-NLS-1$
      } catch (IOException e) {
        close();
      }
    }
  }

  void close() {
    try {
      socket.close();
    } catch (IOException e) {
      // closing anyway
    }
  }

  private Object[] call(Object[] message) {
    Object id = message[1];
    Object target = objects.get(message[2]);
    String name = (String) message[3];
    String[] types = (String[]) message[4];
    Object[] args = (Object[]) message[5];
    Method method = target == null ? null : find(target.getClass(), name, types);
    if (method == null) {
      return new Object[] {"FAIL", id, Integer.valueOf(-5009), "No remote method " + name + " on " + target}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    Class<?>[] params = method.getParameterTypes();
    for (int i = 0; i < args.length; i++) {
      if (params[i] == InputStream.class && args[i] instanceof byte[]) {
        args[i] = new ByteArrayInputStream((byte[]) args[i]);
      }
    }
    try {
      method.setAccessible(true);
      Object result = method.invoke(target, args);
      if (Boolean.FALSE.equals(message[6]) && result != null) {
        return new Object[] {"REF", id, register(result instanceof InputStream ? new Stream((InputStream) result) : result)}; //$NON-NLS-1$
      }
      return new Object[] {"RET", id, result}; //$NON-NLS-1$
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      int code = cause instanceof Agent.Failure ? ((Agent.Failure) cause).code
          : cause instanceof BundleException ? -3000 - ((BundleException) cause).getType() : -3000;
      return new Object[] {"ERR", id, Integer.valueOf(code), String.valueOf(cause.getMessage())}; //$NON-NLS-1$
    } catch (Exception e) {
      return new Object[] {"FAIL", id, Integer.valueOf(-5009), "Cannot call " + name + ": " + e}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }

  private Long register(Object object) {
    Long id = Long.valueOf(ids.incrementAndGet());
    objects.put(id, object);
    return id;
  }

  private synchronized void send(Object[] message) throws IOException {
    out.writeObject(message);
    out.reset();
    out.flush();
  }

  private static Method find(Class<?> type, String name, String[] types) {
    for (Method method : type.getDeclaredMethods()) {
      Class<?>[] params = method.getParameterTypes();
      if (!method.getName().equals(name) || params.length != types.length || Modifier.isPrivate(method.getModifiers())) {
        continue;
      }
      boolean match = true;
      for (int i = 0; i < params.length && match; i++) {
        match = boxed(params[i].getName()).equals(boxed(types[i]));
      }
      if (match) {
        return method;
      }
    }
    return null;
  }

  private static String boxed(String type) {
    switch (type) {
      case "boolean": return "java.lang.Boolean"; //$NON-NLS-1$ //$NON-NLS-2$
      case "int": return "java.lang.Integer"; //$NON-NLS-1$ //$NON-NLS-2$
      case "long": return "java.lang.Long"; //$NON-NLS-1$ //$NON-NLS-2$
      default: return type;
    }
  }

  /**
   * A stream result kept on the device; the client pulls it with read(int) and close().
   */
  static final class Stream {

    private final InputStream in;

    Stream(InputStream in) {
      this.in = in;
    }

    byte[] read(int max) throws IOException {
      byte[] chunk = in.readNBytes(max);
      return chunk.length == 0 ? null : chunk;
    }

    void close() throws IOException {
      in.close();
    }

  }

}

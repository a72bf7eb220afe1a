/*
 * Opens a TCP socket to an agent, reads its HELLO properties, then starts a daemon reader thread
 * that routes each incoming message. A reply completes the future that a blocked request
 * registered under its id. An event first updates the device properties if it is a property event,
 * then is queued to a single dispatcher thread for the listeners of its type. Requests take ids
 * from an atomic counter, write under a lock on the output stream and wait on their future.
 * Closing runs once, whether it is asked for, caused by a failed write or caused by the reader
 * ending: it closes the socket, fails every waiting call and queues the manager's notice behind
 * the events already queued.
 */
package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.spi.ConnectionManager;
import com.zalnoren.tools.iagent.client.spi.PMPConnection;
import com.zalnoren.tools.iagent.pmp.EventListener;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The PMP connection over TCP. Each message is an Object[] written with an ObjectOutputStream, of
 * plain JDK values only (String, Integer, Long, Boolean, byte[], arrays, Hashtable, Vector...):
 * <pre>
 * device to client:  {"HELLO", Hashtable deviceProperties}      first, once
 * client to device:  {"ADMIN", id, String className}
 *                    {"CALL", id, Long objectId, String method, String[] paramTypes, Object[] args, Boolean serialize}
 *                    {"RELEASE", Long objectId}   {"SUB", String eventType}   {"UNSUB", String eventType}
 * device to client:  {"RET", id, value}   {"REF", id, Long objectId}   {"ERR", id, Integer code, String message}
 *                    {"FAIL", id, Integer code, String message}   {"EVENT", String eventType, value}
 * </pre>
 * An InputStream argument travels as its bytes. ERR is a failure of the remote method, handed to
 * the caller as an {@link Error} result; FAIL (no such admin, method or object) is thrown.
 */
public final class PMPConnectionImpl implements PMPConnection {

  /**
   * Milliseconds allowed for the TCP connect and again for reading the HELLO; the read timeout is
   * cleared after the handshake.
   */
  private static final int CONNECT_TIMEOUT = 10000;
  /**
   * The payload of this event type, a Dictionary with "property" and "value", is applied to
   * deviceProperties before any listener sees it.
   */
  private static final String DEVICE_PROPERTY_EVENT = "remote_device_property_event"; //$NON-NLS-1$

  private final String address;
  private final Socket socket;
  private final ObjectOutputStream out;
  private final ObjectInputStream in;
  private final ConnectionManager manager;
  private final Dictionary deviceProperties;
  /**
   * Calls waiting for a reply, keyed by request id. The reader completes an entry, the requester
   * removes it in a finally block, and closed fails whatever is left.
   */
  private final Map<Integer, CompletableFuture<Object[]>> pending = new ConcurrentHashMap<Integer, CompletableFuture<Object[]>>();
  /**
   * Admin objects already fetched, by class name, so a later lookup of the same class sends no
   * ADMIN request.
   */
  private final Map<String, RemoteObject> admins = new ConcurrentHashMap<String, RemoteObject>();
  /**
   * Guarded by synchronizing on the map itself; a type gets a key only after SUB has been sent for
   * it.
   */
  private final Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();
  /**
   * Source of request ids; the first request gets 1.
   */
  private final AtomicInteger ids = new AtomicInteger();
  private final ExecutorService dispatcher;
  /**
   * Cleared by closed under the instance lock but read without it by the reader and by requesting
   * threads, hence volatile.
   */
  private volatile boolean connected = true;

  /**
   * Connects and reads the device's HELLO.
   *
   * @throws IAgentException -5006 if no agent answers at host:port
   */
  public PMPConnectionImpl(String host, int port, ConnectionManager manager) throws IAgentException {
    this.manager = manager;
    this.address = host + ':' + port;
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
      s.setSoTimeout(CONNECT_TIMEOUT);
      // The output header is flushed before the input stream is built, because ObjectInputStream's
      // constructor blocks until it reads the peer's header; if both ends waited first, neither
      // would proceed.
      out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
      out.flush();
      in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
      // Deserialization rejects any class outside the java.lang, java.util and java.math packages.
      in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.math.*;!*")); //$NON-NLS-1$
      // A first message that is not an Object[] fails the cast, and the catch below turns that
      // into -5006 like any other handshake failure.
      Object[] hello = (Object[]) in.readObject();
      if (!"HELLO".equals(hello[0])) { //$NON-NLS-1$
        throw new IOException("Not an iAgent: " + hello[0]); //$NON-NLS-1$
      }
      deviceProperties = (Dictionary) hello[1];
      // The timeout is cleared so the reader thread can wait indefinitely between messages.
      s.setSoTimeout(0);
    } catch (Exception e) {
      // The socket is closed on any handshake failure (refused connect, timeout, wrong first
      // message) so it does not stay open after the constructor throws.
      try {
        s.close();
      } catch (IOException ignore) {
        // already failed
      }
      throw new IAgentException("Cannot connect to " + address + ": " + e.getMessage(), -5006, e); //$NON-NLS-1$ //$NON-NLS-2$
    }
    socket = s;
    // One thread delivers events one at a time in arrival order; daemon threads do not keep the
    // JVM alive.
    dispatcher = Executors.newSingleThreadExecutor(r -> daemon(r, "iAgent events " + address)); //$NON-NLS-1$
    // The reader starts last, once every final field is assigned.
    daemon(this::readLoop, "iAgent reader " + address).start(); //$NON-NLS-1$
  }

  public int getType() {
    return CONNECTION_TYPE;
  }

  public boolean isConnected() {
    return connected;
  }

  public void closeConnection() throws IAgentException {
    closed();
  }

  /**
   * @return the device property of that name
   */
  public Object getProperty(String propertyName) {
    return deviceProperties.get(propertyName);
  }

  /**
   * @return the properties the device announced, kept up to date by its property events
   */
  public Dictionary getDeviceProperties() {
    return deviceProperties;
  }

  /**
   * On a miss, sends ADMIN and caches the handle built from the REF reply; a FAIL reply (no such
   * admin) is thrown by result and nothing is cached.
   */
  public RemoteObject getRemoteAdmin(String adminClass) throws IAgentException {
    RemoteObject admin = admins.get(adminClass);
    if (admin == null) {
      admin = (RemoteObject) result(request("ADMIN", adminClass)); //$NON-NLS-1$
      admins.put(adminClass, admin);
    }
    return admin;
  }

  /**
   * SUB is sent only for a type with no key yet, so a second listener on the same type sends
   * nothing; adding the same listener twice keeps one entry. Sending while holding the map lock
   * keeps the map and the device's subscriptions in step.
   */
  public void addEventListener(EventListener listener, String[] eventTypes) throws IAgentException {
    synchronized (listeners) {
      for (int i = 0; i < eventTypes.length; i++) {
        List<EventListener> list = listeners.get(eventTypes[i]);
        if (list == null) {
          send(new Object[] {"SUB", eventTypes[i]}); //$NON-NLS-1$
          listeners.put(eventTypes[i], list = new ArrayList<EventListener>());
        }
        if (!list.contains(listener)) {
          list.add(listener);
        }
      }
    }
  }

  public void removeEventListener(EventListener listener, String[] eventTypes) throws IAgentException {
    synchronized (listeners) {
      for (int i = 0; i < eventTypes.length; i++) {
        List<EventListener> list = listeners.get(eventTypes[i]);
        // UNSUB goes out only when the last listener of a type leaves; an unknown type or
        // unregistered listener changes nothing.
        if (list != null && list.remove(listener) && list.isEmpty()) {
          listeners.remove(eventTypes[i]);
          send(new Object[] {"UNSUB", eventTypes[i]}); //$NON-NLS-1$
        }
      }
    }
  }

  public String toString() {
    return "PMPConnection[" + address + ']'; //$NON-NLS-1$
  }

  /**
   * InputStream arguments are read to the end on the caller's thread and sent as byte[]; for
   * example, args {Long 4, a 3-byte stream} are sent as {4, byte[3]}.
   */
  Object invoke(long objectId, String method, String[] paramTypes, Object[] args, boolean serialize)
      throws IAgentException {
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      values[i] = args[i] instanceof InputStream ? readAll((InputStream) args[i]) : args[i];
    }
    return result(request("CALL", Long.valueOf(objectId), method, paramTypes, values, Boolean.valueOf(serialize))); //$NON-NLS-1$
  }

  /**
   * A failed RELEASE is only logged, so releasing never throws to the caller.
   */
  void release(long objectId) {
    try {
      send(new Object[] {"RELEASE", Long.valueOf(objectId)}); //$NON-NLS-1$
    } catch (IAgentException e) {
      DebugUtils.debug(this, "Failed to release " + objectId, e); //$NON-NLS-1$
    }
  }

  /**
   * Replies are laid out as [kind, id, payload...]. REF yields a new handle on this connection;
   * ERR is returned as an Error value, e.g. {"ERR", 7, 12, "boom"} gives Error(12, "boom"); FAIL
   * is thrown with the device's code and message; RET returns reply[2].
   */
  private Object result(Object[] reply) throws IAgentException {
    String kind = (String) reply[0];
    if ("REF".equals(kind)) { //$NON-NLS-1$
      return new RemoteObjectImpl(this, ((Long) reply[2]).longValue());
    } else if ("ERR".equals(kind)) { //$NON-NLS-1$
      return new Error(((Integer) reply[2]).intValue(), (String) reply[3]);
    } else if ("FAIL".equals(kind)) { //$NON-NLS-1$
      throw new IAgentException((String) reply[3], ((Integer) reply[2]).intValue());
    }
    return reply[2];
  }

  private Object[] request(Object... message) throws IAgentException {
    // The id is inserted after the kind; with id 7, ("CALL", 4L, "m", ...) becomes {"CALL", 7, 4L,
    // "m", ...}.
    Integer id = Integer.valueOf(ids.incrementAndGet());
    Object[] framed = new Object[message.length + 1];
    framed[0] = message[0];
    framed[1] = id;
    System.arraycopy(message, 1, framed, 2, message.length - 1);
    CompletableFuture<Object[]> reply = new CompletableFuture<Object[]>();
    // The future is registered before connected is checked. If closed runs after the check, it
    // still finds and fails this entry, so the wait below cannot hang.
    pending.put(id, reply);
    if (!connected) {
      pending.remove(id);
      throw closedException();
    }
    send(framed);
    try {
      // Waits with no timeout. An ExecutionException can only come from closed, and is reported as
      // a fresh -5007.
      return reply.get();
    } catch (ExecutionException e) {
      throw closedException();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IAgentException("Interrupted", -3, e); //$NON-NLS-1$
    } finally {
      pending.remove(id);
    }
  }

  private void send(Object[] message) throws IAgentException {
    try {
      // The lock keeps messages from concurrent threads from interleaving. reset clears the
      // stream's back-reference table, so an object written again is sent with its current state
      // rather than as a reference, and the table does not grow.
      synchronized (out) {
        out.writeObject(message);
        out.reset();
        out.flush();
      }
    } catch (IOException e) {
      // A failed write ends the whole connection, not just this call.
      closed();
      throw new IAgentException("The connection has been closed: " + e.getMessage(), -5007, e); //$NON-NLS-1$
    }
  }

  private void readLoop() {
    try {
      while (connected) {
        // Blocks until a message arrives; end of stream or a closed socket throws and ends the
        // loop through the catch.
        final Object[] message = (Object[]) in.readObject();
        if ("EVENT".equals(message[0])) { //$NON-NLS-1$
          final String type = (String) message[1];
          // Applied on the reader thread before dispatch is queued, so a listener reading
          // getDeviceProperties already sees the new value.
          if (DEVICE_PROPERTY_EVENT.equals(type)) {
            Dictionary event = (Dictionary) message[2];
            Object value = event.get("value"); //$NON-NLS-1$
            // A null value means the property was removed.
            if (value == null) {
              deviceProperties.remove(event.get("property")); //$NON-NLS-1$
            } else {
              deviceProperties.put(event.get("property"), value); //$NON-NLS-1$
            }
          }
          dispatcher.execute(() -> dispatch(type, message[2]));
        } else {
          // A reply whose id is no longer pending, for example because its caller was interrupted,
          // is dropped.
          CompletableFuture<Object[]> reply = pending.get(message[1]);
          if (reply != null) {
            reply.complete(message);
          }
        }
      }
    } catch (Exception e) {
      DebugUtils.debug(this, "Connection ended", e); //$NON-NLS-1$
    } finally {
      // Runs even after closeConnection, since closed returns early once connected is false.
      closed();
    }
  }

  /**
   * Listeners are copied under the lock and called outside it, so a listener may add or remove
   * listeners during delivery; a throwing listener is logged and the rest still get the event.
   */
  private void dispatch(String type, Object event) {
    EventListener[] targets;
    synchronized (listeners) {
      List<EventListener> list = listeners.get(type);
      if (list == null) {
        return;
      }
      targets = list.toArray(new EventListener[list.size()]);
    }
    for (int i = 0; i < targets.length; i++) {
      try {
        targets[i].event(event, type);
      } catch (Throwable t) {
        DebugUtils.error(this, "Failed to deliver " + type + " to " + targets[i], t); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * Ends the connection once: fails the waiting calls and reports to the connection manager after
   * the events already received.
   */
  private void closed() {
    // Check-and-set under the lock lets exactly one caller go on.
    synchronized (this) {
      if (!connected) {
        return;
      }
      connected = false;
    }
    try {
      // Closing the socket also makes the reader's blocked readObject throw, which ends the reader
      // thread.
      socket.close();
    } catch (IOException e) {
      // closing anyway
    }
    for (CompletableFuture<Object[]> reply : pending.values()) {
      reply.completeExceptionally(closedException());
    }
    // Queued behind the events already waiting, so the manager hears of the close after them;
    // shutdown still runs queued tasks.
    dispatcher.execute(() -> manager.connectionClosed(this, true));
    dispatcher.shutdown();
  }

  private IAgentException closedException() {
    return new IAgentException("The connection has been closed!", -5007); //$NON-NLS-1$
  }

  private static byte[] readAll(InputStream input) throws IAgentException {
    try {
      return input.readAllBytes();
    } catch (IOException e) {
      throw new IAgentException("Cannot read the stream to send: " + e.getMessage(), -3000, e); //$NON-NLS-1$
    }
  }

  /**
   * Threads are left unstarted; the dispatcher's factory hands them to the executor, which starts
   * them.
   */
  private static Thread daemon(Runnable runnable, String name) {
    Thread thread = new Thread(runnable, name);
    thread.setDaemon(true);
    return thread;
  }

  /**
   * A remote object of this connection.
   */
  private static final class RemoteObjectImpl implements RemoteObject {

    private final PMPConnectionImpl connection;
    private final long objectId;

    RemoteObjectImpl(PMPConnectionImpl connection, long objectId) {
      this.connection = connection;
      this.objectId = objectId;
    }

    public Object invoke(String method, String[] paramTypes, Object[] args, boolean serialize) throws IAgentException {
      // A null args array becomes empty, so invoke can size its copy from it.
      return connection.invoke(objectId, method, paramTypes, args != null ? args : new Object[0], serialize);
    }

    public long getObjectId() {
      return objectId;
    }

    /**
     * Sends RELEASE without waiting for any reply.
     */
    public void release() {
      connection.release(objectId);
    }

  }

}

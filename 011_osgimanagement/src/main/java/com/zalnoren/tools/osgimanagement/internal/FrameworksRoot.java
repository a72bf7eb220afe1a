/*
 * Root node of the frameworks tree, created lazily as a singleton that loads the saved frameworks
 * on first use. addFramework and removeFramework change the children and rewrite the file. save
 * writes only frameworks that are not auto-connected, so those made for an existing connection are
 * gone after a restart. fireChanged hands a changed node to every registered listener, in the
 * caller's thread.
 */
package com.zalnoren.tools.osgimanagement.internal;

import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * The root of the frameworks tree. The frameworks the user added are kept in <code>frameworks.xml</code> in the
 * plug-in's state folder; those added with a connection of someone else (a launch) are not kept.
 */
public final class FrameworksRoot extends Model {

  private static final String FILE = "frameworks.xml"; //$NON-NLS-1$
  private static final String FRAMEWORK = "framework"; //$NON-NLS-1$
  private static final String NAME = "name"; //$NON-NLS-1$

  /**
   * Set once, by getDefault, under the class lock.
   */
  private static FrameworksRoot instance;

  /**
   * Copy-on-write, so listeners can be added or removed from any thread while fireChanged is
   * iterating.
   */
  private final List<Consumer<Model>> listeners = new CopyOnWriteArrayList<Consumer<Model>>();

  private FrameworksRoot() {
    super("Frameworks"); //$NON-NLS-1$
  }

  public static synchronized FrameworksRoot getDefault() {
    if (instance == null) {
      instance = new FrameworksRoot();
      // Loading happens inside the synchronized method, so a second caller waits until the saved
      // frameworks are in place.
      instance.load();
    }
    return instance;
  }

  /**
   * @param listener told which node changed; it may be called in any thread
   */
  public void addListener(Consumer<Model> listener) {
    listeners.add(listener);
  }

  public void removeListener(Consumer<Model> listener) {
    listeners.remove(listener);
  }

  public void fireChanged(Model model) {
    for (Consumer<Model> listener : listeners) {
      // A listener that throws keeps the listeners after it from being told.
      listener.accept(model);
    }
  }

  public Framework[] getFrameworks() {
    List<Framework> result = new ArrayList<Framework>();
    for (Model child : getChildren()) {
      // Children of other kinds are skipped.
      if (child instanceof Framework) {
        result.add((Framework) child);
      }
    }
    return result.toArray(new Framework[result.size()]);
  }

  /**
   * Adds a framework of a device reached by socket at <code>address</code> and <code>pmpPort</code>.
   */
  public Framework addFramework(String name, String address, int pmpPort) {
    IMemento config = XMLMemento.createWriteRoot(FRAMEWORK);
    config.putString(NAME, name);
    config.putString(Framework.FRAMEWORK_ID, address);
    // This memento is also what save writes back, so these keys are the stored form of the
    // framework.
    config.putInteger(Framework.PMP_PORT, pmpPort);
    // false marks the framework as user-added, so save keeps it.
    Framework fw = new Framework(name, config, false);
    addElement(fw);
    save();
    return fw;
  }

  /**
   * Disconnects and removes a framework.
   */
  public void removeFramework(Framework fw) {
    // Disconnects before the node leaves the tree.
    fw.disconnect();
    removeElement(fw);
    save();
  }

  private File getFile() {
    // Needs the plug-in to be started, because FrameworkPlugin.getDefault returns null before
    // start and after stop.
    return FrameworkPlugin.getDefault().getStateLocation().append(FILE).toFile();
  }

  private void load() {
    File file = getFile();
    // With no file yet, for example on a first run, the root stays empty.
    if (!file.isFile()) {
      return;
    }
    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      for (IMemento config : XMLMemento.createReadRoot(reader).getChildren(FRAMEWORK)) {
        // The name comes back from the name key that addFramework writes; an entry without it gets
        // a null name.
        addElement(new Framework(config.getString(NAME), config, false));
      }
    } catch (IOException | WorkbenchException e) {
      // An unreadable or malformed file is logged rather than thrown.
      FrameworkPlugin.log(Util.newStatus(IStatus.ERROR, e.getMessage(), e));
    }
  }

  private void save() {
    XMLMemento root = XMLMemento.createWriteRoot("frameworks"); //$NON-NLS-1$
    for (Framework fw : getFrameworks()) {
      if (!fw.isAutoConnected()) {
        // putMemento copies the framework's whole config into the child.
        root.createChild(FRAMEWORK).putMemento(fw.getConfig());
      }
    }
    // The file is rewritten in full each time, in UTF-8 to match load.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(getFile()), StandardCharsets.UTF_8)) {
      root.save(writer);
    } catch (IOException e) {
      FrameworkPlugin.log(Util.newStatus(IStatus.ERROR, e.getMessage(), e));
    }
  }
}

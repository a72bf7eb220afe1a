/*
 * Keeps the headers of one subsystem manifest file in insertion order, keyed by header name, and
 * tells registered listeners when headers are reloaded, set or removed. load parses a stream into
 * header objects and swaps them in only when they differ from the current set. updateHeader pushes
 * one edited header back into the map, and format and save write all headers out as text. Reads
 * and writes of the header map hold the instance lock, while the dirty and valid flags are
 * volatile and set outside it. Listener callbacks run outside the lock.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.BundleException;

class SubsystemManifest implements ISubsystemManifest, Cloneable {

	private final ListenerList	listenerList;
	/**
	 * Replaced as a whole by load and changed in place by updateHeader and dispose.
	 */
	private Map<String, ManifestHeader>	man;
	private final IFile			file;
	/**
	 * Covers only the manifest as a whole; isDirty() also reports headers that are dirty
	 * themselves.
	 */
	private volatile boolean	isDirty;
	private volatile boolean	isValid;

	/**
	 * Creates instance of this.
	 * 
	 * @param file
	 *            File
	 */
	public SubsystemManifest(IFile file) {
		listenerList = new ListenerList();
		this.man = new LinkedHashMap<String, ManifestHeader>();
		this.file = file;
		isDirty = false;
		isValid = true;
	}

	public IFile getFile() {
		return file;
	}

	/**
	 * Loads the manifest information from the given input stream.<br>
	 * An exception is thrown if problems occurred while loading.
	 * 
	 * @param input
	 *            <code>InputStream</code> - the stream used to fetch the
	 *            manifest information.
	 * @exception CoreException
	 *                if an error occurs while setting manifest contents.
	 */
	public void load(InputStream input) throws CoreException {
		Map<String, String> parsedMan = new LinkedHashMap<String, String>();
		try {
			// A failure of the whole manifest parse clears the headers and marks the model invalid;
			// the event fires before the exception so listeners see the empty state.
			ManifestElement.parseBundleManifest(input, parsedMan);
		} catch (Exception e) {
			synchronized (this) {
				man.clear();
			}
			setDirty(false);
			setValid(false);
			fireModelChanged(new ModelChangedEvent(this, ModelChangedEvent.RELOADED));
			throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
		}
		// Set before each header is parsed, so that a failing header can turn the flag back to
		// false.
		setValid(true);
		// This local map hides the field. It is built completely before it is swapped in under the
		// lock.
		Map<String, ManifestHeader> man = new LinkedHashMap<String, ManifestHeader>(parsedMan.size(), 1);
		for (Map.Entry<String, String> h : parsedMan.entrySet()) {
			try {
				ManifestElement[] parsedHeader = ManifestElement.parseHeader(h.getKey(), h.getValue());
				// A header that parses to no elements is left out of the model.
				if (parsedHeader == null || parsedHeader.length == 0)
					continue;
				man.put(h.getKey(), HeadersFactory.createHeader(h.getKey(), parsedHeader));
			} catch (BundleException e) {
				// A bad header marks the model invalid and throws before the swap below, so the
				// previous headers stay in place.
				setValid(false);
				throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				setValid(false);
				throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
			}
		}

		boolean fireReloaded = false;
		synchronized (this) {
			// When the content is equal, nothing is swapped, no event fires and the dirty flag is
			// kept, so reloading an unchanged file has no visible effect.
			if (!this.man.equals(man)) {
				this.man = man;
				fireReloaded = true;
			}
		}
		if (fireReloaded) {
			setDirty(false);
			fireModelChanged(new ModelChangedEvent(this, ModelChangedEvent.RELOADED));
		}
	}

	/**
	 * Never returns null: a composite yields its first child, a composite of several children (such
	 * as a text with commas) a new header holding their whole value, and an absent header yields a
	 * new empty header not added to the manifest.
	 */
	public SimpleManifestHeader getHeader(String headerName) {
		ManifestHeader header = getRawHeader(headerName);
		if (header instanceof SimpleManifestHeader)
			return (SimpleManifestHeader) header;
		else if (header instanceof CompositeManifestHeader) {
			CompositeManifestHeader compositeManifestHeader = (CompositeManifestHeader) header;
			if (compositeManifestHeader.getComponentsCount() > 1) {
				StringBuilder value = new StringBuilder();
				compositeManifestHeader.serializeValue(value, ""); //$NON-NLS-1$
				return new SimpleManifestHeader(headerName, value.toString());
			}
			Iterator<SimpleManifestHeader> children = compositeManifestHeader.iterator();
			if (children.hasNext())
				return children.next();
		}
		return HeadersFactory.createSimpleHeader(headerName);
	}

	/**
	 * Wraps a simple header in a new composite that holds only it, and returns an empty composite
	 * for an absent name. Neither wrapper is stored in the map.
	 */
	public CompositeManifestHeader getCompositeHeader(String headerName) {
		ManifestHeader header = getRawHeader(headerName);
		if (header instanceof CompositeManifestHeader)
			return (CompositeManifestHeader) header;
		if (header instanceof SimpleManifestHeader)
			return new CompositeManifestHeader(headerName, Collections.singletonList((SimpleManifestHeader) header));
		return new CompositeManifestHeader(headerName);
	}

	public ManifestHeader getRawHeader(String headerName) {
		synchronized (this) {
			return man.get(headerName);
		}
	}

	public String[] getHeaderNames() {
		synchronized (this) {
			Set<String> headerNames = man.keySet();
			// The keys are copied under the lock, so callers get an array in insertion order that
			// later loads or updates do not change.
			return headerNames.toArray(new String[headerNames.size()]);
		}
	}

	public int getHeaderCount() {
		synchronized (this) {
			return man.size();
		}
	}

	public String getHeaderValue(String headerName) {
		ManifestHeader header;
		synchronized (this) {
			header = man.get(headerName);
		}
		if (header instanceof SimpleManifestHeader)
			return ((SimpleManifestHeader) header).getValue();
		else if (header instanceof CompositeManifestHeader) {
			// For a composite, only the value of its first component is returned.
			return ((CompositeManifestHeader) header).getComponent(0).getValue();
		}
		return null;
	}

	public String getSymbolicName() {
		return getHeaderValue("Subsystem-SymbolicName");
	}

	public String getVersion() {
		return getHeaderValue("Subsystem-Version");
	}

	public String getType() {
		String type = getHeaderValue("Subsystem-Type");
		return type != null ? type : "osgi.subsystem.application";
	}

	/**
	 * Does nothing for a clean header. Its trimmed serialized value decides what happens. If that
	 * value is empty, for example "  ", the header is removed, and REMOVE_HEADER fires only if it
	 * was present. Otherwise the header object is stored under its name, replacing any earlier
	 * one, and SET_HEADER carries the trimmed value. The finally block leaves the header clean in
	 * every case.
	 */
	public void updateHeader(ManifestHeader header, String lineDelimiter) {
		if (!header.isDirty())
			return;

		StringBuilder builder = new StringBuilder(128);
		header.serializeValue(builder, lineDelimiter);
		String value = builder.toString().trim();
		value = value.length() > 0 ? value : null;

		try {
			if (value == null) {
				boolean fireRemoveHeader = false;
				synchronized (this) {
					fireRemoveHeader = man.remove(header.getName()) != null;
				}
				if (fireRemoveHeader) {
					setDirty(true);
					fireModelChanged(new ModelChangedEvent(this, ModelChangedEvent.REMOVE_HEADER, header.getName(), null));
				}
			} else {
				synchronized (this) {
					man.put(header.getName(), header);
				}
				setDirty(true);
				ModelChangedEvent e = new ModelChangedEvent(this, ModelChangedEvent.SET_HEADER, header.getName(), value);
				fireModelChanged(e);
			}
		} finally {
			header.setDirty(false);
		}
	}

	/**
	 * Adds the listener to listen for manifest changes.
	 * 
	 * @param listener
	 *            IModelListener
	 */
	public void addModelListener(IModelListener listener) {
		listenerList.add(listener);
	}

	/**
	 * Removes listener for manifest changes.
	 * 
	 * @param listener
	 *            IModelListener
	 */
	public void removeModelListener(IModelListener listener) {
		listenerList.remove(listener);
	}

	public void dispose() {
		synchronized (this) {
			man.clear();
		}
		setDirty(false);
		listenerList.clear();
	}

	/**
	 * Returns at once when the manifest flag is set. Otherwise it scans the headers under the lock
	 * and stops at the first dirty one.
	 */
	public boolean isDirty() {
		boolean isDirty = this.isDirty;
		if (isDirty)
			return true;
		synchronized (this) {
			for (Iterator iterator = man.values().iterator(); iterator.hasNext(); ) {
				ManifestHeader header = (ManifestHeader) iterator.next();
				isDirty |= header.isDirty();
				if (isDirty)
					return true;
			}
		}
		return isDirty;
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean exists() {
		return file.exists();
	}

	public void save(IProgressMonitor monitor, boolean force) throws CoreException {
		// All dirty flags are cleared first, so a save with force false, or with no headers, only
		// marks the model clean and writes nothing.
		setDirty(false);
		synchronized (this) {
			for (ManifestHeader header : man.values())
				header.setDirty(false);
			if (man.isEmpty())
				return;
		}

		if (!force)
			return;

		StringBuilder buffer = new StringBuilder(1024);
		format(buffer);
		try {
			// The text is encoded as UTF-8 before it is handed to SubsystemUtil for writing.
			byte[] bytes = buffer.toString().getBytes("UTF8"); //$NON-NLS-1$
			SubsystemUtil.saveFile(file, new ByteArrayInputStream(bytes), monitor);
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Writes each header as its name, ": " and its value, with "\n" as the line delimiter and a
	 * newline after each header. The last newline is then dropped, so headers A=1 and B=2 give "A:
	 * 1\nB: 2".
	 */
	public void format(StringBuilder buffer) throws CoreException {
		synchronized (this) {
			for (ManifestHeader header : man.values()) {
				buffer.append(header.getName()).append(':').append(' ');
				header.serializeValue(buffer, "\n"); //$NON-NLS-1$
				buffer.append('\n');
			}
		}
		if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '\n')
			buffer.deleteCharAt(buffer.length() - 1);
	}

	@Override
	public int hashCode() {
		// Identity depends only on the backing file; header contents play no part, so two loads of
		// the same file compare equal.
		return file.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SubsystemManifest))
			return false;
		return file.equals(((SubsystemManifest) obj).file);
	}

	/**
	 * The flags are copied and each header is cloned into the new map. Listeners are not copied,
	 * so the clone starts with none.
	 */
	public ISubsystemManifest clone() {
		SubsystemManifest res = new SubsystemManifest(file);
		res.isDirty = isDirty;
		res.isValid = isValid;
		synchronized (this) {
			for (ManifestHeader header : man.values())
				res.man.put(header.getName(), header.clone());
		}
		return res;
	}

	void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	private void fireModelChanged(final ModelChangedEvent event) {
		// The listeners are read into an array before any call, so listeners added or removed
		// during dispatch do not affect this round.
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			// Final copies are needed so the anonymous runnable can capture the loop index and the
			// array.
			final int index = i;
			final Object[] listeners2 = listeners;
			SafeRunner.run(new ISafeRunnable() {

				public void run() throws Exception {
					((IModelListener) listeners2[index]).modelChanged(event);
				}

				// A listener that throws is logged through SafeRunner, and the remaining listeners
				// are still notified.
				public void handleException(Throwable e) {
					BuilderPlugin.error(e.getMessage(), e);
				}
			});
		}
	}
}

/*
 * Exposes a script component's id and name attributes and returns its parent as the image
 * description. Equality and hashing use only the attribute map, so two scripts with the same
 * attributes are equal whatever their parent or location.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.model.ScriptModel;
import com.zalnoren.tools.builder.spi.ComponentBase;

public final class ScriptModelImpl extends ComponentBase implements ScriptModel {
	public ScriptModelImpl() {
		super("com.zalnoren.tools.builder.script", null); //$NON-NLS-1$
	}

	public ScriptModelImpl(ScriptComponent model) {
		super(model);
	}

	public ScriptModelImpl(ComponentBase element) {
		super(element);
	}

	public String getId() {
		return (String) getAttribute("com.zalnoren.tools.builder.idAttribute"); //$NON-NLS-1$
	}

	public String getName() {
		return (String) getAttribute("com.zalnoren.tools.builder.nameAttribute"); //$NON-NLS-1$
	}

	public ImageDescription getImageDescription() {
		return (ImageDescription) getParent();
	}

	/**
	 * Depends on the attribute map alone, matching what equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + getAttributes().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ScriptModelImpl))
			return false;
		ScriptModelImpl other = (ScriptModelImpl) obj;
		if (!getAttributes().equals(other.getAttributes()))
			return false;
		return true;
	}
}

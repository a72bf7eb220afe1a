/*
 * Keeps an ordered, duplicate-free list of component models in memory and exposes it as plain
 * components, either all of them or only those of a requested type. The list is the only state:
 * addComponent and removeComponent change it, and both getComponents methods read it. Each read
 * builds a fresh list, so callers can change the result without touching the model. The remaining
 * members keep no state and do not use the list.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.model.ValidationStatus;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

final class ParImageDescriptionModel implements ImageDescriptionModel {

    /**
     * Backing list in insertion order; addComponent rejects any model already present (by equals),
     * so each model appears at most once.
     */
    private final List<ComponentModel> components;

    public ParImageDescriptionModel() {
        components = new ArrayList<ComponentModel>();
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.builder.model.ImageDescriptionModel#getName()
     */
    public String getName() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.builder.model.ImageDescriptionModel#getComponents()
     */
    public List<Component> getComponents() {
        // Copies into a new list sized to the current count, so the caller gets a snapshot typed
        // as Component that later adds or removes do not affect.
        List<Component> result = new ArrayList<Component>(components.size());
        result.addAll(components);
        return result;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.builder.model.ImageDescriptionModel#getComponents(java.lang.Class)
     */
    public <T extends Component> List<T> getComponents(Class<T> aType) {
        // Filters by runtime type and keeps the list order, e.g. [A, B, C] where only A and C are
        // instances of aType yields [A, C]; a null entry never matches because isInstance(null) is
        // false.
        List<T> result = new ArrayList<T>();
        for (Component component : components) {
            if (aType.isInstance(component)) {
                result.add(aType.cast(component));
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.builder.model.ImageDescriptionModel#validate()
     */
    public void validate() {
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.builder.model.ImageDescriptionModel#getStatus()
     */
    public List<ValidationStatus> getStatus() {
        return null;
    }

    public <T> T getAttribute(String aName) {
        return null;
    }

    public Map<String, Object> getAttributes() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.builder.model.ImageDescriptionModel#getLocation()
     */
    public String getLocation() {
        return null;
    }

    public IStatus save(OutputStream aOut) {
        return null;
    }

    public void setName(String aName) {
    }

    public void addComponent(ComponentModel aComponent) {
        // -1 is the sentinel that tells the two-argument overload to append at the end.
        addComponent(aComponent, -1);
    }

    public void addComponent(ComponentModel aComponent, int aPosition) {
        // A model that is already present (per equals) is ignored outright, so it keeps its
        // current position even when a different aPosition is passed.
        if (components.contains(aComponent)) {
            return;
        }
        // Any other position goes to List.add(int, E), which shifts later entries right; with two
        // entries, position 2 appends, while 3 or a negative value other than -1 throws
        // IndexOutOfBoundsException.
        if (aPosition != -1) {
            components.add(aPosition, aComponent);
        } else {
            components.add(aComponent);
        }
    }

    public void swapComponents(ComponentModel aComponent1, ComponentModel aComponent2) {
    }

    public void removeComponent(ComponentModel aComponent) {
        // Removes the first equal entry and does nothing if none matches; since duplicates are
        // never added, at most one entry can match.
        components.remove(aComponent);
    }

    public List<ComponentModel> listComponentModels() {
        return null;
    }

    public void executeOperation(ModelChangedEvent aEvent, boolean aReverse) {
    }

    public void addModelListener(ModelListener aListener) {
    }

    public void removeModelListener(ModelListener aListener) {
    }

    public void execute(ModelProcessor aProcessor) {
    }

    public <T> void setAttribute(String aName, T aValue) {
    }
}

/*
 * Holds an object's changed flag, which DynamicProperty.setValue turns on.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean changed;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}

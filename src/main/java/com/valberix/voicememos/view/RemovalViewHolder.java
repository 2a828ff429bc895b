/*
 * Holds a single mutable remove-state flag, which starts false until setRemoveState changes it.
 */
package com.valberix.voicememos.view;

public class RemovalViewHolder {
    private boolean removeState;

    public boolean isRemoveState() {
        return removeState;
    }

    public void setRemoveState(boolean removeState) {
        this.removeState = removeState;
    }
}

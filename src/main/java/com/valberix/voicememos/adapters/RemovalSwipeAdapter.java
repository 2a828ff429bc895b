/*
 * Base for list adapters whose rows can be swiped into a removable state that shows a delete
 * button. It records which positions are in that state and attaches a
 * RemovalSwipeAnimationTouchListener to the list. Subclasses render that state through
 * enableDeleteButton and drop rows through removeItem.
 */
package com.valberix.voicememos.adapters;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valberix.voicememos.listeners.RemovalSwipeAnimationTouchListener;

import java.util.ArrayList;
import java.util.List;

public abstract class RemovalSwipeAdapter extends BaseAdapter {
    protected Context mContext;
    protected ListView listView;
    protected RemovalSwipeAnimationTouchListener onTouchListener;

    private List<Integer> removableStates = new ArrayList<Integer>();

    public abstract void enableDeleteButton(View view, boolean enable);
    public abstract void removeItem(int position);

    /**
     * Example: prev 3 and position 5 stores 4; prev 5 and position 2 stores 2; equal values store
     * nothing. Duplicates are kept until cleanRemovableStates.
     */
    public void putToRemovableState(int prev, int position) {
        if (prev < position) {
            removableStates.add(position - 1);
        } else if (prev != position) {
            removableStates.add(position);
        }
    }

    public boolean isInRemovableState(int position) {
        return removableStates.contains(position);
    }

    public void cleanRemovableStates() {
        removableStates.clear();
    }

    /**
     * Set listview reference
     */
    public void setListView(ListView listView) {
        this.listView = listView;

        this.listView.setAdapter(this);
        // mContext must already be set by the subclass, because the touch listener is built with
        // it here.
        this.onTouchListener = new RemovalSwipeAnimationTouchListener(mContext, listView, this);
    }
}

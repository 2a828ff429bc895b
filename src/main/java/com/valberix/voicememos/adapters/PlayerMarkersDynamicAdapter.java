/*
 * Builds mark rows straight into a given ViewGroup instead of going through a list view, with no
 * view reuse. onStart and setList clear the container and inflate one row per mark. addItem
 * appends a mark to the list and inflates only its row. The container therefore holds one child
 * per list entry, as long as only this adapter adds to it.
 */
package com.valberix.voicememos.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valberix.voicememos.R;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.utils.MediaUtil;
import com.valberix.voicememos.view.ColorTint;

import java.util.List;

public class PlayerMarkersDynamicAdapter {
    /**
     * Kept by reference, so addItem also grows the list the caller passed in.
     */
    private List<PlayerMark> list;
    private Context context;
    private ViewGroup parent;

    public PlayerMarkersDynamicAdapter(Context context, ViewGroup parent, List<PlayerMark> list) {
        this.context = context;
        this.parent = parent;
        this.list = list;
    }

    public void setDataViews() {
        for (int i = 0; i < list.size(); i++) {
            View view = getView(i);
            parent.addView(view);
        }
    }

    public View getView(int position) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so the caller decides where the row is added.
        View view = inflater.inflate(R.layout.player_marker_list_item, parent, false);

        PlayerMark playerMark = list.get(position);

        TextView playerMarkerTextView = (TextView) view.findViewById(R.id.playerMarkerTextView);
        TextView markerTimeTextView = (TextView) view.findViewById(R.id.markerTimeTextView);

        playerMarkerTextView.setText(playerMark.getTitle());
        markerTimeTextView.setBackgroundColor(playerMark.getColor());

        // Same contrast rule as the basic adapter: white text on dark colors, dark grey otherwise.
        if (ColorTint.isColorDark(playerMark.getColor())) {
            markerTimeTextView.setTextColor(Color.WHITE);
        } else {
            markerTimeTextView.setTextColor(parent.getContext().getResources().getColor(R.color.darkGrey));
        }

        markerTimeTextView.setText(MediaUtil.mediaHoursTime(playerMark.getMilliseconds()));

        return view;
    }

    public void onStart() {
        // Removes every child of the container, including any the adapter did not add, before
        // rebuilding the rows.
        parent.removeAllViews();
        setDataViews();
    }

    public void setList(List<PlayerMark> list) {
        this.list = list;
        onStart();
    }

    public void addItem(PlayerMark playerMark) {
        list.add(playerMark);

        // The new mark is last, so its index is size minus one; for example, with two marks
        // already present the new row is built from index 2.
        View marker = getView(list.size() - 1);
        parent.addView(marker);
    }
}

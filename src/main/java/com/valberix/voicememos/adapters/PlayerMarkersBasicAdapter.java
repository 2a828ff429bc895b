/*
 * Adapts a list of marks to list rows, each showing a title and a time cell. The time cell takes
 * the mark's color as its background, with white text on dark colors and dark grey text otherwise.
 * Inflated rows are reused through a ViewHolder stored in each view's tag.
 */
package com.valberix.voicememos.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valberix.voicememos.R;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.utils.MediaUtil;
import com.valberix.voicememos.view.ColorTint;

import java.util.ArrayList;
import java.util.List;

public class PlayerMarkersBasicAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 until setList is called.
     */
    private List<PlayerMark> list = new ArrayList<>();

    public PlayerMarkersBasicAdapter() {
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is allocated on every call but only filled when a new row is inflated; a reused
        // row takes its holder from the tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.player_marker_basic_list_item, parent, false);

            holder.playerMarkerTextView = (TextView) convertView
                    .findViewById(R.id.playerMarkerTextView);
            holder.markerTimeTextView = (TextView) convertView
                    .findViewById(R.id.markerTimeTextView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlayerMark playerMark = list.get(position);

        holder.markerTimeTextView.setBackgroundColor(playerMark.getColor());
        holder.playerMarkerTextView.setText(playerMark.getTitle());

        // Picks the text color for contrast against the mark's background color.
        if(ColorTint.isColorDark(playerMark.getColor())){
            holder.markerTimeTextView.setTextColor(Color.WHITE);
        }else{
            holder.markerTimeTextView.setTextColor(parent.getContext().getResources().getColor(R.color.darkGrey));
        }

        holder.markerTimeTextView.setText(MediaUtil.mediaHoursTime(playerMark.getMilliseconds()));

        return convertView;
    }

    public void setList(List<PlayerMark> list) {
        // The list is kept by reference; later changes made directly by the caller are only shown
        // after another notifyDataSetChanged.
        this.list = list;
        this.notifyDataSetChanged();
    }

    class ViewHolder {
        TextView playerMarkerTextView;
        TextView markerTimeTextView;
    }
}

/*
 * Shows VoiceRecord rows with a title, duration, creation date and a play or pause icon. A boolean
 * array, isPlaying, runs parallel to the record list. setList and updatePlayingPosition rebuild it
 * so that at most one row is marked as playing. Clicking an icon reports the row position to the
 * context, which must implement OnRecordClickListener. Clicking the delete button reports to
 * OnRemoveItemListener and then animates the row away.
 */
package com.valberix.voicememos.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberix.voicememos.R;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.utils.FormatterUtil;
import com.valberix.voicememos.utils.MediaUtil;
import com.valberix.voicememos.view.RemovalViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoiceRecordListAdapter extends RemovalSwipeAdapter{
	private List<VoiceRecord> list = new ArrayList<VoiceRecord>();
	/* player */
	private ImageView currentPlayingImageView = null;
	/**
	 * Null until setList runs, so getView must not be called before that; removeItem keeps it the
	 * same length as list.
	 */
	private boolean[] isPlaying;
	/* listeners */
	private OnRecordClickListener onRecordClickListener;
	private OnRemoveItemListener onRemoveItemListener;

	public VoiceRecordListAdapter(Context context) {
		this.mContext = context;

		// If the context does not implement the interface, the cast fails and is rethrown with a
		// message naming the context.
		try {
			this.onRecordClickListener = (OnRecordClickListener) mContext;
		} catch (ClassCastException e) {
			throw new ClassCastException(mContext.toString() + " must implement OnRecordClickListener");
		}
	}

	private class ViewHolder extends RemovalViewHolder {
		TextView tvFileName;
		TextView tvFileDuration;
		ImageView ivFileIcon;
		TextView dateTextView;
		View deleteButton;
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
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// This fresh holder is only kept for newly inflated rows; recycled rows use the holder
		// stored in their tag.
		ViewHolder viewHolder = new ViewHolder();

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.voice_task_list_item, null);

			viewHolder.tvFileName = (TextView) view.findViewById(R.id.row_audio_list_item_tv_file_name);
			viewHolder.tvFileDuration = (TextView) view.findViewById(R.id.row_audio_list_item_tv_file_size);
			viewHolder.ivFileIcon = (ImageView) view.findViewById(R.id.row_audio_list_item_iv_img);
			viewHolder.dateTextView = (TextView) view.findViewById(R.id.dateTextView);
			viewHolder.deleteButton = view.findViewById(R.id.deleteButton);

			viewHolder.setRemoveState(false);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		/* set view parameters */
		VoiceRecord record = list.get(position);
		viewHolder.tvFileName.setText(record.getTitle());
		viewHolder.tvFileDuration.setText(MediaUtil.mediaHoursTime(record.getDuration()));
		viewHolder.dateTextView.setText(FormatterUtil.getSystemDateTimeFormat(mContext).format(record.getCreatedAt()));

		// Recomputed on every bind because recycled views carry the removal state of whichever row
		// used them before.
		if (isInRemovableState(position)) {
			viewHolder.setRemoveState(true);
		} else {
			viewHolder.setRemoveState(false);
		}

		enableDeleteButton(view, viewHolder.isRemoveState());

		/* Updating icons */
		if (!isPlaying[position]) {
			viewHolder.ivFileIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_audio_play));
		} else {
			viewHolder.ivFileIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_audio_pause));
		}

		viewHolder.ivFileIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get image view
				setCurrentPlayingImageView((ImageView) v);
				// on record click listener
				onRecordClickListener.onRecordClick(position);
			}
		});
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener hears of the removal first; the row is then found by id, which
				// works because getView sets each row's id to its position.
				onRemoveItemListener.removeItem(position);
				// get reference to row that you want to animate and delete
				View rowView = listView.findViewById(position);

				// animate the removal
				onTouchListener.animateRemoval(listView, rowView);

				// disable delete button
				enableDeleteButton(rowView, false);
			}
		});

		view.setId(position);
	    view.setOnTouchListener(onTouchListener);

		return view;
	}

	/**
	 * Change drawable icon after completion playing
	 */
	public void changeFileAfterCompletion(int filePosition) {
		// Clears the flag and resets the icon of the last clicked view, which must have been set
		// by an earlier icon click.
		isPlaying[filePosition] = false;
		setCurrentImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_audio_play));
		notifyDataSetChanged();
	}

	public void setList(List<VoiceRecord> list, VoiceRecord recordToPlay) {
		this.list = list;
		isPlaying = new boolean[list.size()];

		reDrawItems(recordToPlay);

		notifyDataSetChanged();
	}

	private void reDrawItems(VoiceRecord recordToPlay) {
		int playingIndex = -1;
		if (recordToPlay != null) {
			playingIndex = list.indexOf(recordToPlay);
		}
		
		isPlaying = new boolean[list.size()];

		for (int i = 0; i < isPlaying.length; i++) {
			// Example: three records with recordToPlay at index 1 give [false, true, false]; a
			// null or absent record gives all false.
			isPlaying[i] = (i == playingIndex);
		}
	}

	/**
	 * Update playing position
	 * @param recordToPlay - record to be played
	 */
	public void updatePlayingPosition(VoiceRecord recordToPlay) {
		reDrawItems(recordToPlay);

		notifyDataSetChanged();
	}

	public boolean getIsPlaying(int position) {
		return isPlaying[position];
	}

	public void setIsPlaying(int position, boolean isPlaying) {
		// Positions outside the array are ignored.
		if (this.isPlaying.length > position) {
			this.isPlaying[position] = isPlaying;
		}
	}
	
	/**
	 * Set current image view
	 */
	public void setCurrentPlayingImageView(ImageView currentPlayingImageView) {
		this.currentPlayingImageView = currentPlayingImageView;
	}
	/**
	 * Set drawable resource
	 */
	public void setCurrentImageDrawable(Drawable d) {
		this.currentPlayingImageView.setImageDrawable(d);
	}

	@Override
	public void enableDeleteButton(View view, boolean isInRemoval) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		viewHolder.setRemoveState(isInRemoval);

		if (isInRemoval) {
			viewHolder.deleteButton.setVisibility(View.VISIBLE);
			viewHolder.ivFileIcon.setVisibility(View.GONE);
			viewHolder.tvFileDuration.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.deleteButton.setVisibility(View.GONE);
			viewHolder.ivFileIcon.setVisibility(View.VISIBLE);
			viewHolder.tvFileDuration.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void removeItem(int position) {
		// The playing flags after the removed row move up with their rows.
		list.remove(position);
		// Example: flags [F, T, F, F] with row 0 removed leave a list of 3; copying 3 flags from
		// index 1 gives [T, F, F, F], and truncating gives [T, F, F].
		System.arraycopy(isPlaying, position + 1, isPlaying, position, list.size() - position);
		isPlaying = Arrays.copyOf(isPlaying, list.size());
		notifyDataSetChanged();
	}

	public void removeItem(VoiceRecord record) {
		int index = list.indexOf(record);
		// Records not in the list are ignored.
		if (index >= 0) {
			removeItem(index);
		}
	}
	/**
	 * LISTENERS AND INTERFACES
	 */

	public interface OnRecordClickListener {
		void onRecordClick(int position);
	}
	public interface OnRemoveItemListener {
		void removeItem(int position);
	}
	public void setOnRemoveItemListener(OnRemoveItemListener listener) {
		this.onRemoveItemListener = listener;
	}
}

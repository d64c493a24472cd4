/*
 * Binds a Playlist to a RecyclerView, reading each row's item, current index and playerState from
 * the playlist at bind time, so after changing those a caller must notify the adapter to redraw.
 * setPlaylist swaps the list and redraws every row. Each ViewHolder looks up its row index only
 * when an event arrives, through getAdapterPosition, so taps and menus follow rows that have
 * moved.
 */
package com.cyrevik.bestadhan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item. The current row is activated, its title bold, and its icon shows
 * the player state. A tap reports the row's index; a long press opens the row's context menu,
 * whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuProvider {
		void populateContextMenu(ContextMenu menu, int index);
	}

	/**
	 * May be null; getItemCount then reports no rows.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final ContextMenuProvider menuProvider;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, ContextMenuProvider menuProvider, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuProvider = menuProvider;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getItem gives null outside 0..size()-1, so this relies on position staying within the
		// count getItemCount last reported.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// A null or empty description uses GONE, so the row takes no space for it.
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// Zero means no icon: only the current row in Preparing, Playing or Paused gets one; the
		// current row while Stopped keeps zero.
		int icon = 0;
		if(current && playlist.playerState != null) {
			switch(playlist.playerState) {
				case Preparing:
				case Playing:
					icon = R.drawable.ic_play_arrow_black_24dp;
					break;
				case Paused:
					icon = R.drawable.ic_pause_black_24dp;
					break;
				default:
					break;
			}
		}
		// INVISIBLE rather than GONE keeps the icon's space; a recycled holder keeps its old image
		// but it stays hidden.
		if(icon != 0) holder.state.setImageResource(icon);
		holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View view) {
			super(view);
			title = (TextView)view.findViewById(R.id.item_title);
			description = (TextView)view.findViewById(R.id.item_description);
			state = (ImageView)view.findViewById(R.id.item_state);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION when the holder has no current adapter position; the tap is then
			// dropped.
			int index = getAdapterPosition();
			if(index != RecyclerView.NO_POSITION && clickListener != null) clickListener.onItemClick(index);
		}

		@Override
		public boolean onLongClick(View view) {
			// Returns whether a menu was shown, marking the long press consumed; showing it calls
			// onCreateContextMenu below to fill it.
			return view.showContextMenu();
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int index = getAdapterPosition();
			if(index != RecyclerView.NO_POSITION && menuProvider != null) menuProvider.populateContextMenu(menu, index);
		}
	}
}

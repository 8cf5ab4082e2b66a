package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. Each row (the screen's R.layout.audio_list_row_audioNNN, with
 * the ids row_state, row_title and row_description) shows the track's title and description;
 * the playlist's current track is marked (activated row, bold title, an icon and content
 * description for playlist.playerState). A tap goes to the ItemClickListener; a long press opens
 * the row's context menu, where the adapter adds the cache and player items of groups 11 to 19
 * (item id = position), then hands the menu to the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** Context menu groups added here; the screens' onContextItemSelected handles them. */
	public static final int MENU_DOWNLOAD_AND_PLAY = 11;
	public static final int MENU_DOWNLOAD = 12;
	public static final int MENU_CANCEL_DOWNLOAD = 13;
	public static final int MENU_PLAY = 14;
	public static final int MENU_PLAY_DOWNLOADED = 15;
	public static final int MENU_PAUSE = 16;
	public static final int MENU_STOP = 17;
	public static final int MENU_REWIND = 18;
	public static final int MENU_DELETE_DOWNLOAD = 19;

	private final Context context;

	private final ItemClickListener itemClickListener;

	private final ContextMenuListener contextMenuListener;

	private final int rowLayout;

	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist (or the same one, changed) and redraws every row. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at a position; null without a playlist or out of range. */
	public AudioItem getItem(int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
		return new ViewHolder(row);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = item != null ? item.title : null;
		String description = item != null ? item.description : null;
		boolean current = item != null && playlist.isCurrentIndex(position);

		holder.itemView.setActivated(current);
		if (holder.titleView != null) {
			holder.titleView.setText(title != null && title.length() > 0
					? title
					: context.getString(R.string.track_has_no_title));
			holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.descriptionView != null) {
			boolean hasDescription = description != null && description.length() > 0;
			holder.descriptionView.setText(hasDescription ? description : "");
			holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
		if (holder.stateView != null) {
			if (current) {
				AudioService.PlayerState state = playlist.playerState;
				holder.stateView.setImageResource(getStateIcon(state));
				holder.stateView.setContentDescription(context.getString(getStateText(state)));
				holder.stateView.setVisibility(View.VISIBLE);
			} else {
				holder.stateView.setImageDrawable(null);
				holder.stateView.setContentDescription(null);
				holder.stateView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private static int getStateIcon(AudioService.PlayerState state) {
		if (state == AudioService.PlayerState.Playing) {
			return R.drawable.ic_play_24dp;
		}
		if (state == AudioService.PlayerState.Paused) {
			return R.drawable.ic_pause_24dp;
		}
		if (state == AudioService.PlayerState.Preparing) {
			return R.drawable.ic_preparing_24dp;
		}
		return R.drawable.ic_stop_24dp;
	}

	private static int getStateText(AudioService.PlayerState state) {
		if (state == AudioService.PlayerState.Playing) {
			return R.string.row_state_playing;
		}
		if (state == AudioService.PlayerState.Paused) {
			return R.string.row_state_paused;
		}
		if (state == AudioService.PlayerState.Preparing) {
			return R.string.row_state_preparing;
		}
		return R.string.row_state_stopped;
	}

	/**
	 * Adds the items of groups 11 to 19 that apply to the row's track: the cache items for a
	 * downloadable track, play for any track, pause and stop for the current track while the
	 * player has it, rewind for any track that is not a live stream. Their order places them after
	 * the screen's own items (order 0).
	 */
	private void addItems(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		boolean downloadable = item.isDownloadable();
		boolean liveStream = item.type != null && item.type.isLiveStream();
		AudioService.PlayerState state = playlist.playerState;
		boolean current = playlist.isCurrentIndex(position);
		if (downloadable) {
			add(menu, MENU_DOWNLOAD_AND_PLAY, position, R.string.audio_context_menu_download_and_play);
			add(menu, MENU_DOWNLOAD, position, R.string.audio_context_menu_download);
			add(menu, MENU_CANCEL_DOWNLOAD, position, R.string.audio_context_menu_cancel_download);
		}
		add(menu, MENU_PLAY, position, R.string.audio_context_menu_play);
		if (downloadable) {
			add(menu, MENU_PLAY_DOWNLOADED, position, R.string.audio_context_menu_play_downloaded);
		}
		if (current && state == AudioService.PlayerState.Playing) {
			add(menu, MENU_PAUSE, position, R.string.audio_context_menu_pause);
		}
		if (current && state != null && state != AudioService.PlayerState.Stopped) {
			add(menu, MENU_STOP, position, R.string.audio_context_menu_stop);
		}
		if (!liveStream) {
			add(menu, MENU_REWIND, position, R.string.audio_context_menu_rewind);
		}
		if (downloadable) {
			add(menu, MENU_DELETE_DOWNLOAD, position, R.string.audio_context_menu_delete_download);
		}
	}

	private static void add(ContextMenu menu, int group, int position, int title) {
		menu.add(group, position, group, title);
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;

		final TextView descriptionView;

		final ImageView stateView;

		ViewHolder(View row) {
			super(row);
			titleView = (TextView) row.findViewById(R.id.row_title);
			descriptionView = (TextView) row.findViewById(R.id.row_description);
			stateView = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
				itemClickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			addItems(menu, position);
			if (contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}

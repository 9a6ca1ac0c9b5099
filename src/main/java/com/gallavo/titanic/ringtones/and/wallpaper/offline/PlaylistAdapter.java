/*
 * Binds a Playlist to RecyclerView rows and sends row taps and context-menu creation to two
 * listeners. getItemCount and getItem treat a null playlist as empty. setPlaylist swaps the data
 * and redraws every row, which is also how the bold mark on the current track moves. Each
 * TrackViewHolder finds its two text views once and registers itself as its row's click and
 * context-menu listener.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track in bold. A tap
 * or a long press on a row goes to the screen with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface PlaylistItemClickListener {
        void onItemSelected(int index);
    }

    public interface PlaylistMenuListener {
        void onCreateItemMenu(ContextMenu menu, int index);
    }

    private final PlaylistItemClickListener clickListener;
    private final PlaylistMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // rowLayout must contain views with the ids title and description. attachToRoot is false
        // because RecyclerView adds the row itself.
        return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind, bold or normal, because a recycled view may still
        // carry the bold from its previous position.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows moves made since binding. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed, and that value is
            // passed on as it is.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Shows the saved playback history in a RecyclerView that switches between a list and a grid, and
 * starts the player for a tapped entry. The entries list is shared state: the inner adapter fills
 * it from HistoryStore when it is built and again on every onResume, and the fragment reads it to
 * play or share an item. Deleting one entry or clearing all edits that list and writes it back
 * through HistoryStore.saveHistory before refreshing the view. Each entry's name is a play URI,
 * and parsePlayUri splits a path and title out of it for row text, thumbnails and sharing.
 * onCreateView must run before onResume or any menu callback, since they use the adapter and
 * layout it creates.
 */
package app.history.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.Host;
import app.media.FileSharer;
import app.media.HistoryStore;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.ParsedPlayUri;
import app.media.ResumePoint;
import app.media.ThemeHelper;
import app.media.UrlParams;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.PlayerIntents;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.SimpleBottomSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment implements Host {

    /**
     * Shared by the fragment and HistoryAdapter, and adapter positions index straight into it.
     * reload assigns a new list here rather than refilling the old one, so keep no other reference
     * to it.
     */
    private List<ResumePoint> entries;

    private HistoryAdapter adapter;
    /**
     * Null until onCreateView. Holds the recycler view and the current view type, 0 for list and
     * any other value for grid, which getItemViewType returns for every row.
     */
    private RecyclerViewTypeSwitcher layout = null;

    /**
     * Row taps from the adapter arrive here with the position the row was bound at, and that entry
     * is played.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position, View v) {
            playItem(position);
        }
    };

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    private void showHelpDialog() {
        SimpleBottomSheet helpDialog = new SimpleBottomSheet(getContext()
            , R.layout.dialog_help_history);

        helpDialog.show();
    }

    /**
     * Handles a choice from an entry's popup menu, using the adapter position fixed when the menu
     * was opened. It returns true for every id, unknown ones included, so the popup always treats
     * the click as handled.
     */
    private boolean handleMenuAction(MenuItem item, int position) {
        switch (item.getItemId()) {
            case R.id.action_play:
                playItem(position);
                break;
            case R.id.action_delete:
                // removeItem ignores out-of-range positions and saves the shortened list to the
                // store.
                adapter.removeItem(position);
                break;
            case R.id.action_shareto:
                // The path is parsed out of the entry name. showItemMenu hides this action
                // when it is not a regular file.
                ResumePoint history = adapter.getItem(position);
                ParsedPlayUri details = new ParsedPlayUri();
                UrlParams.parsePlayUri(history.getName(), details);
                File file = new File( details.path );

                FileSharer.shareFile(getActivity(), file);
                break;
        }

        return true;
    }
    /**
     * Builds the per-entry popup from cm_playhistory, anchored to the row's more button and
     * aligned to the end side.
     */
    private void showItemMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.cm_playhistory, menu);

        ResumePoint history = adapter.getItem( position );
        ParsedPlayUri details = new ParsedPlayUri();
        UrlParams.parsePlayUri(history.getName(), details);
        File file = new File( details.path );

        // Share is offered only when MediaUtils.isFileSafe accepts the parsed path, which is the
        // same path handleMenuAction later passes to FileSharer.
        if ( !MediaUtils.isFileSafe(file) ) {
            MenuItem item = menu.findItem(R.id.action_shareto);
            item.setVisible(false);
        }

        popup.setGravity(Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuAction(item, position);
            }
        });
        popup.show();
    }

    /**
     * Starts the player for one entry. The player intent is chosen from the media type resolved
     * from the entry name, and the link goes under the "fileName" extra.
     */
    private void playItem(int position) {
        ResumePoint item = entries.get(position);

        MediaType itemType = MediaUtils.resolvePathMediaType( item.getName() );
        if(itemType == MediaType.IMAGE){ // Treat 'Image' type as 'Video' type
            itemType = MediaType.VIDEO;
        }

        Intent intent = PlayerIntents.createIntent(getActivity(), itemType);

        String playLink = item.getName();

        // Play params are appended only when both duration and position are positive. For example,
        // duration 0 with position 5000 plays the bare name from the start. The long position is
        // cast to int.
        if(item.getDuration() > 0 && item.getPosition() > 0)
            // resume from the saved position
            playLink = UrlParams.appendPlayParams(playLink, 0, (int)item.getPosition(), null);

        Bundle bundle = new Bundle();
        try{
            bundle.putString("fileName", playLink);
        }catch(Exception e){
            e.printStackTrace();
        }


        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Re-reads the store each time the fragment resumes, so the list matches what HistoryStore
     * holds now rather than what was loaded when the view was created.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.reload();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // clear() drops items already placed in the menu before mn_playhistory is inflated, so
        // only this fragment's actions show.
        menu.clear();
        inflater.inflate(R.menu.mn_playhistory, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching. The recycler view is reached through the
        // RecyclerViewTypeSwitcher that wraps this root.
        View view = inflater.inflate(R.layout.fm_playhistory, container, false);
        layout = new RecyclerViewTypeSwitcher(view);

        adapter = new HistoryAdapter(getContext());
        layout.getRecyclerView().setAdapter( adapter );
        adapter.setClickListener(itemClickListener);

        layout.attachLayoutListener();

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // onHiddenChanged passes true when the fragment is hidden, so this branch runs when it is
        // shown again. The result of isViewTypeChanged is discarded.
        if (!isVisibleToUser) {
            layout.isViewTypeChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clearall:
                adapter.clearAll();
                break;

            case R.id.action_help:
                showHelpDialog();
                break;

            case R.id.action_viewtype:
                layout.toggleViewType();

                // The icon names the other mode. After toggling to list (0) it shows the grid
                // icon; otherwise it shows the list icon.
                if ( layout.getViewType() == 0 ) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }

                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sets the same icon as onOptionsItemSelected. Any exception, such as a null item from
        // findItem or layout not yet created, is swallowed and leaves the icon as it was.
        try {
            MenuItem menuItem = menu.findItem(R.id.action_viewtype);

            if( layout.getViewType() == 0 ) {
                menuItem.setIcon(R.drawable.ic_view_grid);
            } else {
                menuItem.setIcon(R.drawable.ic_view_list);
            }
        } catch (Exception e) {}
    }

    /**
     * Adapter over the fragment's entries list. Its constructor replaces that list with a new one
     * and loads the store into it, so creating a second adapter resets the shared list.
     */
    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ItemViewHolder> {
        private Context context;
        private OnItemClickListener clickListener;

        HistoryAdapter(Context context) {
            HistoryFragment.this.entries = new ArrayList<ResumePoint>();

            this.context = context;

            loadEntries();
        }

        private void loadEntries() {
            HistoryFragment.this.entries.addAll( HistoryStore.loadHistory(context) );
        }

        void removeItem(int position) {
            if ( position < 0 || position >= getItemCount() ) {
                return;
            }

            // The store is saved right after the removal so it matches the list.
            // notifyDataSetChanged then rebinds every row, which also refreshes the positions
            // captured by the click listeners.
            HistoryFragment.this.entries.remove( position );
            HistoryStore.saveHistory(context, HistoryFragment.this.entries);

            notifyDataSetChanged();
        }

        public ResumePoint getItem( int position ) {
            return HistoryFragment.this.entries.get( position );
        }

        /**
         * Binds one row. The title is the parsed title when it is non-empty; otherwise it is the
         * last path segment of the name parsed as a Uri. For example, a name ending in
         * "/movies/clip.mp4" with no title shows "clip.mp4".
         */
        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( clickListener != null ) {
                        clickListener.onItemClick(position, holder.itemView);
                    }
                }
            });

            ResumePoint resumePoint = getItem( position );

            Uri uri = Uri.parse( resumePoint.getName() );
            ParsedPlayUri details = new ParsedPlayUri();
            UrlParams.parsePlayUri(resumePoint.getName(), details);

            if(details.title != null && !details.title.isEmpty())
                holder.titleView.setText(details.title);
            else
                holder.titleView.setText(uri.getLastPathSegment());

            String itemPro = resumePoint.formatProgress();
            holder.descriptionView.setText(itemPro);
            // In list rows (type 0) an empty progress text hides the description. Grid rows always
            // keep it visible.
            if (holder.viewType == 0) {
                if(itemPro.isEmpty())
                    holder.descriptionView.setVisibility(View.GONE);
                else
                    holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setVisibility(View.VISIBLE);
            }

            // The thumbnail loads from the parsed path rather than the full name, using the stored
            // type and a center crop.
            ThumbnailLoader.loadCenterCrop(HistoryFragment.this, Uri.parse(details.path),
                resumePoint.getType(), holder.thumbnailView);

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, position);
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an entry's id shifts when an earlier entry is removed.
            return position;
        }

        @Override
        public int getItemCount() {
            return HistoryFragment.this.entries.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            // Type 0 inflates the list item layout. Any other type inflates a grid layout picked
            // for the current theme from gridItemLayouts.
            int layout;
            if ( viewType == 0 ) {
                layout = R.layout.fm_listview_item;
            } else {
                layout = ThemeHelper.getThemedResource(getContext(), ThemeHelper.gridItemLayouts);
            }

            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

            return new ItemViewHolder(v, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share the switcher's current type, so a change of type applies to every row
            // once rows are created again.
            return layout.getViewType();
        }

        void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        void reload() {
            HistoryFragment.this.entries.clear();
            // The old list is cleared, then the field is pointed at the fresh list that the store
            // returns.
            HistoryFragment.this.entries = HistoryStore.loadHistory(context);

            notifyDataSetChanged();
        }

        /**
         * Saves the now-empty list, so the stored history is wiped as well as the view.
         */
        void clearAll() {
            HistoryFragment.this.entries.clear();
            HistoryStore.saveHistory(context, HistoryFragment.this.entries);

            notifyDataSetChanged();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView descriptionView;
            ImageView thumbnailView;
            ImageButton moreButton;
            /**
             * The type this holder was inflated for, so binding can tell list rows from grid rows.
             */
            int viewType;

            ItemViewHolder(View itemView, int viewType) {
                super(itemView);

                this.viewType = viewType;
                titleView = (TextView) itemView.findViewById(R.id.text_title);
                descriptionView = (TextView) itemView.findViewById(R.id.text_desc);
                thumbnailView = (ImageView) itemView.findViewById(R.id.image_view);
                moreButton = (ImageButton) itemView.findViewById(R.id.button_more);
            }
        }
    }

    /**
     * Callback from adapter rows to the fragment, carrying the bound position and the row view.
     */
    interface OnItemClickListener {
        void onItemClick(int position, View v);
    }
}

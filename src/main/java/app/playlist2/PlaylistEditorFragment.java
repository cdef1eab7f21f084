/*
 * Displays one playlist, given as a MediaFilter, as a RecyclerView of PlaylistGroup rows that
 * switch between a list and a grid layout, with a toolbar for play-all, sort field and sort
 * direction. onCreateView builds the views. onActivityCreated restores the playlist from saved
 * state or arguments, wires the adapter and buttons, then constructs a PlaylistPlaybackPresenter
 * with this fragment. attach stores the presenter and, once a playlist is known, asks it to load.
 * Results return through showItems, which hops onto the UI thread. Sort field, direction and the
 * file-info toggle are stored through PlaylistSort, SortOrder and PrefUtils and re-read whenever
 * buttons or rows are refreshed.
 */
package app.playlist2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.media.FileSharer;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.RemotePlayer;
import app.media.ThemeHelper;
import app.media.TimeUtils;
import app.media.model.MediaFilter;
import app.media2.StoreProvider;
import app.playlist.PlaylistGroup;
import app.sorting.PlaylistSort;
import app.sorting.SortOrder;
import app.storage.StorageHelper;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.SimpleBottomSheet;
import com.dalbefen.nxplayer.widget.ToolbarVisibilityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistEditorFragment extends Fragment implements PlaylistView {

    /**
     * Created in setupList. Click handlers and the presenter calls read its items list directly,
     * so they always see whatever list setItems last stored.
     */
    private PlaylistAdapter adapter;
    private ToolbarVisibilityController toolbar = null;
    private TextView loadingText = null;
    private RecyclerViewTypeSwitcher listWrapper;
    /**
     * Assigned in onActivityCreated. Its type decides which sort fields are offered, whether the
     * info toggle shows, and how thumbnails are loaded.
     */
    private MediaFilter playlist;
    private ImageButton orderButton;
    private Button sortButton;
    /**
     * Set only in attach. onResume, row clicks and thumbnail binding all call through it, so it
     * has to be assigned before those run.
     */
    private PlaylistPresenter presenter;
    /**
     * A row click plays just that one group, using the position captured when the row was bound.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position, View itemView) {
            presenter.playItem(adapter.items.get(position));
        }
    };

    /**
     * Hands the group's first path to StorageHelper.initStorage. The Edit entry that leads here is
     * only added when that path passes MediaUtils.isFileSafe and StorageHelper reports it exists.
     */
    private void editItem(final int index) {
        final String path = adapter.getItem(index).getFirstPath();
        StorageHelper.INSTANCE.initStorage(getContext(), path);
    }

    private void showHelpDialog() {
        SimpleBottomSheet dialog = new SimpleBottomSheet(getContext(), R.layout.dialog_help_playlisteditor);
        dialog.show();
    }

    /**
     * Maps popup entries to actions on the clicked position. It returns true even for ids it does
     * not handle. The Info entry flips the same preference as the options menu does.
     */
    private boolean onItemMenuSelected(MenuItem item, final int clickPos) {
        switch (item.getItemId()) {
            case R.id.action_play:
                presenter.playItem(adapter.items.get(clickPos));
                break;
            case R.id.action_shareto:
                FileSharer.shareFile(getActivity(), new File(adapter.getItem(clickPos).getFirstPath()));
                break;
            case R.id.action_remoteplay:
                playItemRemotely(clickPos);
                break;
            case R.id.action_edit:
                this.editItem(clickPos);
                break;
            case R.id.action_delete:
                presenter.deleteItem(adapter.items, clickPos);
                break;
            case R.id.action_playall:
                presenter.playAll(adapter.items, clickPos);
                break;
            case R.id.action_info:
                toggleFileInfo();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Inflates cm_playlisteditor, then adjusts it per item. A safe file that exists gets an extra
     * Edit entry. A safe file that is missing keeps Share but gets no Edit. A file failing
     * isFileSafe has Share hidden.
     */
    private void showItemMenu(View targetView, final int clickPos) {
        final PopupMenu popup = new PopupMenu(getContext(), targetView);
        MenuInflater inflater = popup.getMenuInflater();
        android.view.Menu menu = popup.getMenu();
        inflater.inflate(R.menu.cm_playlisteditor, menu);

        if (MediaUtils.isFileSafe(new File(adapter.getItem(clickPos).getFirstPath()))) {
            final String path = adapter.getItem(clickPos).getFirstPath();
            if (path != null && StorageHelper.INSTANCE.fileExists(path)) {
                menu.add(0, R.id.action_edit, 0, getString(R.string.edit));
            }
        } else {
            menu.findItem(R.id.action_shareto).setVisible(false);
        }

        popup.setGravity(Gravity.END);
        // The click result of onItemMenuSelected is ignored, and every popup click counts as
        // handled.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onItemMenuSelected(item, clickPos);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Flips the file-info preference, which defaults to true, so the first toggle on a fresh
     * install stores false. notifyDataSetChanged makes onBindViewHolder re-read the flag.
     * invalidateOptionsMenu lets onPrepareOptionsMenu swap the Info title and icon.
     */
    private void toggleFileInfo() {
        boolean visible = PrefUtils.getBoolean2(getContext(), "category.fileinfo.show", true);
        PrefUtils.putBoolean(getContext(), "category.fileinfo.show", !visible);
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Must run after onCreateView, because listWrapper is created there. The adapter is attached
     * to the RecyclerView before the click listener is set.
     */
    private void setupList() {
        adapter = new PlaylistAdapter(getContext());
        listWrapper.getRecyclerView().setAdapter(adapter);
        adapter.setItemClickListener(itemClickListener);
        listWrapper.attachLayoutListener();
    }

    /**
     * Needs toolbar from onCreateView. A null playlist only affects the play-all icon here, but the click
     * handlers and updateSortButton read it unguarded.
     */
    private void setupButtons() {
        ImageButton playAllButton = (ImageButton) toolbar.getLayout().findViewById(R.id.button_playall);
        // Image playlists show a slideshow icon. Every other type, or no playlist at all, gets the
        // play-all icon.
        if (playlist != null && playlist.getSubtype() == MediaType.IMAGE) {
            playAllButton.setImageResource(R.drawable.ic_menu_slideshow_grey);
        } else {
            playAllButton.setImageResource(R.drawable.ic_menu_playall_grey);
        }
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play-all always starts from the first group in the current order.
                presenter.playAll(adapter.items, 0);
            }
        });

        sortButton = (Button) toolbar.getLayout().findViewById(R.id.button_sort);
        orderButton = (ImageButton) toolbar.getLayout().findViewById(R.id.button_order);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on each click. Modified is offered only for audio, video and
                // image playlists, matching what updateSortButton accepts.
                final PopupMenu popupMenu = new PopupMenu(getContext(),
                        sortButton);
                android.view.Menu menu = popupMenu.getMenu();
                menu.add(PlaylistSort.ORIGINAL.getLabel(getContext()));
                menu.add(PlaylistSort.NAME.getLabel(getContext()));
                if (playlist.getType() == MediaType.AUDIO
                        || playlist.getType() == MediaType.VIDEO
                        || playlist.getType() == MediaType.IMAGE) {
                    menu.add(PlaylistSort.MODIFIED.getLabel(getContext()));
                }
                popupMenu.setGravity(Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PlaylistSort sort;
                        // Entries are matched by their label text. Picking the label already on
                        // the button does nothing. Any label that is neither Original nor Name is
                        // taken as Modified.
                        String sortLabel = item.getTitle().toString();
                        if (!sortButton.getText().toString().equals(sortLabel)) {
                            if (sortLabel.equals(PlaylistSort.ORIGINAL.getLabel(getContext()))) {
                                sort = PlaylistSort.ORIGINAL;
                            } else if (sortLabel.equals(PlaylistSort.NAME.getLabel(getContext()))) {
                                sort = PlaylistSort.NAME;
                            } else {
                                sort = PlaylistSort.MODIFIED;
                            }
                            PlaylistSort.Companion.save(getContext(), sort);
                            // Choosing Original also resets the direction to Increase. While
                            // Original is active the order button only changes its icon and never
                            // resorts.
                            if (sort == PlaylistSort.ORIGINAL) {
                                SortOrder.Companion.save(getContext(), "playlist"
                                        , SortOrder.INCREASE);
                            }
                            // The choice is saved before updateSortButton reads it back, so the
                            // button label matches the stored sort when resort runs.
                            updateSortButton();
                            presenter.resort(adapter.items);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any stored direction other than Increase becomes Increase, so the button
                // alternates between the two.
                SortOrder curOrder = SortOrder.Companion.load(getContext(), "playlist");
                if (curOrder == SortOrder.INCREASE) {
                    SortOrder.Companion.save(getContext(), "playlist",
                            SortOrder.DECREASE);
                } else {
                    SortOrder.Companion.save(getContext(), "playlist",
                            SortOrder.INCREASE);
                }
                updateSortButton();
                PlaylistSort sort = PlaylistSort.Companion.load(getContext());
                if (sort != PlaylistSort.ORIGINAL) {
                    presenter.resort(adapter.items);
                }
            }
        });
        // Sets the initial label and direction icon from the stored preferences.
        updateSortButton();
    }

    public static PlaylistEditorFragment newInstance(MediaFilter playlist) {
        PlaylistEditorFragment fragment = new PlaylistEditorFragment();
        Bundle args = new Bundle();
        // onActivityCreated reads this key back only when it gets no saved state.
        args.putParcelable("playlist", playlist);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateItems(List<PlaylistGroup> items, boolean loaded) {
        // Only a loaded result replaces the list; otherwise the current items stay and adapter.notifyDataSetChanged()
        // is called.
        if (loaded) {
            adapter.setItems(items);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the stored sort and direction into the two buttons. For non-media playlists a stored
     * Modified is rewritten to Original. The sort key has no per-playlist part, so this reset also
     * applies afterwards. Example: sort a video playlist by Modified, then open a stream playlist,
     * and the preference becomes Original for both.
     */
    private void updateSortButton() {
        PlaylistSort sort = PlaylistSort.Companion.load(getContext());
        // Sorting by modification time is only offered for media playlists
        switch (playlist.getType()) {
            case AUDIO:
            case VIDEO:
            case IMAGE:
                break;
            default:
                if (sort == PlaylistSort.MODIFIED) {
                    sort = PlaylistSort.ORIGINAL;
                    PlaylistSort.Companion.save(getContext(), PlaylistSort.ORIGINAL);
                }
                break;
        }
        sortButton.setText(sort.getLabel(getContext()));
        // The direction icon is Increase only when that exact value is stored; anything else shows
        // Decrease.
        if (SortOrder.Companion.load(getContext(), "playlist") == SortOrder.INCREASE) {
            orderButton.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        } else {
            orderButton.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the presenter on every resume. presenter has to be non-null here, because only
        // attach assigns it.
        presenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key onActivityCreated checks first, so saved state takes precedence over the arguments.
        outState.putParcelable("playlist", playlist);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops background metadata loading when the fragment leaves the screen. The next setItems
        // starts a fresh preload.
        adapter.cancelPreload();
    }

    /**
     * The presenter builds the URL for the group. The playlist's subtype is passed along so
     * RemotePlayer knows the media kind.
     */
    void playItemRemotely(int adapterPos) {
        new RemotePlayer(getActivity(), presenter.getRemoteUrl(adapter.getItem(adapterPos)), playlist.getSubtype()).start();
    }

    /**
     * Loading is requested only when playlist is already set. onActivityCreated reads the playlist
     * before it constructs the presenter, so the playlist is known by the time the presenter
     * exists.
     */
    @Override
    public void attach(PlaylistPresenter presenter) {
        this.presenter = presenter;
        getArguments();
        if (playlist != null) {
            this.presenter.loadPlaylist(playlist);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated fragment takes the playlist from saved state. A fresh one falls back to the
        // newInstance arguments.
        if (savedInstanceState != null) {
            playlist = savedInstanceState.getParcelable("playlist");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                playlist = args.getParcelable("playlist");
            }
        }
        // The adapter and buttons are set up before the presenter is constructed. That way
        // anything the presenter does through this view finds them in place.
        setupList();
        setupButtons();
        new PlaylistPlaybackPresenter(StoreProvider.getStore(getActivity().getApplicationContext()), this,
                getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any host items before this fragment's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.mn_playlisteditor, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list wrapper, loading label and toolbar controller that setupList,
        // setupButtons and showItems depend on later.
        View root = inflater.inflate(R.layout.fm_playlisteditor, container, false);
        listWrapper = new RecyclerViewTypeSwitcher(root);
        loadingText = (TextView) root.findViewById(R.id.text_loading);
        setHasOptionsMenu(true);
        LinearLayout toolbarLayout = root.findViewById(R.id.layout_toolbar);
        toolbar = new ToolbarVisibilityController(toolbarLayout, "playlisteditor");
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Switches between list and grid, then sets the icon to offer the other mode.
            // invalidateOptionsMenu re-runs onPrepareOptionsMenu, which also re-evaluates whether
            // Info is shown.
            case R.id.action_viewtype:
                listWrapper.toggleViewType();
                // Type 0 uses the list row layout (see onCreateViewHolder), so the icon offers the grid.
                if (listWrapper.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_toolbar:
                toolbar.toggleVisibility();
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_info:
                toggleFileInfo();
                break;
            case R.id.action_help:
                showHelpDialog();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void showItems(final List<PlaylistGroup> items, final boolean loaded) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingText.setVisibility(View.GONE);
                    updateItems(items, loaded);
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Brings icons and titles in line with the current view type, toolbar visibility and
        // file-info preference each time the menu is prepared.
        try {
            MenuItem menuItem = menu.findItem(R.id.action_viewtype);
            if (listWrapper.getViewType() == 0) {
                menuItem.setIcon(R.drawable.ic_view_grid);
            } else {
                menuItem.setIcon(R.drawable.ic_view_list);
            }
            menuItem = menu.findItem(R.id.action_toolbar);
            // A visible toolbar offers Hide, a hidden one offers Show.
            if (toolbar.isVisible()) {
                menuItem.setIcon(R.drawable.ic_expand_less);
                menuItem.setTitle(R.string.hidetoolbar);
            } else {
                menuItem.setIcon(R.drawable.ic_expand_more);
                menuItem.setTitle(R.string.showtoolbar);
            }
            menuItem = menu.findItem(R.id.action_info);
            // Info toggle is hidden in list view and for audio and stream playlists. onBindViewHolder only
            // applies it to video and image grid rows.
            if (listWrapper.getViewType() == 0
                    || playlist.getType() == MediaType.AUDIO
                    || playlist.getType() == MediaType.STREAM) {
                menuItem.setVisible(false);
            } else {
                menuItem.setVisible(true);
                boolean visible = PrefUtils.getBoolean2(getContext(), "category.fileinfo.show", true);
                if (visible) {
                    menuItem.setTitle(R.string.hidefileinfo);
                    menuItem.setIcon(R.drawable.ic_menu_hide_info);
                } else {
                    menuItem.setTitle(R.string.showfileinfo);
                    menuItem.setIcon(R.drawable.ic_menu_show_info);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds the current groups, inflates a list or grid row according to the wrapper's view type,
     * and starts a metadata preload for each new list.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistItemViewHolder> {
        private Context context;
        private PreloadTask preloadTask = null;
        private OnItemClickListener itemClickListener;
        /**
         * Replaced by reference in setItems. The same list object is the one the fragment passes
         * to the presenter for play, delete and resort.
         */
        private List<PlaylistGroup> items = new ArrayList<PlaylistGroup>();

        PlaylistAdapter(Context context) {
            super();
            this.context = context;
        }

        public PlaylistGroup getItem(int position) {
            return items.get(position);
        }

        /**
         * Fills title, description and duration. The description comes from toSpanned; list rows
         * hide it when it is null, while grid rows keep it visible with empty text. The duration
         * of the group's first entry is shown only when positive, for example 0 hides the view.
         */
        private void bindItemViews(PlaylistGroup item, PlaylistItemViewHolder holder) {
            holder.titleView.setText(item.getTitle());
            Spanned desc = item.toSpanned(context, true);
            if (desc != null) {
                holder.descView.setText(desc);
            } else {
                holder.descView.setText("");
            }
            if (holder.viewType == 0) {
                if (desc == null) {
                    holder.descView.setVisibility(View.GONE);
                } else {
                    holder.descView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.descView.setVisibility(View.VISIBLE);
            }
            // Assumes every group has at least one entry.
            long duration = item.entries.get(0).duration;
            if (duration > 0) {
                holder.durationView.setText(TimeUtils.formatDuration(duration));
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.durationView.setText("");
                holder.durationView.setVisibility(View.GONE);
            }
        }

        @Override
        public PlaylistItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_listview_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(ThemeHelper.getThemedResource(getContext(),
                        ThemeHelper.gridItemLayouts), parent, false);
            }
            return new PlaylistItemViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(final PlaylistItemViewHolder holder, final int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, holder.itemView);
                    }
                }
            });
            PlaylistGroup item = getItem(position);
            if (item.hasInfo && item.logo != null) {
                ThumbnailLoader.loadWithScale(PlaylistEditorFragment.this, Uri.parse(item.logo),
                        MediaType.IMAGE, holder.thumbnailView, ImageView.ScaleType.FIT_CENTER,
                        R.drawable.placeholderstreaming, ImageView.ScaleType.FIT_CENTER);
                holder.durationView.setVisibility(View.GONE);
            } else {
                Uri uri = presenter.toUri(item.getFirstPath());
                if (MediaUtils.isNetworkUri(uri)) {
                    ThumbnailLoader.loadWithScale(PlaylistEditorFragment.this, uri,
                            playlist.getType(), holder.thumbnailView,
                            ImageView.ScaleType.CENTER_CROP, R.drawable.placeholderstreaming,
                            ImageView.ScaleType.FIT_CENTER);
                } else {
                    ThumbnailLoader.loadCenterCrop(PlaylistEditorFragment.this, uri,
                            playlist.getType(), holder.thumbnailView);
                }
            }
            bindItemViews(item, holder);
            // bindItemViews resets duration visibility from the entry's duration, which overrides
            // the earlier hide. So rows with a logo hide it again here.
            if (item.hasInfo && item.logo != null) {
                holder.durationView.setVisibility(View.GONE);
            }
            // The info block is controlled only in grid rows of video and image playlists. When it
            // is hidden, the root gets the accent selector background in its place.
            if ((playlist.getType() == MediaType.VIDEO
                    || playlist.getType() == MediaType.IMAGE)
                    && holder.viewType == 1) {
                if (holder.infoLayout != null) {
                    boolean visible = PrefUtils.getBoolean2(getContext(),
                            "category.fileinfo.show", true);
                    if (visible) {
                        holder.infoLayout.setVisibility(View.VISIBLE);
                        holder.rootView.setBackgroundResource(android.R.color.transparent);
                    } else {
                        holder.infoLayout.setVisibility(View.GONE);
                        holder.rootView.setBackgroundResource(R.drawable.grid_view_selector_accent);
                    }
                }
            }
            // The overflow button opens the per-item popup for the captured position.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, position);
                }
            });
        }

        void setItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }

        /**
         * Nulling the field after cancel lets a later setItems start without touching a stale
         * task.
         */
        void cancelPreload() {
            if (preloadTask != null) {
                preloadTask.cancel(true);
                preloadTask = null;
            }
        }

        /**
         * Refreshes the rows first, then cancels any running preload and starts a new one over the
         * list just stored.
         */
        void setItems(List<PlaylistGroup> items) {
            this.items = items;
            notifyDataSetChanged();
            if (preloadTask != null) {
                preloadTask.cancel(true);
            }
            preloadTask = new PreloadTask();
            preloadTask.execute();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share the wrapper's current type, so after a toggle every row uses the
            // other layout.
            return listWrapper.getViewType();
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position.
            return position;
        }

        // Preloads the first entry of every group and refreshes the list every few items
        private class PreloadTask extends AsyncTask<Void, Integer, Void> {

            @Override
            protected Void doInBackground(Void... voids) {
                if (items != null && items.size() > 0) {
                    int total = items.size();
                    int index = 0;
                    for (PlaylistGroup item : items) {
                        item.entries.get(0).loadMetadata();
                        index++;
                        if (index % 5 == 0 || index == total) {
                            publishProgress(index);
                        }
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                notifyDataSetChanged();
            }
        }

        /**
         * Looks up every row view once. viewType is kept so binding can tell list rows from grid
         * rows. infoLayout is checked for null before use in onBindViewHolder.
         */
        public class PlaylistItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView descView;
            TextView durationView;
            ImageView thumbnailView;
            ImageButton moreButton;
            LinearLayout infoLayout;
            FrameLayout rootView;
            int viewType;

            PlaylistItemViewHolder(View itemView, int viewType) {
                super(itemView);
                this.viewType = viewType;
                titleView = (TextView) itemView.findViewById(R.id.text_title);
                descView = (TextView) itemView.findViewById(R.id.text_desc);
                durationView = (TextView) itemView.findViewById(R.id.text_duration);
                thumbnailView = (ImageView) itemView.findViewById(R.id.image_view);
                moreButton = (ImageButton) itemView.findViewById(R.id.button_more);
                infoLayout = (LinearLayout) itemView.findViewById(R.id.layout_info);
                rootView = (FrameLayout) itemView.findViewById(R.id.item_root);
            }
        }
    }

    /**
     * The adapter calls this only when a listener is set. The fragment's listener plays the group
     * at that position.
     */
    interface OnItemClickListener {
        /**
         * pos is the position captured in onBindViewHolder.
         */
        void onItemClick(int pos, View itemView);
    }
}

/*
 * Shows imported playlist groups in a RecyclerView that switches between a list layout (view type
 * 0) and a themed grid layout, and lets the user play groups, select them and add their entries to
 * stored playlists. onActivityCreated builds the presenter, which hands itself back through
 * attach. The presenter then pushes groups through setPlaylists, which swaps them into the adapter
 * on the UI thread, and drives a spinner through renameItem. The selectedCount field is shared by
 * the adapter and the fragment: each change is reported to the activity's PageSelectionListener
 * when there is one, and updateTitle rebuilds the menu and title, so selection mode swaps menus,
 * shows checkboxes and hides the more buttons. onCreateView must run before onActivityCreated,
 * because the latter uses the list and toolbar controllers built there.
 */
package app.iptv.playlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityUtils;
import app.base.Host;
import app.media.MediaType;
import app.media.PrefUtils;
import app.media.PlaylistStore;
import app.media.ThemeHelper;
import app.media.ViewUtils;
import app.media2.StoreProvider;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistGroup;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainView;
import com.dalbefen.nxplayer.mainui.PageSelectionListener;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.SimpleBottomSheet;
import com.dalbefen.nxplayer.widget.ToolbarVisibilityController;

import java.util.ArrayList;
import java.util.List;

public class PlaylistImporterFragment extends Fragment implements Host, PlaylistPresenter {

    /**
     * Receives every playback, filter, storage and lifecycle request from this fragment;
     * onDestroy, refresh and the dialogs all assume it has been set.
     */
    private PlaylistView presenter;
    private PlaylistAdapter adapter;
    /**
     * Built in onCreateView from the inflated layout; it supplies the RecyclerView and the view
     * type that the adapter and the view-type menu item both read.
     */
    private RecyclerViewTypeSwitcher listController = null;
    private TextView notificationView;
    /**
     * Non-null exactly while the spinner from renameItem type 0 is up; type 1 sets it back to
     * null, so the next type 0 call builds a new dialog.
     */
    private ProgressDialog progressDialog = null;
    private ToolbarVisibilityController toolbarController = null;
    /**
     * Number of checked groups; any value above zero means selection mode. The adapter's select
     * and deselect paths keep it in step with the checked flags, and it is reset to zero whenever
     * the items are replaced.
     */
    private int selectedCount = 0;
    /**
     * Taken from the hosting activity in onActivityCreated only when the activity implements the
     * interface; while it is null, selection reports are skipped.
     */
    private PageSelectionListener selectionListener = null;
    /**
     * Used only by the open-file menu action, which asks the activity to go back.
     */
    private MainView fileOpenListener = null;

    /**
     * Holds the groups on screen and mirrors each group's checked flag into its row. Every row's
     * view type comes from listController, so all rows share one layout and a toggle needs a full
     * rebind.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {
        /**
         * setItems replaces this by reference without copying, so the checked flags written here
         * land on the objects in the list given to setPlaylists.
         */
        private List<PlaylistGroup> items = new ArrayList<PlaylistGroup>();
        private ItemListener itemListener;

        /**
         * moreButton is treated as optional and checked for null before each use, while the other
         * views are used without a check.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            int viewType;
            TextView titleView;
            TextView tagView;
            TextView descView;
            ImageView thumbnailView;
            CheckBox checkBox;
            ImageButton moreButton;

            ItemViewHolder(View itemView, int viewType) {
                super(itemView);

                this.viewType = viewType;
                titleView = (TextView) itemView.findViewById(R.id.text_title);
                tagView = (TextView) itemView.findViewById(R.id.text_tag);
                descView = (TextView) itemView.findViewById(R.id.text_desc);
                thumbnailView = (ImageView) itemView.findViewById(R.id.image_view);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                moreButton = itemView.findViewById(R.id.button_more);
            }
        }

        /**
         * The context is not used. Items start as an empty list, so getItemCount returns 0 before
         * the first setItems.
         */
        PlaylistAdapter(Context context) {
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so an id follows the slot rather than the group when
            // items are replaced.
            return i;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder viewHolder, final int position) {
            // The listeners capture the bound position, so they are reattached on every bind; on a
            // recycled holder, a kept listener would point at the previous row's group.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.onItemClick(position, viewHolder.itemView);
                    }
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Without a listener the long click is reported as unhandled, so the default
                    // handling still runs.
                    return itemListener != null &&
                            itemListener.onItemLongClick(position, viewHolder.itemView);
                }
            });
            final PlaylistGroup group = getItem(position);
            // This is installed before the setChecked call at the end of bind, so it is the
            // listener that call fires. Because group.checked already equals the new value at that
            // point, the guards make it a no-op and the count is not touched.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // The guard keeps selectedCount in step: a repeated true for a group that
                        // is already checked counts nothing.
                        if (!group.checked) {
                            group.checked = true;
                            selectedCount += 1;
                            if (selectionListener != null) {
                                selectionListener.onPageSelected(selectedCount);
                            }
                            updateTitle();
                        }
                    } else {
                        if (group.checked) {
                            group.checked = false;
                            selectedCount -= 1;
                            if (selectionListener != null) {
                                selectionListener.onPageSelected(selectedCount);
                            }
                            if (selectedCount == 0) {
                                // Rebind all rows later, once the last selection is gone
                                listController.getRecyclerView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                            updateTitle();
                        }
                    }
                }
            });
            // In selection mode every row shows its checkbox and hides the more button, and
            // otherwise the reverse. Changing mode therefore needs every row rebound, which is why
            // the first select and the last deselect call notifyDataSetChanged.
            if (selectedCount > 0) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                if (viewHolder.moreButton != null) {
                    viewHolder.moreButton.setVisibility(View.GONE);
                }
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                if (viewHolder.moreButton != null) {
                    viewHolder.moreButton.setVisibility(View.VISIBLE);
                }
            }
            viewHolder.titleView.setText(group.getTitle());
            viewHolder.tagView.setText(group.subtitle);
            // List rows (type 0) hide an empty tag line, while grid rows always keep it visible. A
            // null subtitle is not equal to "", so it stays visible in both layouts.
            if (viewHolder.viewType == 0) {
                if ("".equals(group.subtitle)) {
                    viewHolder.tagView.setVisibility(View.GONE);
                } else {
                    viewHolder.tagView.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.tagView.setVisibility(View.VISIBLE);
            }
            // A null or empty group title hides the description. The text is set only when the
            // view is shown, so a hidden view may still hold a recycled row's text.
            if (group.groupTitle == null || group.groupTitle.isEmpty()) {
                viewHolder.descView.setVisibility(View.GONE);
            } else {
                viewHolder.descView.setText(group.groupTitle);
                viewHolder.descView.setVisibility(View.VISIBLE);
            }
            // The logo is loaded only when the group has info and a logo string. Otherwise the
            // placeholder is set directly, which also replaces any image left by the holder's
            // previous row.
            if (group.hasInfo && group.logo != null) {
                ThumbnailLoader.loadWithScale(PlaylistImporterFragment.this,
                        Uri.parse(group.logo),
                        MediaType.IMAGE,
                        viewHolder.thumbnailView,
                        ImageView.ScaleType.FIT_CENTER,
                        R.drawable.placeholderstreaming,
                        ImageView.ScaleType.FIT_CENTER);
            } else {
                viewHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.thumbnailView.setImageResource(R.drawable.placeholderstreaming);
            }
            if (viewHolder.moreButton != null) {
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position captured at bind time picks the group that the popup
                        // actions apply to.
                        showItemMenu(view, position);
                    }
                });
            }
            // Brings a recycled checkbox in line with this group's flag; the listener above
            // explains why this causes no count change.
            viewHolder.checkBox.setChecked(group.checked);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the list row layout, and any other type inflates the grid item
            // layout that ThemeHelper picks for the current context.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 0 ? R.layout.fm_listview_item : ThemeHelper.getThemedResource(getContext(), ThemeHelper.gridItemLayouts), parent, false);
            return new ItemViewHolder(itemView, viewType);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public PlaylistGroup getItem(int position) {
            // Throws IndexOutOfBoundsException for a position outside the current list.
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the same value for every position, so the whole list switches between list
            // and grid together.
            return listController.getViewType();
        }

        private boolean hasSelection() {
            return selectedCount > 0;
        }

        /**
         * Does nothing when the group is not checked. If other groups stay checked, only this row
         * is rebound; clearing the last one rebinds every row so selection mode is left.
         */
        void deselectItem(int position) {
            PlaylistGroup group = getItem(position);
            if (group.checked) {
                group.checked = false;

                selectedCount -= 1;
                if (selectionListener != null) {
                    selectionListener.onPageSelected(selectedCount);
                }
                if (selectedCount > 0) {
                    notifyItemChanged(position);
                } else {
                    notifyDataSetChanged();
                }
                updateTitle();
            }
        }

        /**
         * Clears every flag and zeroes the count without looking at the previous state. With
         * refresh false the rows are not rebound, so visible checkboxes keep their old state until
         * their next bind.
         */
        void deselectAll(boolean refresh) {
            for (PlaylistGroup item : items) {
                item.checked = false;
            }

            selectedCount = 0;
            if (selectionListener != null) {
                selectionListener.onPageSelected(selectedCount);
            }
            if (refresh) {
                notifyDataSetChanged();
            }
            updateTitle();
        }

        /**
         * The count is set straight to the item count: with 12 groups, 5 of them already checked,
         * selectedCount becomes 12.
         */
        void selectAll() {
            for (PlaylistGroup item : items) {
                item.checked = true;
            }

            selectedCount = getItemCount();
            if (selectionListener != null) {
                selectionListener.onPageSelected(selectedCount);
            }
            notifyDataSetChanged();
            updateTitle();
        }

        /**
         * Only the change from 0 to 1 rebinds every row, because that is when each row must show
         * its checkbox; later selections rebind just this row.
         */
        void selectItem(int position) {
            PlaylistGroup group = getItem(position);
            if (!group.checked) {
                group.checked = true;

                selectedCount += 1;
                if (selectionListener != null) {
                    selectionListener.onPageSelected(selectedCount);
                }
                if (selectedCount == 1) {
                    notifyDataSetChanged();
                } else {
                    notifyItemChanged(position);
                }
                updateTitle();
            }
        }

        void setItemListener(ItemListener listener) {
            this.itemListener = listener;
        }

        /**
         * A null list keeps the current items. Either way the selection count restarts at zero,
         * the title is refreshed and every row is rebound.
         */
        void setItems(List<PlaylistGroup> items) {
            if (items != null) {
                this.items = items;
            }

            selectedCount = 0;
            if (selectionListener != null) {
                selectionListener.onPageSelected(selectedCount);
            }
            updateTitle();
            notifyDataSetChanged();
        }
    }

    /**
     * Row callbacks, which the adapter calls with the bound position and the row view.
     */
    interface ItemListener {
        void onItemClick(int position, View view);
        boolean onItemLongClick(int position, View view);
    }

    /**
     * A click plays the group. A long click selects it and always consumes the event, so no click
     * follows it.
     */
    private ItemListener itemListener  = new ItemListener() {
        @Override
        public void onItemClick(int position, View view) {
            presenter.playItem(adapter.getItem(position));
        }

        @Override
        public boolean onItemLongClick(int position, View view) {
            adapter.selectItem(position);

            return true;
        }
    };

    /**
     * Empty names are ignored, and a name already in PlaylistStore's name set brings up the
     * warning dialog instead. For a new name, the presenter's openFile is called with that name
     * before the selected entries are passed on under it.
     */
    private void showCreatePlaylistDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getContext());
        input.setTextColor(Color.WHITE);
        builder.setTitle(getString(R.string.fe_addtonewplaylist)).
                setMessage(getString(R.string.fe_inputthenameofplaylist)).
                setView(input).
                setNegativeButton(getString(R.string.cancel), null).
                setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        String title = input.getText().toString();
                        if (!title.isEmpty()) {
                            if (!PlaylistStore.getPlaylistNameSet().contains(title)) {
                                presenter.openFile(title, MediaType.STREAM, MediaType.STREAM, false);

                                addAllSelectedToPlaylist(title);
                            } else {
                                showNameExistsDialog(0);
                            }
                        }
                    }
                });
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Joins the entries of every checked group in list order: checked groups with 3 and 4 entries
     * give 7 entries. Entries that appear in more than one group are kept each time.
     */
    private void addAllSelectedToPlaylist(String title) {
        List<PlaylistEntry> alist = new ArrayList<PlaylistEntry>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            PlaylistGroup group = adapter.getItem(i);
            if (group.checked) {
                alist.addAll(group.entries);
            }
        }
        presenter.updateItems(alist, title, true);
    }

    private void showAddToPlaylistDialog() {
        // With no existing stream playlists this goes straight to the create dialog. Otherwise,
        // tapping a name sends the selected entries under that name, and the positive button opens
        // the create dialog instead.
        List<String> alist = PlaylistStore.getBackupPlaylistNames(MediaType.STREAM, MediaType.STREAM, false);
        if (alist.size() == 0) {
            showCreatePlaylistDialog();
        } else {
            // The array is final so the click callback can map the tapped index back to a name.
            final CharSequence[] items = alist.toArray(new CharSequence[alist.size()]);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.addtoplaylist)).
                    setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            addAllSelectedToPlaylist(items[which].toString());
                        }
                    }).
                    setNegativeButton(getString(R.string.cancel), null).
                    setPositiveButton(getString(R.string.fe_createplaylist), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            showCreatePlaylistDialog();
                        }
                    });
            Dialog dialog = builder.create();
            ViewUtils.dimDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Entry point from the options menu; with nothing selected, only a toast is shown.
     */
    private void addSelectedToPlaylist() {
        if (adapter.hasSelection()) {
            showAddToPlaylistDialog();
        } else {
            Toast.makeText(getContext(),
                    R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The last URL entered is stored under download.address and filled in next time. An empty
     * entry is neither saved nor handed to the presenter's showError.
     */
    private void showDownloadDialog() {
        final EditText urlInput;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View body = inflater.inflate(R.layout.dialog_downloadplaylist, null);
        urlInput = (EditText)body.findViewById(R.id.text_url);
        String url = PrefUtils.getString2(getContext(), "download.address", "");
        if (url != null && !url.isEmpty()) {
            urlInput.setText(url);
        }
        builder.setTitle(getString(R.string.downloadfile)).
                setView(body).
                setNegativeButton(getString(R.string.cancel), null).
                setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String url = urlInput.getText().toString();
                        if (!url.isEmpty()) {
                            PrefUtils.putString(getContext(), "download.address", url);
                            presenter.showError(url);
                        }
                    }
                });
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * The choices are an all-groups entry followed by the presenter's names. The current filter
     * from getTitle preselects its row, and a title that is not in the list falls back to row 0.
     */
    private void showFilterDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final List<String> alist = new ArrayList<String>();
        alist.add(getString(R.string.allgroups));
        alist.addAll(presenter.getNames());
        final CharSequence[] items = alist.toArray(new CharSequence[alist.size()]);
        int index = alist.indexOf(presenter.getTitle());
        if (index < 0) {
            index = 0;
        }
        builder.setTitle(getString(R.string.currentgroup)).
                setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
                    // Picking a row applies it at once through setTitle and showEmpty; OK only
                    // closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        presenter.setTitle(items[i].toString());
                        presenter.showEmpty();
                    }
                }).
                setPositiveButton(getString(R.string.ok), null);
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    private void showHelpDialog() {
        SimpleBottomSheet helpDialog = new SimpleBottomSheet(getContext(),
                R.layout.dialog_help_playlistimporter);
        helpDialog.show();
    }

    /**
     * Always reports the item as handled, whether or not its id matched.
     */
    private boolean onItemMenuSelected(MenuItem item, int position) {
        boolean ret = true;

        final int id = item.getItemId();
        if (id == R.id.action_deselect) {
            adapter.deselectItem(position);
        } else if (id == R.id.action_play) {
            presenter.playItem(adapter.getItem(position));
        } else if (id == R.id.action_select) {
            adapter.selectItem(position);
        }

        return ret;
    }

    /**
     * Anchored to the row's more button and aligned to its end.
     */
    private void showItemMenu(final View v, final int position) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.cm_playlistimporter, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.END);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onItemMenuSelected(item, position);
            }
        });
        popupMenu.show();
    }

    /**
     * Needs toolbarController, so it can run only after onCreateView. Play-all passes the
     * adapter's current list with start index 0.
     */
    private void setupToolbarButtons() {
        final ImageButton filterButton = toolbarController.getLayout().findViewById(R.id.button_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });
        final ImageButton selectButton = toolbarController.getLayout().findViewById(R.id.button_selectall);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.selectAll();
            }
        });
        final ImageButton deselectButton = toolbarController.getLayout().findViewById(R.id.button_deselectall);
        deselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.deselectAll(true);
            }
        });
        final ImageButton playButton = toolbarController.getLayout().findViewById(R.id.button_playall);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.playAll(adapter.items, 0);
            }
        });
    }

    public static PlaylistImporterFragment newInstance() {
        return new PlaylistImporterFragment();
    }

    /**
     * The link is stored under fileName and read back in onActivityCreated, but only on a fresh
     * start.
     */
    public static PlaylistImporterFragment newInstance(String link) {
        final PlaylistImporterFragment f = new PlaylistImporterFragment();
        Bundle args = new Bundle();
        args.putString("fileName", link);
        f.setArguments(args);

        return f;
    }

    /**
     * Shown when a new playlist name is already taken; it only informs and offers no retry.
     */
    private void showNameExistsDialog(int which) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String message = getString(R.string.playlistnameexistent);
        builder.setTitle(getString(R.string.caution)).
                setMessage(message).
                setPositiveButton(getString(R.string.ok), null);
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Invalidating the menu lets onCreateOptionsMenu swap to the selector menu. The title is set
     * only while the view exists and is visible: with 3 selected, it shows the selectedstatus
     * string formatted with 3.
     */
    private void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        if (getView() != null && getView().getVisibility() == View.VISIBLE) {
            if (selectedCount > 0) {
                activity.setTitle(getString(R.string.selectedstatus, selectedCount));
            } else {
                activity.setTitle(getString(R.string.iptv));
            }
        }
    }

    @Override
    public void showTitle(String title) {
        // Formats the open-failed message with the given text and shows it as a long toast.
        Toast.makeText(getContext(),
                String.format(getString(R.string.openfilefailed), title), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current group filter so that onActivityCreated restores it instead of using
        // the fileName argument.
        outState.putString("fileFilter", presenter.getTitle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The created object is not kept here. The presenter field is assigned only in
        // attach, and the lines below use it, so it must already be set when they run.
        new PlaylistPresenterImpl(StoreProvider.getStore(getActivity().getApplicationContext()), this, getContext());

        // The adapter must exist before the toolbar buttons and setPlaylists use it.
        adapter = new PlaylistAdapter(getContext());
        listController.getRecyclerView().setAdapter(adapter);
        adapter.setItemListener(itemListener);
        listController.attachLayoutListener();

        setupToolbarButtons();

        // A saved state takes priority over the arguments: the filter is reapplied and the
        // fileName link is not handed over again, so recreating the fragment does not repeat it.
        if (savedInstanceState != null) {
            presenter.setTitle(savedInstanceState.getString("fileFilter"));
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                final String title = args.getString("fileName");
                presenter.showMessage(title);
            }
        }
        // Started only after the adapter, listeners and filter are in place.
        presenter.start();

        // The activity listeners are bound last, so selection changes reported before this point
        // reach no listener.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainView) {
            fileOpenListener = (MainView)activity;
        }
        if (activity instanceof PageSelectionListener) {
            selectionListener = (PageSelectionListener)activity;
        }
    }

    /**
     * Public route for the host to pass a link; it reaches the same presenter call as the download
     * dialog.
     */
    public void openFile(String link) {
        presenter.showError(link);
    }

    @Override
    public void setPlaylists(final List<PlaylistGroup> playlists) {
        // May be called off the main thread, so the UI work is posted to it; without an activity
        // the update is dropped.
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The notification view is shown for a null or empty list.
                    if (playlists != null && playlists.size() != 0) {
                        notificationView.setVisibility(View.GONE);
                    } else {
                        notificationView.setVisibility(View.VISIBLE);
                    }
                    // Null playlists leave the old rows in place, because setItems ignores null.
                    adapter.setItems(playlists);
                }
            });
        }
    }

    @Override
    public void attach(PlaylistView presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already added, so only one of the two menus appears.
        // While anything is selected, the selector menu replaces the normal one.
        menu.clear();
        inflater.inflate(selectedCount > 0 ?
                        R.menu.mn_playlistimporter_selector : R.menu.mn_playlistimporter,
                menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_playlistimporter, container, false);
        notificationView = (TextView) v.findViewById(R.id.text_notification);
        // The controllers are built here because onActivityCreated and setupToolbarButtons depend
        // on them.
        listController = new RecyclerViewTypeSwitcher(v);
        LinearLayout toolbarView = v.findViewById(R.id.layout_toolbar);
        toolbarController = new ToolbarVisibilityController(
                toolbarView, "playlistimporter");

        // Without this, the fragment's options-menu callbacks are not called.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onDestroy() {
        // Stops the presenter before the base class tears the fragment down.
        presenter.stop();

        super.onDestroy();
    }

    @Override
    public void refresh() {
        // Hands the adapter's current list back to the presenter's showPlaylists.
        presenter.showPlaylists(adapter.items);
    }

    @Override
    public boolean isActive() {
        boolean ret = false;

        // Returns true only when it cleared an existing selection, so a second call in a row
        // returns false.
        if (selectedCount > 0) {
            adapter.deselectAll(true);
            ret = true;
        }

        return ret;
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);

        // When the fragment is hidden, the list controller's isViewTypeChanged is called; nothing
        // happens when it is shown.
        if (!isVisibleToUser) {
            listController.isViewTypeChanged();
        }
    }

    @Override
    public void release() {
        ActivityUtils.configure(this);
    }

    @Override
    public void setSortMode(int sortMode) {
        // do nothing
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, matched or not. The open-file action does something only
        // when the activity implements MainView.
        switch (item.getItemId()) {
            case R.id.action_addtoplaylist:
                addSelectedToPlaylist();
                break;
            case R.id.action_download:
                showDownloadDialog();
                break;
            case R.id.action_openfile:
                if (fileOpenListener != null) {
                    fileOpenListener.goBack();
                }
                break;
            // toggleVisibility is called before the invalidation, so onPrepareOptionsMenu reads
            // the new toolbar state.
            case R.id.action_toolbar:
                toolbarController.toggleVisibility();
                // The menu is invalidated so the toolbar item's icon and title are refreshed in onPrepareOptionsMenu
                // after the toggle.
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_viewtype:
                listController.toggleViewType();
                // The icon shows the layout that the next tap switches to: a grid icon while in
                // list mode and a list icon while in grid mode.
                if (listController.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                break;
            case R.id.action_help:
                showHelpDialog();
                break;
        }
        return true;
    }

    /**
     * Type 0 shows a non-cancelable spinner or, if one is already showing, only updates its
     * message. Type 1 dismisses it. Other types are ignored, and nothing happens unless isAdded()
     * returns true.
     */
    @Override
    public void renameItem(int type, String message) {
        if (isAdded()) {
            switch (type) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        progressDialog.setMessage(message);
                    }
                    break;
                case 1:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidation. If findItem returns null because the inflated menu lacks
        // an item, the exception is swallowed and any later items are left unset; the view-type
        // item is handled first.
        try {
            MenuItem item = menu.findItem(R.id.action_viewtype);
            if (listController.getViewType() == 0) {
                item.setIcon(R.drawable.ic_view_grid);
            } else {
                item.setIcon(R.drawable.ic_view_list);
            }

            item = menu.findItem(R.id.action_toolbar);
            if (toolbarController.isVisible()) {
                item.setIcon(R.drawable.ic_expand_less);
                item.setTitle(R.string.hidetoolbar);
            } else {
                item.setIcon(R.drawable.ic_expand_more);
                item.setTitle(R.string.showtoolbar);
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}

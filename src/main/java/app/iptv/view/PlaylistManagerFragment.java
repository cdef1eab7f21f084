/*
 * Shows the saved playlists in a RecyclerView that can switch between list and grid layouts, and
 * handles each item's popup actions: play, remote play, backup, delete and details. onCreateView
 * must run before onActivityCreated, which builds the adapter and a PlaylistManagerPresenter that
 * attaches itself back through attach. onResume asks the presenter to load, and the presenter
 * returns the list through showGroups, which posts updatePlaylists to the UI thread. Backup
 * progress comes back through showMessage codes 0, 1 and 2, and error codes come back through
 * showCount.
 */
package app.iptv.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityUtils;
import app.base.Host;
import app.media.RemotePlayer;
import app.media.MediaType;
import app.media.PlaylistStore;
import app.media.ThemeHelper;
import app.media.TimeUtils;
import app.media.ViewUtils;
import app.media.model.MediaFilter;
import app.media2.StoreProvider;
import app.playlist.M3uPlaylist;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainView;
import com.dalbefen.nxplayer.player.PlayerIntents;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.SimpleBottomSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PlaylistManagerFragment extends Fragment
        implements Host, PlaylistListView {
    /**
     * Set only when the hosting activity implements MainView; while it is null, tapping an item
     * does nothing.
     */
    private MainView listener;

    private TextView emptyView;

    private ItemClickListener itemClickListener;

    /**
     * Created in onActivityCreated, so any use before that point fails with a null reference.
     */
    private PlaylistAdapter adapter;
    /**
     * Set by the presenter's constructor through attach; every dialog action and lifecycle hook
     * delegates to it.
     */
    private PlaylistDetailView presenter;

    /**
     * Non-null only between showMessage(0) and showMessage(2).
     */
    private ProgressDialog progressDialog;
    /**
     * Owns the RecyclerView and the current view type, where 0 means list and any other value
     * means grid; it is created in onCreateView.
     */
    private RecyclerViewTypeSwitcher recyclerHelper = null;

    @Override
    public boolean isActive() {
        return ActivityUtils.isEnabled(this);
    }

    /**
     * Holds its own copy of the playlists so that later changes to the caller's list do not reach
     * the displayed rows.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {
        private List<MediaFilter> playlists;
        private ItemClickListener clickListener;
        /**
         * Receives the application context from onActivityCreated and is used only to build the
         * play intent.
         */
        private Context context;

        PlaylistAdapter(Context context) {
            this.context = context;
            playlists = new ArrayList<>();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the switcher's current type, so switching the type changes the whole
            // list at once.
            return recyclerHelper.getViewType();
        }

        public class PlaylistViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            ImageButton moreButton;
            TextView titleView;
            TextView descView;
            ImageView typeView;

            /**
             * The type icon is hidden in the layout by default, and this class always shows it.
             */
            PlaylistViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image_view);
                titleView = itemView.findViewById(R.id.text_title);
                descView = itemView.findViewById(R.id.text_desc);
                typeView = itemView.findViewById(R.id.image_type);
                typeView.setVisibility(View.VISIBLE);
                moreButton = itemView.findViewById(R.id.button_more);
            }
        }

        /**
         * Copies the entries rather than keeping the list, then redraws every row.
         */
        void setPlaylists(List<MediaFilter> playlists) {
            this.playlists.clear();
            this.playlists.addAll(playlists);
            notifyDataSetChanged();
        }

        void setItemClickListener(ItemClickListener listener) {
            clickListener = listener;
        }

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Type 0 inflates the list row; any other type inflates the grid item layout picked
            // for the current theme.
            int layout = viewType == 0 ?
                    R.layout.fm_listview_item :
                    ThemeHelper.getThemedResource(getContext(), ThemeHelper.gridItemLayouts);
            View view = inflater.inflate(layout, parent, false);
            PlaylistViewHolder holder = new PlaylistViewHolder(view);
            // List rows get a neutral themed background behind the thumbnail, plus the shadow
            // overlay when the layout has one.
            if (viewType == 0) {
                holder.imageView.setBackgroundColor(
                        getResources().getColor(ThemeHelper.getThemedResource(getContext(),
                                ThemeHelper.neutralColors)));
                ImageView shadowView = view.findViewById(R.id.image_shadow);
                if (shadowView != null) {
                    shadowView.setVisibility(View.VISIBLE);
                }
            }
            return holder;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the list is reordered.
            return position;
        }

        @Override
        public void onBindViewHolder(PlaylistViewHolder holder, final int position) {
            // The listener reports the position it was bound with to the fragment's
            // itemClickListener, which opens the playlist through MainView.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position, holder.itemView);
                    }
                }
            });

            MediaFilter filter = getPlaylist(position);
            // The item count is shown here and in the info dialog; for 12 items the text reads
            // "[12 <count label>]", with "[<backedup>]" appended for a backup.
            String desc = "[" + filter.getItemCount() + " " +
                    filter.getType().getCountLabel(getContext(),
                            filter.getItemCount()) + "]";
            if (filter.isBackup()) {
                desc += "["+ getString(R.string.backedup) + "]";
            }

            // The icon shows the media type, and every type other than audio, video or image gets
            // the stream icon.
            if(filter.getType() == MediaType.AUDIO)
            {
                holder.typeView.setImageResource(
                        R.drawable.ic_menu_audioplaylist_grey);
            }
            else if (filter.getType() == MediaType.VIDEO)
            {
                holder.typeView.setImageResource(
                        R.drawable.ic_menu_videoplaylist_grey);
            }
            else if (filter.getType() == MediaType.IMAGE)
            {
                holder.typeView.setImageResource(
                        R.drawable.ic_menu_imageplaylist_grey);
            }
            else
            {
                holder.typeView.setImageResource(
                        R.drawable.ic_menu_streamplaylist);
            }

            // The thumbnail comes from the playlist file's URI, which differs for backups, so a
            // backup and its source can show different images.
            ThumbnailLoader.loadCenterCrop(
                    PlaylistManagerFragment.this,
                    M3uPlaylist.getPlaylistUri(
                            filter.getName(),filter.isBackup()),
                    filter.getType(), holder.imageView);
            holder.titleView.setText(filter.getName());
            holder.descView.setText(desc);

            // The overflow button opens the per-item popup menu for this position.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        public MediaFilter getPlaylist(int position) {
            return this.playlists.get(position);
        }

        /**
         * Starts the player activity that matches the playlist type, passing the playlist file
         * path as the "fileName" extra.
         */
        private void playItem(int position) {
            MediaFilter filter = getPlaylist(position);
            Intent intent = PlayerIntents.createIntent(context,
                    filter.getType());

            Bundle bundle = new Bundle();
            // If reading the path throws, the trace is printed and the player still starts, only
            // without the extra.
            try {
                bundle.putString("fileName", filter.getPlaylistPath());
            } catch (Exception e) {
                e.printStackTrace();
            }

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public PlaylistManagerFragment() {
        listener = null;

        // Connects adapter clicks to onItemClick, which needs both adapter and listener to exist
        // before it does anything.
        itemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(int position, View itemView) {
                PlaylistManagerFragment.this.onItemClick(position);
            }
        };
        progressDialog = null;
    }

    private void onItemClick(int position) {
        if (listener != null) {
            listener.openFolder(adapter.getPlaylist(position));
        }
    }

    /**
     * Builds a playlist name that is not in use yet by adding the backup suffix, and then "_1",
     * "_2" and so on. For "Rock", when "Rock" plus the suffix and "Rock" plus the suffix and "_1"
     * already exist, the loop returns "Rock" plus the suffix and "_2".
     */
    private String uniqueBackupName(String origName)
    {
        HashSet<String> set = PlaylistStore.getPlaylistNameSet();
        String newName = origName + getString(R.string.backup_ext);


        if (set.contains(newName))
        {
            int k = 1;
            while (set.contains(newName))
            {
                newName = origName + getString(R.string.backup_ext)+"_"+k;
                ++k;
            }
        }

        return newName;
    }

    /**
     * Asks for the backup name and album, then hands the backup to the presenter. Backups and
     * stream playlists are refused up front with the caution codes 4 and 6.
     */
    private void showExportDialog(final int position) {
        MediaFilter filter = adapter.getPlaylist(position);
        if (filter.isBackup())
        {
            showCount(4);
            return;
        }
        else if (filter.getType() == MediaType.STREAM)
        {
            showCount(6);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_exportplaylist, null);

        final EditText nameEdit = dialogView.findViewById(R.id.dlg_ep_textName);
        final EditText albumEdit = dialogView.findViewById(R.id.dlg_ep_textAlbum);
        // Prefills a name that is free and uses the source name as the default album.
        nameEdit.setText(uniqueBackupName(filter.getName()));
        albumEdit.setText(filter.getName());

        builder.setTitle(getString(R.string.exportplaylist))
                .setView(dialogView);

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = nameEdit.getText().toString();

                // An empty name shows code 5 and an existing name shows code 1; the dialog is
                // closed only when the name is valid.
                if (playlistName.equals("")) {
                    showCount(5);
                } else if (PlaylistStore.getPlaylistNameSet().contains(playlistName)) {
                    showCount(1);
                } else {
                    dialog.cancel();
                    // Starts the background rename, which reports its progress through
                    // showMessage.
                    presenter.showEntry(
                            adapter.getPlaylist(position).getName(),
                            playlistName, albumEdit.getText().toString());
                }
            }
        });

        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Asks for confirmation, with a different explanation for backups, and then deletes the
     * playlist through the presenter.
     */
    private void showDeleteDialog(final int position) {
        MediaFilter filter = adapter.getPlaylist(position);
        final String playlistName = filter.getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.deleteplaylist) + " " +
                        playlistName + "?");
        int str = filter.isBackup() ?
                R.string.deleteplaylistdesc_backup :
                R.string.deleteplaylistdesc_general;
        builder.setMessage(getString(str));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The presenter deletes the entry by name and schedules a reload of the
                        // list.
                        presenter.showTitle(adapter.getPlaylist(position).getName());
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    private void showHelpDialog() {
        SimpleBottomSheet dialog = new SimpleBottomSheet(getContext(),
                R.layout.dialog_help_playlistmanager);
        dialog.show();
    }

    /**
     * Builds the per-item popup menu, hiding Backup when it cannot apply.
     */
    private void showItemMenu(View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        menuInflater.inflate(R.menu.cm_playlistmanager, menu);

        MediaType type = adapter.getPlaylist(position).getType();
        boolean backedup = adapter.getPlaylist(position).isBackup();
        // Backup is hidden under scoped storage, for playlists that are already backups, and for
        // any type other than audio, video or image.
        if (TimeUtils.isScopedStorage() || backedup ||
                (type != MediaType.AUDIO && type != MediaType.VIDEO &&
                        type != MediaType.IMAGE)) {
            menu.findItem(R.id.action_backup).setVisible(false);
        }

        popupMenu.setGravity(Gravity.END);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onItemMenuAction(item, position);
            }
        });
        popupMenu.show();
    }

    /**
     * Every menu click is reported as handled, including ids this method does not know.
     */
    private boolean onItemMenuAction(MenuItem menuItem, final int position) {
        int itemId = menuItem.getItemId();

        switch (itemId) {
            case R.id.action_backup:
                showExportDialog(position);
                break;
            case R.id.action_play:
                adapter.playItem(position);
                break;
            case R.id.action_remoteplay:
                remotePlay(position);
                break;
            case R.id.action_delete:
                showDeleteDialog(position);
                break;
            case R.id.action_info:
                showInfoDialog(position);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Shows the playlist's type, item count, file time, backup status and path as HTML in a plain
     * alert.
     */
    private void showInfoDialog(final int position) {
        MediaFilter filter = adapter.getPlaylist(position);

        String title = getString(R.string.details) +
                " - " + filter.getName();
        // The creation time is the file's last-modified time; File.lastModified gives 0 when the
        // file does not exist.
        File file = new File(filter.getPlaylistPath());
        String type = "";
        switch (filter.getType()) {
            case AUDIO: {
                type = getString(R.string.audio);
                break;
            }
            case VIDEO: {
                type = getString(R.string.video);
                break;
            }
            case IMAGE: {
                type = getString(R.string.image);
                break;
            }
            default: {
                type = getString(R.string.stream);
                break;
            }
        }
        String details = "";
        details += "<b>" + getString(R.string.playlisttype) + ": </b>" + type + "<br><div>";
        details += "<b>" + getString(R.string.itemcount) + ": </b>" + filter.getItemCount() + "<br><div>";
        details += "<b>" + getString(R.string.creationtime) + ": </b>" +
                TimeUtils.formatDateTime(file.lastModified())+"<br><div>";
        if (filter.isBackup()) {
            details += "<b>" + getString(R.string.backupstatus) + ": </b>" + getString(R.string.yes) +"<br><div>";
        } else {
            details += "<b>" + getString(R.string.backupstatus) + ": </b>" + getString(R.string.no) +"<br><div>";
        }
        details += "<b>" + getString(R.string.location) + ": </b>" + filter.getPlaylistPath();

        Spanned sp;
        // From API 24 on, fromHtml needs a mode flag, and legacy mode keeps the same output as the
        // older one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sp = Html.fromHtml(details, Html.FROM_HTML_MODE_LEGACY);
        } else {
            sp =  Html.fromHtml(details);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(sp)
                .setPositiveButton(getString(R.string.ok), null);

        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Sends the playlist to a remote player when the presenter can resolve a path for it, and does
     * nothing when the path is null.
     */
    private void remotePlay(final int position) {
        final MediaFilter filter = adapter.getPlaylist(position);
        String playlistLabel = presenter.getItemLabel(filter);
        if (playlistLabel != null) {
            RemotePlayer remotePlayer = new RemotePlayer(getActivity(),
                    playlistLabel,
                    filter.getSubtype());
            remotePlayer.start();
        }
    }

    public static PlaylistManagerFragment newInstance() {
        PlaylistManagerFragment fragment = new PlaylistManagerFragment();
        return fragment;
    }

    /**
     * A null or empty list shows the empty-state text; null is turned into an empty list so the
     * adapter always receives a list.
     */
    private void updatePlaylists(List<MediaFilter> playlists) {
        if (playlists == null || playlists.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.setPlaylists(playlists != null ? playlists : new ArrayList<MediaFilter>());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list reflects changes made while the screen was away;
        // the load runs after a 200 ms delay.
        presenter.start();
    }

    /**
     * Shows a caution alert for a result code: 1 name exists, 2 no space, 3 copy failed, 4 already
     * backed up, 5 empty name, 6 stream playlist. Code 0 means success and shows nothing, and
     * unknown codes show an empty message.
     */
    @Override
    public void showCount(int s) {
        if (s == 0) return;

        String message = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (s) {
            case 1: {
                message = getString(R.string.playlistnameexistent);
                break;
            }
            case 2: {
                message = getString(R.string.nospace);
                break;
            }
            case 3: {
                message = getString(R.string.copyfailed);
                break;
            }
            case 4: {
                message = getString(R.string.playlistisbackedup);
                break;
            }
            case 5: {
                message = getString(R.string.playlistnamenull);
                break;
            }
            case 6: {
                message = getString(R.string.playlistcannotbackupstreamplaylist);
                break;
            }
            default:
                break;
        }

        builder.setTitle(getString(R.string.caution));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), null);
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    @Override
    public void attach(PlaylistDetailView view) {
        presenter = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter holds the application context so that the play intents it builds do not hold
        // onto the activity.
        adapter = new PlaylistAdapter(getContext().getApplicationContext());

        // recyclerHelper is created in onCreateView, so this method has to run after onCreateView.
        recyclerHelper.getRecyclerView().setAdapter(adapter);
        adapter.setItemClickListener(itemClickListener);
        recyclerHelper.attachLayoutListener();

        setHasOptionsMenu(true);// this fragment has menu
        // The presenter's constructor registers itself with the store and calls attach on this
        // fragment, so presenter is set once this line returns.
        new PlaylistManagerPresenter(
                StoreProvider.getStore(getActivity().getApplicationContext()), this);

        FragmentActivity activity = getActivity();
        if (activity instanceof MainView) {
            listener = (MainView) activity;
        }
    }

    /**
     * Callers may be on a background thread, so the update is posted to the UI thread; when getActivity()
     * returns null the update is dropped.
     */
    @Override
    public void showGroups(final List<MediaFilter> playlists) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePlaylists(playlists);
                }
            });
        }
    }

    @Override
    public void clearGroups() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Playback-started events from the presenter end here and trigger a delayed
                    // reload of the list.
                    presenter.setLoading(true);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.mn_playlistmanager, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                         Bundle savedInstanceState) {
        View layout = layoutInflater.inflate(R.layout.fm_playlistmanager,
                viewGroup, false);

        recyclerHelper = new RecyclerViewTypeSwitcher(layout);
        emptyView = layout.findViewById(R.id.text_notification);

        return layout;
    }

    @Override
    public void onDestroy() {
        // Unregisters the playback listener and drops any pending delayed load, so no callback
        // reaches this fragment after it is destroyed.
        this.presenter.stop();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean b) {
        super.onHiddenChanged(b);

        // Runs only when the fragment becomes visible again.
        if (!b) {
            recyclerHelper.isViewTypeChanged();
        }
    }

    @Override
    public void release() {
        presenter.setLoading(true);
    }

    /**
     * Drives the backup progress spinner: 0 creates and shows it, 1 appends a progress text such
     * as "3/10", and 2 dismisses and clears it. Codes 1 and 2 need an earlier 0, because
     * progressDialog is null otherwise.
     */
    @Override
    public void showMessage(int m, String message) {
        switch(m) {
            case 0: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.backupplaylist));
                // The spinner cannot be cancelled, so the user waits until the presenter sends
                // code 2.
                progressDialog.setCancelable(false);
                progressDialog.show();
                break;
            }
            case 1: {
                progressDialog.setMessage(getString(R.string.backupplaylist) + "(" + message + ")");
                break;
            }
            case 2: {
                progressDialog.dismiss();
                progressDialog = null;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_viewtype: {
                // The icon always shows the mode that the next tap will switch to: a grid icon
                // while in list mode, and a list icon while in grid mode.
                recyclerHelper.toggleViewType();
                if (recyclerHelper.getViewType() == 0) {
                    menuItem.setIcon(R.drawable.ic_view_grid);
                } else {
                    menuItem.setIcon(R.drawable.ic_view_list);
                }
                break;
            }
            case R.id.action_help: {
                showHelpDialog();
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Keeps the toggle icon in step with the current view type; any exception, such as a
        // missing menu item, is swallowed.
        try {
            MenuItem menuItem = menu.findItem(R.id.action_viewtype);

            if (recyclerHelper.getViewType() == 0) {
                menuItem.setIcon(R.drawable.ic_view_grid);
            } else {
                menuItem.setIcon(R.drawable.ic_view_list);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void hideLoading() {
    }

    interface ItemClickListener {
        void onItemClick(int position, View itemView);
    }
}

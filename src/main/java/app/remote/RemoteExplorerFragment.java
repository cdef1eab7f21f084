/*
 * Lets a user browse, search and play media held by a remote host, and download items from it,
 * with one Fragment acting as both list screen and playlist sink. Menus and dialogs change
 * requestType, categoryType or the stored address; reloadList turns these into a URL and passes it
 * to presenter.openUrl. Results come back through setPlaylist, which moves to the UI thread and
 * hands them to showItems and then the RemoteItemAdapter. historyStack, currentPath and
 * remotePlayingIndex are shared by folder navigation, back handling and remote play, and each
 * navigation step resets remotePlayingIndex. Download progress and results arrive through
 * onProgress and onLoaded.
 */
package app.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityUtils;
import app.base.Host;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.ThemeHelper;
import app.media.TimeUtils;
import app.media.ViewUtils;
import app.media.mapping.FileDownloader;
import app.media.mapping.MediaCategory;
import app.media.mapping.MediaDownloader;
import app.playlist.PlaylistGroup;
import app.sorting.CategoryType;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.fileexplorer.FileExplorerActivity;
import com.dalbefen.nxplayer.network.httpserver.ServerConfig;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Browses media on a remote host whose address is stored under "remote.ip". Every list, search,
 * play and stop request is a URL built by ServerConfig.
 */
public class RemoteExplorerFragment extends Fragment implements Host, FileListPresenter {
    /**
     * Folders left by openFolder, newest on top; isActive pops them for back navigation, and
     * reloadCurrentFolder and searchRemote clear them.
     */
    private Stack<PathHistoryEntry> historyStack = new Stack();
    /**
     * URL of the listing on screen; it is reopened on reload and saved into history before a
     * folder change.
     */
    private String currentPath = null;
    private String remoteAddress;
    /**
     * Adapter position of the row last confirmed as playing on the remote host; -1 means no row is
     * marked.
     */
    private int remotePlayingIndex = -1;
    /**
     * Set by reloadList(true) and consumed by the next showItems, so the remote version is checked
     * once per fresh connection.
     */
    private boolean pendingRemoteCheck = false;
    /**
     * Cleared on each fresh connection and set again only by checkRemoteVersion; it gates the
     * remote-play icon and menu entry.
     */
    private boolean supportRemotePlay = false;
    /**
     * Defaults to audio browsing by folder until a menu or saved state changes them.
     */
    private MediaCategory requestType = MediaCategory.AUDIOS;
    private CategoryType categoryType = CategoryType.FOLDER;

    // Views
    private RecyclerViewTypeSwitcher listManager;
    /**
     * Created in onActivityCreated; it reads listManager and remotePlayingIndex while binding
     * rows.
     */
    private RemoteItemAdapter adapter;
    /**
     * Visible when there is nothing to list; the stop-sharing menu item is enabled only while it
     * is hidden.
     */
    private TextView notificationView;
    /**
     * Created in onActivityCreated after the first reloadList call.
     */
    private RemotePlayerView remoteController;
    // Media type selector views
    private ImageButton typeImageButton;
    /**
     * Both this and typeImageButton open the same media-type popup.
     */
    private Button typeButton;
    /**
     * Row that holds categoryButton; updateTypeViews shows it only for audio, image and video
     * browsing.
     */
    private LinearLayout categoryLayout;
    private Button categoryButton;
    // Keyword search layout
    private LinearLayout searchLayout;
    private EditText keywordEdit;
    private ImageButton searchButton;
    // download progress view
    private ProgressBar progressBar;

    // Presenter
    private FileListView presenter;

    /**
     * Fragments are built without arguments; all state comes from preferences or the saved Bundle.
     */
    public static RemoteExplorerFragment newInstance() {
        return new RemoteExplorerFragment();
    }

    /**
     * Asks the host for its app id. A reply containing "tv" turns on remote play and shows the
     * controller; any other non-empty reply turns it off and hides the controller. An empty reply
     * changes nothing, and any exception thrown while updating the views is discarded.
     */
    private void checkRemoteVersion() {
        // The stored address is read from preferences rather than from the remoteAddress field;
        // with no address stored nothing is requested.
        String remoteIp = PrefUtils.getString2(getContext(), "remote.ip", "");
        if (remoteIp != null && !remoteIp.isEmpty()) {
            String remoteAddress = ServerConfig.Companion.getAppIdUrl(remoteIp);
            new FileDownloader(remoteAddress, new FileDownloader.DownloadListener() {
                // Only the final reply matters here, so progress and finish callbacks are left
                // empty.
                @Override
                public void onProgress(long progress, long total) {
                }

                @Override
                public void onFinished(boolean finished, boolean cancelled) {

                }

                @Override
                public void onFileReady(final String path, boolean success) {
                    if (!path.isEmpty()) {
                        if (path.contains("tv")) {
                            supportRemotePlay = true;
                            try {
                                remoteController.showLayout(true);
                                remoteController.setTitle(getString(R.string.notstarted));
                                // Rebinding every row lets the remote-play icons appear now that
                                // supportRemotePlay is true.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        } else {
                            supportRemotePlay = false;
                            try {
                                remoteController.hideControls();
                                remoteController.setTitle(getString(R.string.nottvversion));
                                remoteController.hideLayout();
                                // Rebinding every row removes the remote-play icons from rows
                                // bound earlier.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the stop-sharing request to the host stored in preferences; nothing is sent when no
     * address is stored.
     */
    private void stopRemoteService() {
        String remoteIp = PrefUtils.getString2(getContext(), "remote.ip", "");
        if (remoteIp != null && !remoteIp.isEmpty()) {
            String remoteAddress = ServerConfig.Companion.getStopSharingUrl(remoteIp);
            new FileDownloader(remoteAddress, new FileDownloader.DownloadListener() {
                @Override
                public void onProgress(long progress, long total) {
                }

                @Override
                public void onFinished(boolean finished, boolean cancelled) {

                }

                @Override
                public void onFileReady(final String path, boolean success) {
                    // Runs on any reply, without checking success; a null list makes setPlaylist
                    // show the no-streams text and clear the rows.
                    setPlaylist(null);
                    remoteController.setTitle(getString(R.string.notstarted));
                }
            });
        }
    }

    //region RemoteItemAdapter
    // Remote Items
    class RemoteItemAdapter extends RecyclerView.Adapter<RemoteItemAdapter.RemoteItemViewHolder> {
        /**
         * Replaced whole by setItems, never edited in place; getItem indexes straight into it.
         */
        private List<PlaylistGroup> items = new ArrayList<>();
        private OnItemClickListener itemClickListener;
        /**
         * Scratch flag shared by all bindings; onBindViewHolder resets it per row and reads it at
         * the end to decide on the remote-play icon.
         */
        private boolean hasDuration = false;
        /**
         * Position to restore after the next setItems; needsScrollRestore makes the restore happen
         * once.
         */
        private RecyclerViewTypeSwitcher.ScrollPosition scrollState;
        private boolean needsScrollRestore;

        /**
         * The context argument is not stored; resources come from the enclosing Fragment.
         */
        RemoteItemAdapter(Context context) {
        }

        @Override
        public int getItemViewType(int position) {
            // Every row gets the switcher's current type, so one list holds either all list rows
            // (0) or all grid rows.
            return listManager.getViewType();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so ids move when the list is replaced.
            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the row's child views; shadowView is checked for null before use, as not every
         * layout provides it.
         */
        public class RemoteItemViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbView;
            ImageView shadowView;
            ImageView typeIconView;
            TextView titleView;
            TextView durationView;
            TextView descView;
            ImageButton moreButton;
            // 0: list item layout, 1: grid item layout
            int viewType;

            /**
             * viewType is kept so binding can adjust padding and background for list (0) versus
             * grid (1) rows.
             */
            RemoteItemViewHolder(View v, int viewType) {
                super(v);
                this.viewType = viewType;
                this.titleView = (TextView) v.findViewById(R.id.text_title);
                this.durationView = (TextView) v.findViewById(R.id.text_duration);
                this.descView = (TextView) v.findViewById(R.id.text_desc);
                this.shadowView = (ImageView) v.findViewById(R.id.image_shadow);
                this.thumbView = (ImageView) v.findViewById(R.id.image_view);
                this.typeIconView = (ImageView) v.findViewById(R.id.image_type);
                this.moreButton = (ImageButton) v.findViewById(R.id.button_more);
            }
        }

        @Override
        public RemoteItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the plain list layout; any other type takes the grid layout chosen
            // by the current theme.
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.fm_listview_item
                    : ThemeHelper.getThemedResource(getContext(), ThemeHelper.gridItemLayouts), parent, false);
            return new RemoteItemViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(RemoteItemViewHolder holder, final int position) {
            // Click listeners are set on every bind and capture this position, so they stay
            // correct only while rows are rebound after each list change.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(position, holder.itemView);
                }
            });

            // bind data
            PlaylistGroup mediaFileGroup = getItem(position);
            // Empty unless the row is a remote playlist with a positive count; an empty value
            // hides descView in list layout.
            String description = "";
            // Stays -1 unless a non-playlist audio or video row carries a positive duration; only
            // then is durationView shown.
            long duration = -1;

            holder.titleView.setText(mediaFileGroup.getTitle());
            // Reset for every bound row.
            hasDuration = false;

            // Remote playlists get a grey type icon and an item count; every other row gets a
            // thumbnail or a type icon plus a duration. Both branches set scale type, padding and
            // color filter because recycled holders keep what the previous row set.
            if (MediaUtils.isRemotePlaylist(mediaFileGroup.getFirstPath())) {
                int padding;
                if (holder.viewType == 1) {
                    padding = holder.thumbView.getResources().getDimensionPixelSize(ThemeHelper.getThumbnailPaddingRes(getContext()));
                    holder.thumbView.setPadding(padding, padding, padding, padding);
                } else if (holder.viewType == 0) {
                    holder.thumbView.setBackgroundColor(getResources().getColor(ThemeHelper.getThemedResource(getContext(), ThemeHelper.neutralColors)));
                    if (holder.shadowView != null) {
                        holder.shadowView.setVisibility(View.VISIBLE);
                    }
                }

                holder.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.thumbView.setColorFilter(getResources().getColor(android.R.color.darker_gray));

                MediaType mediaType = getMediaType(mediaFileGroup);
                switch (mediaType) {
                    case AUDIO:
                        holder.thumbView.setImageResource(R.drawable.ic_menu_audioplaylist_grey);
                        break;
                    case VIDEO:
                        holder.thumbView.setImageResource(R.drawable.ic_menu_videoplaylist_grey);
                        break;
                    case IMAGE:
                        holder.thumbView.setImageResource(R.drawable.ic_menu_imageplaylist_grey);
                        break;
                    default:
                        holder.thumbView.setImageResource(R.drawable.ic_menu_streamplaylist);
                        break;
                }

                // For a playlist row the first entry's duration field holds the item count. For
                // example, a count of 12 on an audio playlist gives "[12 " + the audio count label
                // + "]" and marks the row as playable.
                if (mediaFileGroup.entries.size() > 0) {
                    int mediaCount = (int) mediaFileGroup.entries.get(0).duration;
                    if (mediaFileGroup.entries.get(0).duration > 0) {
                        String countLabel = mediaType.getCountLabel(getContext(), mediaCount);
                        description = "[" + mediaCount + " " + countLabel + "]";
                        hasDuration = true;
                    }
                }
            } else {
                // List rows lose the neutral background and shadow a playlist row may have left on
                // this recycled holder.
                if (holder.viewType == 0) {
                    holder.thumbView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    if (holder.shadowView != null) {
                        holder.shadowView.setVisibility(View.GONE);
                    }
                }

                // A row with a logo loads that image in place of a type-based thumbnail; its
                // duration then stays -1.
                if (mediaFileGroup.hasInfo && mediaFileGroup.logo != null) {
                    holder.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if (holder.viewType == 1)
                        holder.thumbView.setPadding(0, 0, 0, 0);
                    holder.thumbView.clearColorFilter();

                    ThumbnailLoader.loadWithScale(RemoteExplorerFragment.this,
                            Uri.parse(mediaFileGroup.logo), MediaType.IMAGE,
                            holder.thumbView, ImageView.ScaleType.FIT_CENTER,
                            R.drawable.placeholderstreaming, ImageView.ScaleType.FIT_CENTER);

                } else {
                    if (holder.viewType == 1) {
                        int padding = holder.thumbView.getResources().getDimensionPixelSize(ThemeHelper.getThumbnailPaddingRes(getContext()));
                        holder.thumbView.setPadding(padding, padding, padding, padding);
                    }

                    MediaType mediaType = getMediaType(mediaFileGroup);
                    switch (mediaType) {
                        case AUDIO:
                            // Only http paths get a thumbnail request to the host; other paths
                            // keep a grey audio icon.
                            if (mediaFileGroup.getFirstPath().startsWith("http://")) {
                                holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                if (holder.viewType == 1)
                                    holder.thumbView.setPadding(0, 0, 0, 0);
                                holder.thumbView.clearColorFilter();

                                // When no thumbnail URL can be built, the audio placeholder is
                                // shown directly.
                                String thumbUrl = buildThumbnailUrl(mediaFileGroup.getFirstPath());
                                if (thumbUrl != null) {
                                    ThumbnailLoader.loadWithScale(RemoteExplorerFragment.this,
                                            Uri.parse(thumbUrl), MediaType.IMAGE,
                                            holder.thumbView, ImageView.ScaleType.CENTER_CROP,
                                            R.drawable.placeholderaudiocc, ImageView.ScaleType.CENTER_CROP);
                                } else {
                                    holder.thumbView.setImageResource(R.drawable.placeholderaudiocc);
                                }
                            } else {
                                holder.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                holder.thumbView.setColorFilter(getResources().getColor(android.R.color.darker_gray));
                                holder.thumbView.setImageResource(R.drawable.ic_menu_audio_grey);
                            }
                            break;
                        case VIDEO:
                            // Same rule as for audio: http paths load a host thumbnail, other
                            // paths show a grey video icon.
                            if (mediaFileGroup.getFirstPath().startsWith("http://")) {
                                holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                if (holder.viewType == 1)
                                    holder.thumbView.setPadding(0, 0, 0, 0);
                                holder.thumbView.clearColorFilter();

                                String thumbUrl = buildThumbnailUrl(mediaFileGroup.getFirstPath());
                                if (thumbUrl != null) {
                                    ThumbnailLoader.loadWithScale(RemoteExplorerFragment.this,
                                            Uri.parse(thumbUrl), MediaType.IMAGE,
                                            holder.thumbView, ImageView.ScaleType.CENTER_CROP,
                                            R.drawable.placeholder, ImageView.ScaleType.CENTER_CROP);
                                } else {
                                    holder.thumbView.setImageResource(R.drawable.placeholder);
                                }
                            } else {
                                holder.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                holder.thumbView.setColorFilter(getResources().getColor(android.R.color.darker_gray));
                                holder.thumbView.setImageResource(R.drawable.ic_menu_video_grey);
                            }
                            break;
                        case IMAGE:
                            // Image rows load the image itself from its path as the thumbnail.
                            holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (holder.viewType == 1)
                                holder.thumbView.setPadding(0, 0, 0, 0);
                            holder.thumbView.clearColorFilter();

                            ThumbnailLoader.loadWithScale(RemoteExplorerFragment.this,
                                    Uri.parse(mediaFileGroup.getFirstPath()), MediaType.IMAGE,
                                    holder.thumbView, ImageView.ScaleType.CENTER_CROP,
                                    R.drawable.placeholder, ImageView.ScaleType.CENTER_CROP);
                            break;
                        default:
                            holder.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            holder.thumbView.setColorFilter(getResources().getColor(android.R.color.darker_gray));
                            holder.thumbView.setImageResource(R.drawable.ic_menu_stream_grey);
                            break;
                    }

                    // Durations are shown only for audio and video, taken from the first entry
                    // when positive.
                    if (mediaFileGroup.entries.size() > 0
                            && (mediaType == MediaType.AUDIO || mediaType == MediaType.VIDEO)) {
                        if (mediaFileGroup.entries.get(0).duration > 0)
                            duration = mediaFileGroup.entries.get(0).duration;
                    }
                }
                // Every row that is not a remote playlist counts as playable, whether or not it
                // has a duration.
                hasDuration = true;
            }

            if (duration > 0) {
                holder.durationView.setText(TimeUtils.formatDuration(duration));
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.durationView.setText("");
                holder.durationView.setVisibility(View.GONE);
            }

            holder.descView.setText(description);

            // List rows hide an empty description; grid rows always keep descView visible.
            if (holder.viewType == 0) {
                if ("".equals(description))
                    holder.descView.setVisibility(View.GONE);
                else
                    holder.descView.setVisibility(View.VISIBLE);
            } else {
                holder.descView.setVisibility(View.VISIBLE);
            }

            // The remote-play icon appears only when the host supports remote play and the row is
            // playable; the row at remotePlayingIndex gets the accent icon, the rest the grey one.
            if (supportRemotePlay && hasDuration) {
                if (position == remotePlayingIndex) {
                    holder.typeIconView.setImageResource(R.drawable.ic_remote_play_accent);
                } else {
                    holder.typeIconView.setImageResource(R.drawable.ic_remote_play_grey);
                }
                holder.typeIconView.setVisibility(View.VISIBLE);
                holder.typeIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remotePlay(position);
                    }
                });
            } else {
                holder.typeIconView.setVisibility(View.GONE);
                // Recycled holders would otherwise keep a listener from a playable row.
                holder.typeIconView.setOnClickListener(null);
            }

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(view, position);
                }
            });
        }

        private String buildThumbnailUrl(String firstPath) { // http://host.example/song.mp3 -> http://host.example/thumbnail/song.mp3
            if (firstPath.indexOf("/", 7) >= 0) {
                String newUrl = firstPath.substring(0, firstPath.indexOf("/", 7)) + "/thumbnail"; // http://host.example/thumbnail
                newUrl += firstPath.substring(newUrl.indexOf("/", 7));
                return newUrl;
            }
            return null;
        }

        void setItemClickListener(OnItemClickListener onItemClickListener) {
            this.itemClickListener = onItemClickListener;
        }

        /**
         * A null list is stored as an empty list, so getItemCount never sees null. A pending
         * scroll position is applied right after the change notice and then dropped.
         */
        void setItems(List<PlaylistGroup> groups) {
            if (groups != null)
                this.items = groups;
            else
                this.items = new ArrayList<>();

            notifyDataSetChanged();
            if (needsScrollRestore) {
                needsScrollRestore = false;
                listManager.restoreScrollPosition(scrollState);
            }
        }

        public PlaylistGroup getItem(int pos) {
            return items.get(pos);
        }

        /**
         * Stores a position for the next setItems call to restore; callers set it around openUrl
         * so that the new listing is scrolled to match.
         */
        void setScrollState(RecyclerViewTypeSwitcher.ScrollPosition state) {
            this.scrollState = state;
            this.needsScrollRestore = true;
        }
    }
    //endregion RemoteItemAdapter

    //region List Item Menu Handling

    private void downloadItem(final int position) {
        // A visible progress bar means a download is running; onLoaded hides it one second after
        // completion, and until then no new download starts.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getContext(), R.string.downloadinprogress, Toast.LENGTH_LONG).show();
            return;
        }
        final PlaylistGroup mediaFileGroup = adapter.getItem(position);
        // An item already downloaded asks before replacing it; "no" dismisses the dialog without
        // downloading.
        if (presenter.isDownloaded(mediaFileGroup)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
            String msg = String.format(getString(R.string.downloadreplace_msg), MediaUtils.getFileName(mediaFileGroup.getFirstPath()));
            ab.setTitle(getString(R.string.download));
            ab = ab.setMessage(msg);
            ab = ab.setNegativeButton(getString(R.string.no),
                    null);

            ab = ab.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            presenter.download(mediaFileGroup);
                        }
                    });
            Dialog dialog = ab.create();
            ViewUtils.dimDialog(dialog);
            dialog.show();
        } else {
            presenter.download(mediaFileGroup);
        }
    }

    /**
     * Maps popup item ids to actions; unknown ids do nothing, and every click is reported as
     * handled.
     */
    private boolean handleItemMenuAction(MenuItem item, final int position) {
        int id = item.getItemId();
        if (id == R.id.action_open) {
            openFolder(position);
        } else if (id == R.id.action_play || id == R.id.action_playall) {
            playItem(position);
        } else if (id == R.id.action_remoteplay) {
            remotePlay(position);
        } else if (id == R.id.action_download) {
            downloadItem(position);
        }
        return true;
    }

    private void showItemMenu(View view, final int position) {
        final PlaylistGroup mediaFileGroup = adapter.getItem(position);
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.cm_remoteexplorer, menu);

        // The play, open and remote-play items depend on whether this row is playable, decided as
        // in binding: a remote playlist needs a positive count, any other row is playable.
        boolean hasDuration = !MediaUtils.isRemotePlaylist(mediaFileGroup.getFirstPath())
                || (mediaFileGroup.entries.size() > 0 && mediaFileGroup.entries.get(0).duration > 0);
        // For playable rows, remote play is hidden without host support. M3U playlists keep Open
        // and Play and hide Play All; other files hide Open and Play and show Download when their
        // path contains remoteAddress.
        if (hasDuration) {
            if (!supportRemotePlay)
                menu.findItem(R.id.action_remoteplay).setVisible(false);

            if (MediaUtils.isM3uPlaylist(mediaFileGroup.getFirstPath())) {
                menu.findItem(R.id.action_playall).setVisible(false);
            } else {
                menu.findItem(R.id.action_open).setVisible(false);
                menu.findItem(R.id.action_play).setVisible(false);
                if (mediaFileGroup.getFirstPath().contains(remoteAddress))
                    menu.findItem(R.id.action_download).setVisible(true); // Show Download options for remote path
            }
        } else {
            // Playlists without a positive count keep only the entries not hidden here, such as
            // Open and Download as inflated.
            menu.findItem(R.id.action_play).setVisible(false);
            menu.findItem(R.id.action_playall).setVisible(false);
            menu.findItem(R.id.action_remoteplay).setVisible(false);
        }

        popupMenu.setGravity(Gravity.END);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleItemMenuAction(item, position);
            }
        });
        popupMenu.show();
    }
    //endregion List Item Menu Handling

    //region FragmentMenu Action Handling

    private void showConnectDialog() {
        // Lets the user enter or edit the host address, prefilled from preferences when one is
        // stored.
        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        final View customView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_openremote, null);

        final EditText ipEdit = (EditText) customView.findViewById(R.id.text_ipaddr);
        final String remoteIp = PrefUtils.getString2(getContext(), "remote.ip", "");
        if (remoteIp != null && !remoteIp.isEmpty())
            ipEdit.setText(remoteIp);

        ab = ab.setTitle(getString(R.string.remotetarget)).setView(customView);
        ab = ab.setNegativeButton(getString(R.string.cancel),
                null);

        ab = ab.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String ipAddress = ipEdit.getText().toString();
                        // An empty entry is ignored, leaving the stored address and the list
                        // unchanged.
                        if (!ipAddress.isEmpty()) {
                            PrefUtils.putString(getContext(), "remote.ip", ipAddress);

                            // remoteAddress must be updated before reloadList, which builds its
                            // URL from that field; reloadList(true) also schedules a fresh version
                            // check.
                            remoteController.connect(ipAddress);
                            remoteAddress = ipAddress;
                            notificationView.setText(R.string.loading);
                            reloadList(true);
                        }
                    }
                });
        Dialog dialog = ab.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * An M3U playlist is handed to the presenter whole; a plain file starts the presenter on the
     * full current list at this position, so playback can move on to the following rows.
     */
    private void playItem(final int position) {
        PlaylistGroup mediaFileGroup = adapter.getItem(position);
        if (MediaUtils.isM3uPlaylist(mediaFileGroup.getFirstPath())) {
            presenter.play(mediaFileGroup);
        } else { // it is a simple file on remote
            List<PlaylistGroup> playItems = adapter.items;
            presenter.playFromList(playItems, position);
        }
    }

    /**
     * Needs a stored address. A search clears history, so back does not return to the earlier
     * folder; it resets the play mark and sets the new list to open at the top.
     */
    private void searchRemote(String keyword) {
        String remoteIp = PrefUtils.getString2(getContext(), "remote.ip", "");
        if (remoteIp != null && !remoteIp.isEmpty()) {
            historyStack.clear();
            remotePlayingIndex = -1;
            adapter.setScrollState(new RecyclerViewTypeSwitcher.ScrollPosition(0, 0));

            currentPath = ServerConfig.Companion.getSearchPlaylistUrl(remoteIp, keyword);
            presenter.openUrl(currentPath);
        }
    }

    /**
     * The title shows the stored address so the user sees which host will be told to stop.
     */
    private void confirmStopSharing() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        String remoteIp = PrefUtils.getString2(getContext(), "remote.ip", "");
        ab = ab.setTitle(getString(R.string.remote) + " " + remoteIp);
        ab = ab.setMessage(R.string.stopremoteservice_msg);
        ab = ab.setNegativeButton(getString(R.string.no),
                null);

        ab = ab.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopRemoteService();
                    }
                });
        Dialog dialog = ab.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Opens the file explorer on the download directory. If looking up the directory throws, the
     * trace is printed and the explorer still starts without a folder name.
     */
    private void openDownloads() {
        final Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
        final Bundle bundle = new Bundle();
        try {
            bundle.putBoolean("isSpecificFolder", true);
            bundle.putString("fileName", MediaDownloader.Companion.getDownloadDirectory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }
    //endregion FragmentMenu Action Handling

    //region Lifecycle & Helpers

    private void bindViews() {
        // Needs the Fragment's view to exist, so it is called from onActivityCreated.
        typeImageButton = (ImageButton) getView().findViewById(R.id.image_type);
        typeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeMenu(view);
            }
        });
        typeButton = (Button) getView().findViewById(R.id.button_type);
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeMenu(view);
            }
        });
        // change categories
        categoryLayout = (LinearLayout) getView().findViewById(R.id.layout_category);
        categoryButton = (Button) getView().findViewById(R.id.button_category);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The category popup only opens for audio, video and image browsing. Folder and
                // file type are always offered; audio adds artist, album and genre, images add
                // artist and album.
                if (requestType == MediaCategory.AUDIOS || requestType == MediaCategory.VIDEOS || requestType == MediaCategory.IMAGES) {
                    PopupMenu popupMenu = new PopupMenu(getContext(), categoryButton);
                    Menu menu = popupMenu.getMenu();
                    menu.add(CategoryType.FOLDER.getLabel(getContext()));
                    menu.add(CategoryType.FILETYPE.getLabel(getContext()));
                    if (requestType == MediaCategory.AUDIOS) {
                        menu.add(CategoryType.ARTIST.getLabel(getContext()));
                        menu.add(CategoryType.ALBUM.getLabel(getContext()));
                        menu.add(CategoryType.GENRE.getLabel(getContext()));
                    } else if (requestType == MediaCategory.IMAGES) {
                        menu.add(CategoryType.ARTIST.getLabel(getContext()));
                        menu.add(CategoryType.ALBUM.getLabel(getContext()));
                    }

                    popupMenu.setGravity(Gravity.END);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Items carry only their label, so the choice is found by comparing
                            // titles with each category's label; an unmatched title keeps the
                            // current category and changeType then does nothing.
                            String title = item.getTitle().toString();
                            CategoryType requestedType = categoryType;
                            if (title.equals(CategoryType.FOLDER.getLabel(getContext()))) {
                                requestedType = CategoryType.FOLDER;
                            } else if (title.equals(CategoryType.FILETYPE.getLabel(getContext()))) {
                                requestedType = CategoryType.FILETYPE;
                            } else if (title.equals(CategoryType.ARTIST.getLabel(getContext()))) {
                                requestedType = CategoryType.ARTIST;
                            } else if (title.equals(CategoryType.ALBUM.getLabel(getContext()))) {
                                requestedType = CategoryType.ALBUM;
                            } else if (title.equals(CategoryType.GENRE.getLabel(getContext()))) {
                                requestedType = CategoryType.GENRE;
                            }

                            // The media type is passed unchanged, so changeType only updates the
                            // category.
                            changeType(requestType, requestedType);
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
        });

        // search keyword
        searchLayout = (LinearLayout) getView().findViewById(R.id.layout_search);
        keywordEdit = (EditText) getView().findViewById(R.id.text_keyword);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Consume every editor action except Done
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                } else {
                    return true;
                }
                // Returning false for Done leaves the framework's default handling in place for
                // that action.
                return false;
            }
        });
        searchButton = (ImageButton) getView().findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Hiding the keyboard may fail, for example with no attached activity; the
                    // failure is discarded and the search still runs.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception e) {
                }

                // An empty keyword starts no search.
                if (!keywordEdit.getText().toString().isEmpty()) {
                    searchRemote(keywordEdit.getText().toString());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_remoteexplorer, container, false);
        // Without this the Fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        notificationView = (TextView) getView().findViewById(R.id.text_notification);
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConnectDialog();
            }
        });

        // Must exist before bindViews and the adapter, both of which use it.
        listManager = new RecyclerViewTypeSwitcher(getView());
        bindViews();
        boolean refresh = true;
        // On recreation the saved selections, remote-play support, keyword and controller
        // visibility are restored, and refresh is set false so no new version check runs and the
        // saved search type is kept.
        if (savedInstanceState != null) {
            requestType = MediaCategory.Companion.safeValueOf(savedInstanceState.getString("requestType"));
            categoryType = CategoryType.Companion.parse(savedInstanceState.getString("categoryType"));
            supportRemotePlay = savedInstanceState.getBoolean("supportRemotePlay", false);
            keywordEdit.setText(savedInstanceState.getString("keyWord", ""));
            boolean remoteVisible = savedInstanceState.getBoolean("remoteControllerVisible", false);
            if (remoteVisible)
                getView().findViewById(R.id.layout_remoteplayer).setVisibility(View.VISIBLE);
            refresh = false;
        }
        updateTypeViews();

        new FileListLauncher(this, getContext());

        // Built from the application context, though the adapter resolves resources through the
        // Fragment.
        adapter = new RemoteItemAdapter(getContext().getApplicationContext());
        listManager.getRecyclerView().setAdapter(adapter);

        // Tapping a row opens an M3U playlist as a folder and plays any other item on its own,
        // unlike the Play menu action, which plays from the whole list.
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                PlaylistGroup mediaFileGroup = adapter.getItem(position);
                if (MediaUtils.isM3uPlaylist(mediaFileGroup.getFirstPath())) {
                    openFolder(position);
                } else {
                    presenter.play(adapter.getItem(position));
                }
            }
        });
        listManager.attachLayoutListener();

        remoteAddress = PrefUtils.getString2(getContext(), "remote.ip", "");
        // With no stored address the title falls back to the generic remote label and the
        // notification prompts the user to connect.
        if (remoteAddress != null && !remoteAddress.isEmpty()) {
            reloadList(refresh);
        } else {
            if (getView() != null && getView().getVisibility() == View.VISIBLE) {
                getActivity().setTitle(R.string.remote);
            }
            notificationView.setVisibility(View.VISIBLE);
        }

        remoteController = new RemotePlayerView(getView(), remoteAddress);

        // presenter is set only through attach, so attach must have run before this line.
        presenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onActivityCreated reads back on recreation.
        outState.putString("requestType", requestType.getFolderName());
        outState.putString("categoryType", categoryType.getKey());
        outState.putBoolean("supportRemotePlay", supportRemotePlay);
        outState.putString("keyWord", keywordEdit.getText().toString());
        outState.putBoolean("remoteControllerVisible", remoteController.isLayoutVisible());
    }

    /**
     * Used as back handling: pops one folder, reopens it with its saved scroll position and
     * reports true. An empty history returns false, leaving back to the caller.
     */
    @Override
    public boolean isActive() {
        if (!historyStack.isEmpty()) {
            PathHistoryEntry entry = historyStack.pop();
            currentPath = entry.path;
            remotePlayingIndex = -1; // Reset because navigation changes current folder
            presenter.openUrl(currentPath);
            // Set after openUrl, the stored position is applied by the next setItems, which
            // matches this URL only if the listing arrives after this line.
            adapter.setScrollState(entry.scrollState);
            return true;
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean menuVisible) {
        super.onHiddenChanged(menuVisible);
        if (remoteController.isLayoutVisible()) {
            if (menuVisible) {
                listManager.isViewTypeChanged();
                remoteController.hideControls();
            } else {
                remoteController.showControls();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (remoteController.isLayoutVisible()) {
            remoteController.showControls();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (remoteController.isLayoutVisible()) {
            remoteController.hideControls();
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is stopped before the Fragment tears down.
        presenter.stop();
        super.onDestroy();
    }

    //endregion Lifecycle & Helpers

    //region MediaTypes Helper

    private MediaType getMediaType(PlaylistGroup mediaFileGroup) {
        MediaType type = MediaType.ANY;
        if (mediaFileGroup.groupTitle != null)
            type = ServerConfig.Companion.parseMediaType(mediaFileGroup.groupTitle);
        if (type == MediaType.ANY)
            type = MediaUtils.getPathMediaType(mediaFileGroup.getFirstPath());

        return type;
    }

    //endregion MediaTypes Helper

    //region RemoteExplorer View

    private void openFolder(int position) {
        PlaylistGroup item = adapter.getItem(position);
        PathHistoryEntry historyEntry = new PathHistoryEntry();
        historyEntry.scrollState = listManager.saveScrollPosition();
        historyEntry.path = currentPath;
        historyStack.push(historyEntry);
        remotePlayingIndex = -1; // Reset because navigation changes current folder

        adapter.setScrollState(new RecyclerViewTypeSwitcher.ScrollPosition(0, 0));

        currentPath = item.getFirstPath();
        presenter.openUrl(currentPath);
    }

    /**
     * Reopens currentPath as a new root: history is cleared, so back will not leave this listing.
     */
    private void reloadCurrentFolder() {
        if (getView() != null && getView().getVisibility() == View.VISIBLE) {
            getActivity().setTitle(remoteAddress);
        }
        historyStack.clear();
        remotePlayingIndex = -1; // Reset because navigation changes current folder

        presenter.openUrl(currentPath);
    }

    /**
     * With refresh true this is a fresh connection: the next result triggers a version check,
     * remote play is off until then, and a search view falls back to audio. Each remaining type
     * builds its URL and reloads.
     */
    private void reloadList(boolean refresh) {
        if (refresh) {
            pendingRemoteCheck = true;
            supportRemotePlay = false;

            // Because of this fallback, the SEARCH case below runs only when refresh is false.
            if (requestType == MediaCategory.SEARCH) {
                requestType = MediaCategory.AUDIOS;
                updateTypeViews();
            }

            if (getView() != null && getView().getVisibility() == View.VISIBLE) {
                getActivity().setTitle(remoteAddress);
            }
        }

        if (remoteAddress != null && !remoteAddress.isEmpty()) {
            switch (requestType) {
                case PLAYLISTS:
                    currentPath = ServerConfig.Companion.getPlaylistM3uUrl(remoteAddress);
                    reloadCurrentFolder();
                    break;
                case AUDIOS:
                    currentPath = ServerConfig.Companion.getCategoryPlaylistUrl(remoteAddress, MediaType.AUDIO, categoryType);
                    reloadCurrentFolder();
                    break;
                case IMAGES:
                    currentPath = ServerConfig.Companion.getCategoryPlaylistUrl(remoteAddress, MediaType.IMAGE, categoryType);
                    reloadCurrentFolder();
                    break;
                case VIDEOS:
                    currentPath = ServerConfig.Companion.getCategoryPlaylistUrl(remoteAddress, MediaType.VIDEO, categoryType);
                    reloadCurrentFolder();
                    break;
                case FAVORITES:
                    currentPath = ServerConfig.Companion.getFavoritesPlaylistUrl(remoteAddress);
                    reloadCurrentFolder();
                    break;
                // A search reruns the typed keyword; with an empty keyword the list is left as it
                // is.
                case SEARCH:
                    if (!keywordEdit.getText().toString().isEmpty())
                        searchRemote(keywordEdit.getText().toString());
                    break;
            }
        }
    }

    /**
     * Asks the host to play the item at its path relative to the host. Only a successful reply of
     * exactly "OK" moves the accent icon to this row. The controller controls are shown whether or
     * not a request was sent.
     */
    private void remotePlay(final int position) {
        PlaylistGroup mediaFileGroup = adapter.getItem(position);

        String remoteIp = PrefUtils.getString2(getContext(), "remote.ip", "");
        if (remoteIp != null && !remoteIp.isEmpty()) {
            // This local variable hides the remoteAddress field; it holds the relative path and
            // then the play URL.
            String remoteAddress = ServerConfig.Companion.toRelativePath(remoteIp, mediaFileGroup.getFirstPath());

            // Execute Play
            remoteAddress = ServerConfig.Companion.getPlayStreamUrl(remoteIp, remoteAddress);
            new FileDownloader(remoteAddress, new FileDownloader.DownloadListener() {
                @Override
                public void onProgress(long progress, long total) {
                }

                @Override
                public void onFinished(boolean finished, boolean cancelled) {

                }

                @Override
                public void onFileReady(final String path, boolean success) {
                    if (success && !path.isEmpty() && path.equals("OK")) {
                        remotePlayingIndex = position;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        remoteController.showControls();
    }

    /**
     * Runs on the UI thread. The first result after a fresh connection triggers the version check.
     * A null or empty list shows the notification and hides the controls, and setItems turns null
     * into an empty list.
     */
    private void showItems(List<PlaylistGroup> groups) {
        if (pendingRemoteCheck) {
            pendingRemoteCheck = false;
            checkRemoteVersion();
        }

        if (groups == null || groups.size() == 0) {
            notificationView.setVisibility(View.VISIBLE);
            remoteController.hideControls();
        } else {
            notificationView.setVisibility(View.GONE);
        }
        adapter.setItems(groups);
    }

    //endregion RemoteExplorer View

    //region Category View

    private void showTypeMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.mn_remoteexplorer_type_popup, menu);

        popupMenu.setGravity(Gravity.END);

        try {
            // Reads PopupMenu's private field "mPopup" and calls setForceShowIcon(true) on it by
            // reflection. Any failure is discarded, and the menu then shows without forced icons.
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popupMenu);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
            Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                MediaCategory requestedType;
                if (id == R.id.action_audio) {
                    requestedType = MediaCategory.AUDIOS;
                } else if (id == R.id.action_image) {
                    requestedType = MediaCategory.IMAGES;
                } else if (id == R.id.action_video) {
                    requestedType = MediaCategory.VIDEOS;
                } else if (id == R.id.action_favorites) {
                    requestedType = MediaCategory.FAVORITES;
                } else if (id == R.id.action_search) {
                    requestedType = MediaCategory.SEARCH;
                } else {
                    // Any id not listed falls back to the playlists view.
                    requestedType = MediaCategory.PLAYLISTS;
                }
                changeType(requestedType, categoryType);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Each media type sets the type icon and label and whether the category and search rows show;
     * the category label is refreshed for every type.
     */
    private void updateTypeViews() {
        switch (requestType) {
            case PLAYLISTS:
                typeImageButton.setImageResource(R.drawable.ic_menu_playlist_grey);
                typeButton.setText(R.string.title_playlists);
                categoryLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                break;
            case AUDIOS:
                typeImageButton.setImageResource(R.drawable.ic_menu_audioplaylist_grey);
                typeButton.setText(R.string.title_audio);
                categoryLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                break;
            case IMAGES:
                typeImageButton.setImageResource(R.drawable.ic_menu_imageplaylist_grey);
                typeButton.setText(R.string.title_images);
                categoryLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                break;
            case VIDEOS:
                typeImageButton.setImageResource(R.drawable.ic_menu_videoplaylist_grey);
                typeButton.setText(R.string.title_videos);
                categoryLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                break;
            case FAVORITES:
                typeImageButton.setImageResource(R.drawable.ic_favorite_grey);
                typeButton.setText(R.string.favorites);
                categoryLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                break;
            case SEARCH:
                typeImageButton.setImageResource(R.drawable.ic_menu_search_grey);
                typeButton.setText(R.string.title_search);
                categoryLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                break;
        }
        categoryButton.setText(categoryType.getLabel(getContext()));
    }

    /**
     * Changing media type first forces a category that type supports: images drop genre, videos
     * keep only folder or file type. For example, audio by artist moved to videos becomes folder,
     * while moved to images it stays artist. Both paths reload with refresh false, so no version
     * check runs and a search keeps its type.
     */
    private void changeType(MediaCategory newRequestType, CategoryType newCategoryType) {
        if (requestType != newRequestType) { // MediaType changed
            switch (newRequestType) {
                case IMAGES:
                    if (categoryType == CategoryType.GENRE)
                        categoryType = CategoryType.FOLDER;
                    break;
                case VIDEOS:
                    if (categoryType != CategoryType.FOLDER && categoryType != CategoryType.FILETYPE)
                        categoryType = CategoryType.FOLDER;
                    break;
            }
            requestType = newRequestType;
            updateTypeViews();
            reloadList(false);
        } else { // MediaType has not changed, only the category type may have
            // Choosing the category already in use reloads nothing.
            if (categoryType != newCategoryType) {
                categoryType = newCategoryType;
                updateTypeViews();
                reloadList(false);
            }
        }
    }

    //endregion Category View

    //region Fragment Menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are removed first so the menu holds only this resource's items.
        menu.clear();
        inflater.inflate(R.menu.mn_remoteexplorer, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem viewMenuItem = menu.findItem(R.id.action_viewtype);
            // The icon shows the layout a tap switches to: a grid icon while in list mode, a list
            // icon otherwise.
            if (listManager.getViewType() == 0) {
                viewMenuItem.setIcon(R.drawable.ic_view_grid);
            } else {
                viewMenuItem.setIcon(R.drawable.ic_view_list);
            }

            MenuItem stopShareMenuItem = menu.findItem(R.id.action_stopsharing);
            // Stop sharing is enabled only while rows are listed, that is, while the notification
            // is hidden.
            if (notificationView.getVisibility() != View.VISIBLE)
                stopShareMenuItem.setEnabled(true);
            else
                stopShareMenuItem.setEnabled(false);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including unknown ones, is reported as handled.
        switch (item.getItemId()) {
            case R.id.action_connectto:
                showConnectDialog();
                break;
            case R.id.action_search:
                if (searchLayout.getVisibility() == View.VISIBLE)
                    searchLayout.setVisibility(View.GONE);
                else
                    searchLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.action_viewdownloads:
                openDownloads();
                break;
            case R.id.action_stopsharing:
                confirmStopSharing();
                break;
            case R.id.action_viewtype:
                listManager.toggleViewType();
                if (listManager.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                break;
            case R.id.action_remotecontroller:
                if (remoteController.isLayoutVisible())
                    remoteController.hideLayout();
                else
                    remoteController.showLayout(supportRemotePlay);
                break;
        }
        return true;
    }

    //endregion Fragment Menu

    //region File Download

    @Override
    public void onProgress(long progress, long total) {
        // The progress bar is looked up on first use and scaled to 0–100.
        if (progressBar == null) {
            progressBar = (ProgressBar) getView().findViewById(R.id.progress_download);
            progressBar.setMax(100);
        }
        progressBar.setVisibility(View.VISIBLE);
        // Progress is drawn only when 0 <= progress <= total and total > 0, which avoids dividing
        // by zero. For example, 512 of 2048 gives 512 * 100 / 2048 = 25.
        if (progress >= 0 && progress <= total && total > 0) {
            int percentage = (int) (progress * 100 / total);
            progressBar.setProgress(percentage);
        }
    }

    @Override
    public void onLoaded(boolean success, String fileName) {
        if (progressBar != null) {
            // The bar stays visible one more second before it is hidden, and downloadItem refuses
            // new downloads until then.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }

        if (success) {
            // The success message names the file and the download directory; the failure message
            // names only the file.
            Toast.makeText(getContext(), String.format(getString(R.string.downloadsuccess_msg), fileName, MediaDownloader.Companion.getDownloadDirectory()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), String.format(getString(R.string.downloadfailed_msg), fileName), Toast.LENGTH_LONG).show();
        }
    }

    //endregion File Download

    //region NetworkPlaylistsPresenter

    @Override
    public void setPlaylist(final List<PlaylistGroup> groups) { // show in List
        // Now, let's go to UI Thread
        Activity activity = getActivity();
        // Results arriving while no activity is attached are dropped. The no-streams text is set
        // before posting, so an empty result shows it once showItems makes the notification
        // visible.
        if (activity != null) {
            if (groups == null || groups.size() == 0) {
                notificationView.setText(R.string.importplaylist_nostreams);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showItems(groups);
                }
            });
        }
    }

    /**
     * Falls back to the generic remote label when no address is stored.
     */
    public String getRemoteDisplayName() {
        String remoteIp = PrefUtils.getString2(getContext(), "remote.ip", "");
        if (remoteIp != null && !remoteIp.isEmpty())
            return remoteIp;
        return getString(R.string.remote);
    }

    @Override
    public void setRemote(boolean isRemote) {
        if (getView().getVisibility() == View.VISIBLE) {
            if (isRemote) {
                notificationView.setText(R.string.notallowedtoaccess);
            } else {
                notificationView.setText(R.string.importplaylist_nostreams);
                Toast.makeText(getContext(), String.format(getString(R.string.openfilefailed), currentPath), Toast.LENGTH_LONG).show();
                remoteController.setTitle(getString(R.string.notstarted));
            }
        }
        notificationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void attach(FileListView presenter) {
        this.presenter = presenter;
    }

    @Override
    public void release() {
        ActivityUtils.configure(this);
    }

    //endregion NetworkPlaylistsPresenter

    //region Interface Definitions

    // Adapter Interface Definitions
    interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    // Navigation history entry: folder URL and scroll position
    private class PathHistoryEntry {
        /**
         * URL that was on screen before the folder change.
         */
        String path;
        /**
         * Scroll position of that listing, applied when the entry is popped.
         */
        RecyclerViewTypeSwitcher.ScrollPosition scrollState;
    }
    //endregion Interface Definitions
}

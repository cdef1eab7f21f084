/*
 * Shows a browsable list of storage volumes, folders, playlists and media files, and turns taps,
 * popup menus and toolbar buttons into calls on the object held in presenter. That object is
 * handed in through attach and reports back through this class's callbacks, which post their view
 * work to the UI thread. currentPath tracks the open directory, and pathHistory stacks scroll
 * positions: one is pushed on entering a subfolder and popped when moving back up. The inner
 * FileAdapter applies such a position once the next item list arrives. onActivityCreated relies on
 * the views built in onCreateView, sets up state, the adapter and the toolbar, and then starts the
 * presenter.
 */
package com.dalbefen.nxplayer.fileexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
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
import app.media.FileSharer;
import app.media.MediaItem;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PlaylistStore;
import app.media.PrefUtils;
import app.media.RemotePlayer;
import app.media.ThemeHelper;
import app.media.TimeUtils;
import app.media.ViewUtils;
import app.media2.StoreProvider;
import app.sorting.PrefixedSort;
import app.sorting.SortOrder;
import app.storage.StorageHelper;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainView;
import com.dalbefen.nxplayer.player.PlayerIntents;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.ToolbarVisibilityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class FileExplorerFragment extends Fragment implements Host, FileExplorerContract.FileExplorerPresenter {

    /**
     * Counts completed requests since the last redraw. It is static, so every instance shares it,
     * and it is guarded by the class lock in showMessage.
     */
    private static int pendingRefreshCount; //For reducing the refresh times in view
    private RecyclerViewTypeSwitcher viewHelper=null;
    /**
     * Only assigned in attach, so every use relies on attach having already run. onActivityCreated
     * uses it right after constructing a FileExplorerController, of which it keeps no reference.
     */
    FileExplorerContract.FileExplorerView presenter;
    FileAdapter adapter;
    /**
     * The directory being shown, which is FileExplorerContract.ROOT_PATH for the favorites list.
     * It is saved across recreation under the key fileName and overwritten by setPathLabel
     * whenever the presenter reports a path.
     */
    String currentPath;
    /**
     * Scroll positions of parent folders. openFolder pushes one per level entered, and isActive
     * and the breadcrumb menu pop them when moving back up.
     */
    Stack<RecyclerViewTypeSwitcher.ScrollPosition> pathHistory;

    private ToolbarVisibilityController toolbar;
    TextView folderLabel;
    private ImageButton favoriteButton;
    private Button sortButton;
    private ImageButton orderButton;
    /**
     * The last favorite state reported through setButtonState. The star button asks scanFile for
     * the opposite of it.
     */
    private boolean isFavorite = false;

    private MainView mainHost = null;
    private boolean isSpecificFolder = false; //The folder app opened from other apps.

    /**
     * File names whose media info was requested in onBindViewHolder and not yet reported through
     * showMessage. It is read and written only under the FileExplorerFragment.class lock.
     */
    private HashSet<String> thumbnailRequests=new HashSet<>();

    public FileExplorerFragment() { }

    /**
     * Asks for a new playlist name and adds the file at position to it. No dialog opens for type
     * ANY. An empty name closes silently, and a name already in PlaylistStore shows the
     * existing-name error instead of adding.
     */
    private void showNewPlaylistDialog(final int position){
        final MediaType type= MediaUtils.getUriMediaType(Uri.fromFile(adapter.getItem(position).getFile()));
        final MediaType subType=MediaUtils.resolveUriMediaType(Uri.fromFile(adapter.getItem(position).getFile()));
        if (type==MediaType.ANY){
            return;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getContext());
        input.setTextColor(Color.WHITE);


        builder.setTitle(getString(R.string.fe_addtonewplaylist))
                .setMessage(getString(R.string.fe_inputthenameofplaylist))
                .setView(input)
                .setNegativeButton(getString(R.string.cancel),null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        if (name.isEmpty()) {
                            return;
                        }

                        if (PlaylistStore.getPlaylistNameSet().contains(name)) {
                            showPlaylistNameError(0);
                        }else{
                            // The new name goes to applyFileFilter with the file's type and
                            // subtype before the file is added under it.
                            presenter.applyFileFilter(name,type,subType,false);
                            addFileToPlaylist(name,position);
                        }
                    }
                });
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);

        dialog.show();
    }

    /**
     * Adding is delegated to presenter.updateMediaInfo with the file and the playlist name.
     */
    private void addFileToPlaylist(final String name, final int position){
        final File file=adapter.getItem(position).getFile();
        presenter.updateMediaInfo(file, name);
    }

    /**
     * Lists the playlists that match the file's type and subtype. With none it goes straight to
     * the new-playlist dialog; otherwise the positive button also leads there. Type ANY does
     * nothing.
     */
    private void showAddToPlaylistDialog(final int position){

        final MediaType type = MediaUtils.getUriMediaType(Uri.fromFile(adapter.getItem(position).getFile()));
        final MediaType subType = MediaUtils.resolveUriMediaType(Uri.fromFile(adapter.getItem(position).getFile()));
        if (type != MediaType.ANY) {
            final List<String> playlists= PlaylistStore.getBackupPlaylistNames(type,subType,false);

            if (playlists.size() == 0) {
                showNewPlaylistDialog(position);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // names keeps the order of playlists, so the index which passed to the click handler
            // picks the matching name.
            final CharSequence[] names = playlists.toArray(new CharSequence[playlists.size()]);
            builder.setTitle(getString(R.string.dialog_fe_addto))
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = names[which].toString();
                            addFileToPlaylist(name,position);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.fe_createplaylist), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showNewPlaylistDialog(position);
                        }
                    });
            Dialog dialog = builder.create();
            ViewUtils.dimDialog(dialog);

            dialog.show();
        }

    }

    /**
     * Confirms deleting the item at position and passes it to presenter.resolveItem; the outcome
     * comes back later through onItemResolved.
     */
    private void showDeleteDialog(final int position){
        final FileItem target = adapter.getItem(position);


        AlertDialog.Builder builder=new AlertDialog.Builder(getContext())
             ;

        // Creates the dialog view
        View view = getLayoutInflater().inflate(R.layout.dialog_helpinfo_with_checkbox,null);

        // Creates the checkbox
        final CheckBox hideInfoCheckBox = (CheckBox) view.findViewById(R.id.cb_hideinfo);
        boolean hideInfoCheckBoxChecked = PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), false);
        hideInfoCheckBox.setText(R.string.hidemessage);

        TextView messageTextView = (TextView) view.findViewById(R.id.text_message);

        // When user has checked the "hide message" checkbox, hide the message.
        if (hideInfoCheckBoxChecked) {
            messageTextView.setText(R.string.deleteonefile_msg);
            hideInfoCheckBox.setVisibility(View.GONE);
        } else {
            // Shows the message
            messageTextView.setText(getString(R.string.deleteonefile_msg) + "\n\n" + getString(R.string.deleteonefile_details));
            hideInfoCheckBox.setVisibility(View.VISIBLE);
            hideInfoCheckBox.setChecked(hideInfoCheckBoxChecked);

            hideInfoCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The preference is written as soon as the box changes, so it sticks even if
                    // the dialog is then cancelled.
                    PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), isChecked);
                }
            });
        }
        builder.setTitle(R.string.deletefiles)
               .setView(view)
               .setNegativeButton(R.string.cancel, null)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen item is taken when the dialog opens, because the list can
                        // be replaced while it is open.
                        presenter.resolveItem(target);
                    }
                });
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);

        dialog.show();
    }

    /**
     * Selects the preference scope used by every PrefixedSort and SortOrder load and save here,
     * and also passed to the controller. It depends on isSpecificFolder, so that flag must be set
     * before the first call.
     */
    private String getSortScope()
    {
        return isSpecificFolder ? "specificfolder" : "files";
    }

    /**
     * Hands the item's canonical path to StorageHelper.initStorage. The edit entry leading here is
     * only added when StorageHelper reports that path as existing.
     */
    private void openTagEditor(final int position){
        String filePath = MediaUtils.getCanonicalPathSafe(adapter.getItem(position).getFile());
        StorageHelper.INSTANCE.initStorage(getContext(),filePath);
    }

    /**
     * The saved scroll positions belong to the folder chain being left, so the stack is cleared
     * after switching to the root list.
     */
    private void goToFavorites(){
        presenter.openDirectory(new File(FileExplorerContract.ROOT_PATH));
        pathHistory.clear();
    }

    /**
     * Only acts when the host activity is a MainView, which gets the playlist's absolute path
     * through showTitle; otherwise the tap is ignored.
     */
    private void openPlaylist(final int position){
        if (mainHost != null) {
            String playlistPath = adapter.getItem(position).getFile().getAbsolutePath();
            mainHost.showTitle(playlistPath);
        }
    }

    /**
     * Routes a choice from an item's popup to its action. It returns true for every id, unknown
     * ones included, so the popup treats every click as handled.
     */
    private boolean handleItemMenuAction(MenuItem item, final int position) {
        switch (item.getItemId()) {
            case R.id.action_edit: {
                openTagEditor(position);
                break;
            }

            case R.id.action_play: {
                playFile(position);
                break;
            }

            case R.id.action_remoteplay: {
                playRemotely(position);
                break;
            }

            case R.id.action_addtoplaylist: {
                showAddToPlaylistDialog(position);
                break;
            }

            case R.id.action_delete: {
                showDeleteDialog(position);
                break;
            }

            case R.id.action_openfolder: {
                openFolder(position);
                break;
            }

            case R.id.action_openplaylist: {
                openPlaylist(position);
                break;
            }

            case R.id.action_shareto: {
                FileSharer.shareFile(getActivity(), adapter.getItem(position).file);
            }
            break;

            default: {
                break;
            }
        }

        return true;
    }

    /**
     * Chooses the menu by file kind. A file of type ANY gets the playlist menu if its URI is a
     * playlist and the folder menu otherwise; media files get the media menu. Outside
     * specific-folder mode, an edit entry is appended when the canonical path is non-null and
     * StorageHelper says it exists.
     */
    private void showItemPopupMenu(View view, final int position) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();

        Menu menu = popup.getMenu();

        if (MediaUtils.getUriMediaType(Uri.fromFile(adapter.getItem(position).getFile()))== MediaType.ANY) {
            if (MediaUtils.isPlaylistUri(Uri.fromFile(adapter.getItem(position).getFile())))
                inflater.inflate(R.menu.cm_fileexploring_playlist, menu);
            else
                inflater.inflate(R.menu.cm_fileexploring_folder, menu);
        }
        else {
            inflater.inflate(R.menu.cm_fileexploring_mediafile, menu);

            if (!isSpecificFolder) {
                String filePath = MediaUtils.getCanonicalPathSafe(adapter.getItem(position).getFile());
                if (filePath != null && StorageHelper.INSTANCE.fileExists(filePath))
                    menu.add(0, R.id.action_edit, 0, getString(R.string.edit));
            }
        }
        popup.setGravity(Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleItemMenuAction(item, position);
            }
        });

        popup.show();
    }

    /**
     * Saves the current scroll on pathHistory so a later move up can restore it. It also queues a
     * scroll to the top, which setItems applies when the new folder's items arrive.
     */
    private void openFolder(final int position) {
        final File file = adapter.getItem(position).getFile();
        pathHistory.push(viewHelper.saveScrollPosition());
        adapter.setPendingScroll(new RecyclerViewTypeSwitcher.ScrollPosition(0, 0));
        presenter.openDirectory(file);
    }

    /**
     * Starts a RemotePlayer with the item's canonical path and the media type resolved from its
     * file URI.
     */
    private void playRemotely(final int position) {
        FileItem item = adapter.getItem(position);
        new RemotePlayer(getActivity(), MediaUtils.getCanonicalPathSafe(item.file),
                MediaUtils.resolveUriMediaType(Uri.fromFile(item.getFile()))).start();
    }

    /**
     * Binds the folder label, star, sort and order buttons from the toolbar layout, so it needs
     * toolbar from onCreateView. In specific-folder mode no breadcrumb popup is attached, and the
     * label is only a title.
     */
    private void setupToolbarControls() {
        folderLabel = (TextView) toolbar.getLayout().findViewById(R.id.text_folder);

        if (!isSpecificFolder) {
            folderLabel.setOnClickListener(new BreadcrumbClickListener(this));
        }

        favoriteButton = (ImageButton) toolbar.getLayout().findViewById(R.id.button_favorite);
        // Stays true until setButtonState reports the real state, so a click before then asks
        // scanFile for false.
        isFavorite = true;
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the opposite of the last reported state; the icon only changes once
                // setButtonState is called back.
                presenter.scanFile(new File(currentPath), !isFavorite);
            }
        });

        sortButton = (Button)toolbar.getLayout().findViewById(R.id.button_sort);
        orderButton = (ImageButton)toolbar.getLayout().findViewById(R.id.button_order);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), sortButton);
                Menu menu = popup.getMenu();

                // The menu items carry only titles, so the pick is matched back by comparing its
                // title with the NAME label. Any other title means MODIFIED.
                menu.add(PrefixedSort.NAME.getLabel(getContext()));
                menu.add(PrefixedSort.MODIFIED.getLabel(getContext()));

                popup.setGravity(Gravity.END);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final String text = item.getTitle().toString();
                        // Picking the sort already shown on the button does nothing, so no resort
                        // is triggered.
                        if (!sortButton.getText().toString().equals(text)) {
                            PrefixedSort order = (text.equals(PrefixedSort.NAME.getLabel(getContext())) ? PrefixedSort.NAME : PrefixedSort.MODIFIED);
                            // The choice is saved before updateSortControls, which reloads it from
                            // the preferences to relabel the button.
                            PrefixedSort.Companion.save(getContext(), getSortScope(), order);
                            updateSortControls();
                            presenter.resortItems(adapter.items);
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });


        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored direction: INCREASE becomes DECREASE, any other value becomes
                // INCREASE. The current adapter items are then resorted.
                SortOrder order = SortOrder.Companion.load(getContext(), getSortScope());
                if (order == SortOrder.INCREASE)
                    SortOrder.Companion.save(getContext(), getSortScope(), SortOrder.DECREASE);
                else
                    SortOrder.Companion.save(getContext(), getSortScope(), SortOrder.INCREASE);
                updateSortControls();
                presenter.resortItems(adapter.items);
            }
        });

        updateSortControls();
    }

    public static FileExplorerFragment newInstance() {
        return new FileExplorerFragment();
    }

    /**
     * Uses the subtype from cached media info when present and otherwise resolves it from the file
     * URI. Type ANY starts nothing. The player intent gets the absolute path under the extra
     * fileName.
     */
    private void playFile(final int position){

        FileItem item = adapter.getItem(position);

        MediaType type;
        if (item.mediaInfo instanceof MediaItem)
            type = ((MediaItem)item.mediaInfo).getSubType();
        else
            type = MediaUtils.resolveUriMediaType(Uri.fromFile(item.getFile()));

        if (type!=MediaType.ANY) {
            Intent intent = PlayerIntents.createIntent(getContext(), type);
            Bundle bundle=new Bundle();
            bundle.putString("fileName", item.getFile().getAbsolutePath());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    //Shows the dialog according to errorFlag
    private void showPlaylistNameError(int errorFlag){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        String message;
        if (errorFlag==1){
            message= getString(R.string.playlistnamenull);
        }else{
            message= getString(R.string.playlistnameexistent);
        }
        builder.setTitle(getString(R.string.caution))
               .setMessage(message)
                .setPositiveButton(getString(R.string.ok),null);
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);

        dialog.show();
    }

    /**
     * Updates currentPath even when the fragment has no context, and only then skips the label.
     * The label shows the favorites title at the root, the full path for a storage volume, and
     * just the last name elsewhere, e.g. Movies for /storage/emulated/0/Movies.
     */
    private void setPathLabel(String path) {
        currentPath = path;

        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        if (path.equals(FileExplorerContract.ROOT_PATH)) {
            folderLabel.setText(getString(R.string.favoritefolders) + " \u25BE");
        }
        else {
            List<String> favorites = MediaUtils.getStorageVolumes(ctx);
            if (favorites.contains(path)) {
                folderLabel.setText(path + " \u25BE");
            }
            else {
                folderLabel.setText(new File(path).getName() + " \u25BE");
            }
        }
    }

    private void setFavoriteState(final boolean isFavorite) {
        this.isFavorite = isFavorite;
        if (isFavorite)
            favoriteButton.setImageResource(android.R.drawable.btn_star_big_on);
        else
            favoriteButton.setImageResource(android.R.drawable.btn_star_big_off);
    }

    /**
     * Reloads both settings from the current scope, so the sort button shows the saved sort's
     * label and the order button its direction.
     */
    private void updateSortControls()
    {
        sortButton.setText(PrefixedSort.Companion.load(getContext(), getSortScope()).getLabel(getContext()));
        if (SortOrder.Companion.load(getContext(), getSortScope()) == SortOrder.INCREASE)
            orderButton.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        else
            orderButton.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
    }

    /**
     * The label change is posted to the UI thread and dropped when the fragment has no activity.
     */
    @Override
    public void showPath(final String path) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPathLabel(path);
                }
            });
        }
    }

    @Override
    public void setButtonState(final boolean hasFavorite, final boolean hasPlaylist) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFavoriteState(hasFavorite);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onActivityCreated, where an intent in specific-folder mode still takes
        // precedence.
        bundle.putString("fileName",currentPath);

    }

    /**
     * Order matters here. currentPath and isSpecificFolder must be set before getSortScope is
     * used, attach must have run during the controller's construction before presenter is touched,
     * and the adapter needs viewHelper from onCreateView. presenter.start runs last, after the
     * first directory is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pathHistory = new Stack<>();

        currentPath= FileExplorerContract.ROOT_PATH;
        // Bundle.getString gives null when the key is missing, and a null currentPath skips
        // setting a starting directory below.
        if(savedInstanceState!=null){
            currentPath=savedInstanceState.getString("fileName");
        }

        Intent intent = getActivity().getIntent();
        if (intent.getBooleanExtra("isSpecificFolder", false)) {
            isSpecificFolder = true;
            currentPath = intent.getStringExtra("fileName");

            // Override the sorting settings to prevent messing the user's main sorting settings
            PrefixedSort.Companion.save(getContext(), getSortScope(), PrefixedSort.MODIFIED);
            SortOrder.Companion.save(getContext(), getSortScope(), SortOrder.DECREASE);
        }

        new FileExplorerController(StoreProvider.getStore(getActivity().getApplicationContext()),
                this, getSortScope(), getContext());

        adapter=new FileAdapter(getContext().getApplicationContext());
        viewHelper.getRecyclerView().setAdapter(adapter);
        adapter.setItemClickListener(itemClickListener);
        viewHelper.attachLayoutListener();

        setupToolbarControls();

        if (currentPath!=null) {
            File file=new File(currentPath);
            // A path to a file rather than a directory opens the directory that contains it.
            if (!MediaUtils.isDirectorySafe(file)) {
                file = new File(file.getParent());
            }
            presenter.setCurrentDirectory(file);
        }

        FragmentActivity activity = getActivity();
        // mainHost stays null for any other host, and openPlaylist then does nothing.
        if (activity instanceof MainView) {
            mainHost = (MainView) activity;
        }
        presenter.start();
    }

    /**
     * The adapter list is replaced on the UI thread, which is also where any pending scroll from
     * openFolder, isActive or the breadcrumb is applied.
     */
    @Override
    public void showItems(final List<FileItem> items) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(items);
                }
            });
        }
    }

    /**
     * Reopens the directory on the UI thread, reading currentPath when the runnable runs, not when
     * refresh was called.
     */
    @Override
    public void refresh() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.openDirectory(new File(currentPath));
                }
            });
        }
    }

    /**
     * Treats fileName as a finished request from onBindViewHolder; names not in thumbnailRequests
     * are ignored. The list is redrawn only after every fifth completion or when no request is
     * left, so with 12 outstanding names it redraws after the 5th, 10th and 12th.
     */
    @Override
    public void showMessage(String fileName) {
        synchronized (FileExplorerFragment.class) {
        if (thumbnailRequests.contains(fileName)) {
            pendingRefreshCount++;
            thumbnailRequests.remove(fileName);
            //Reduced the refresh times in view
            if(pendingRefreshCount >=5||thumbnailRequests.size()==0){
                Activity obtainFilesActivity = getActivity();
                if (obtainFilesActivity != null) {
                    obtainFilesActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           adapter.notifyDataSetChanged();
                        }
                    });
                }
                // The counter resets even when no activity is attached and the redraw is skipped.
                pendingRefreshCount=0;
            }
        }
        }
    }

    /**
     * Clears whatever the menu held before inflating this fragment's menu, so its items are not
     * added twice.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.mn_fileexploring, menu);
    }

    /**
     * Creates the RecyclerViewTypeSwitcher and the toolbar controller that onActivityCreated and
     * setupToolbarControls rely on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view=inflater.inflate(R.layout.fm_fileexploring,container,false);
        viewHelper =new RecyclerViewTypeSwitcher(view);

        LinearLayout toolbarLayout=(LinearLayout)view.findViewById(R.id.layout_toolbar);
        toolbar = new ToolbarVisibilityController(toolbarLayout,"classification");

        return view;
    }

    @Override
    public void onDestroy() {
        presenter.stop();
        adapter.cancelThumbnailLoading();

        super.onDestroy();
    }

    /**
     * Stores the presenter and gives it the storage path from StorageHelper through addExtraPath.
     */
    @Override
    public void attach(FileExplorerContract.FileExplorerView view){
        presenter=view;
        view.addExtraPath(StorageHelper.INSTANCE.getStoragePath(getContext()));
    }

    /**
     * Moves one level up and reports whether it did. The root list returns false, and a storage
     * volume goes to the root list. Anything else goes to its parent, restoring the last saved
     * scroll if one exists. For example, /storage/emulated/0/Movies goes to /storage/emulated/0,
     * and from that volume the next call goes to the root.
     */
    @Override
    public boolean isActive() {
        if (currentPath.equals(FileExplorerContract.ROOT_PATH)) {
            return false;
        }

        if (MediaUtils.getStorageVolumes(getContext()).contains(currentPath)) {
            presenter.openDirectory(new File(FileExplorerContract.ROOT_PATH));
            return true;
        }
        String strFile = currentPath;
        File file = new File(strFile);
        File parentFile = file.getParentFile();

        // A path with no parent directory cannot move up, so false is returned.
        if (parentFile != null) {
            if (pathHistory.size() > 0) {
                RecyclerViewTypeSwitcher.ScrollPosition pos = pathHistory.pop();
                adapter.setPendingScroll(pos);
            }
            presenter.openDirectory(parentFile);
            return true;
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        if (!isVisibleToUser) {
            viewHelper.isViewTypeChanged();
        }
    }

    /**
     * Handles the view-type, favorites and toolbar ids and returns true for them; any other id
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_viewtype: {
                viewHelper.toggleViewType();

                // View type 0 uses the list layout in onCreateViewHolder, so the icon offers the
                // grid as the other choice, and the reverse for any other type.
                if (viewHelper.getViewType()==0){
                    item.setIcon(R.drawable.ic_view_grid);
                }else{
                    item.setIcon(R.drawable.ic_view_list);
                }
            }
            break;

            case R.id.action_favorites: {
                goToFavorites();
            }
            break;

            case R.id.action_toolbar: {
                toolbar.toggleVisibility();
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which swaps the
                // toolbar item's icon and title.
                getActivity().invalidateOptionsMenu();
            }
            break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Sets icons and titles from the current view type and toolbar visibility, and hides favorites
     * in specific-folder mode. Any exception from these lookups is swallowed and the menu shows as
     * it is.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem viewTypeItem = menu.findItem(R.id.action_viewtype);

            if (viewHelper.getViewType() == 0)
                viewTypeItem.setIcon(R.drawable.ic_view_grid);
            else
                viewTypeItem.setIcon(R.drawable.ic_view_list);

            MenuItem toolbarItem = menu.findItem(R.id.action_toolbar);
            if (toolbar.isVisible()) {
                toolbarItem.setIcon(R.drawable.ic_expand_less);
                toolbarItem.setTitle(R.string.hidetoolbar);
            }
            else {
                toolbarItem.setIcon(R.drawable.ic_expand_more);
                toolbarItem.setTitle(R.string.showtoolbar);
            }

            if (isSpecificFolder) {
                menu.findItem(R.id.action_favorites).setVisible(false);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * A non-null item is removed from the adapter list by equals and the list is redrawn. Null
     * means the delete did not happen and shows the no-permission toast.
     */
    @Override
    public void onItemResolved(FileItem info) {
        if (info != null) {
            adapter.items.remove(info);
            adapter.notifyDataSetChanged();
        }
        else {
            Toast.makeText(
                    getContext(), getString(R.string.nopermissiontodeleteafile), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void release() {
        ActivityUtils.configure(this);
    }

    //Item click listener
    interface ItemClickListener{
        void onItemClick(int position, View anchor);
    }

    /**
     * Holds the current FileItem list and binds each row with title, description, duration and
     * thumbnail. setPendingScroll and setItems together restore a scroll position once, after the
     * next list arrives.
     */
    class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder>{
        private ItemClickListener clickListener;
        private List<FileItem> items;
        private Context context;
        private boolean hasPendingScroll;
        private RecyclerViewTypeSwitcher.ScrollPosition pendingScrollState;

        FileAdapter(Context context){
            this.context=context;
            this.items =new ArrayList<>();
        }

        //Gets the item of specified position;
        public FileItem getItem(int position){
            if (position<0){
                return null;
            }
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports the switcher's current view type, so toggling it changes the
            // layout for all rows.
            return viewHelper.getViewType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final FileViewHolder viewHolder, int position) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener!=null){
                        clickListener.onItemClick(position, viewHolder.itemView);
                    }
                }
            });
            FileItem item=getItem(position);
            if (item == null){
                return;
            }

            File file = item.file;
            String desc;

            // The item's own name is shown when set, otherwise the file name.
            String aName = item.name;
            if (aName != null) {
                viewHolder.titleView.setText(aName);
            }
            else{
                viewHolder.titleView.setText(file.getName());
            }

            // The description starts as the relative modified date and is replaced below by tags,
            // or failing those by a non-empty resolution.
            desc = TimeUtils.formatRelativeDate(context, file.lastModified());

            String duration = "";
            if (item.isStorage) {
                // View type 1 is the grid layout, where icons get extra padding.
                if (viewHelper.getViewType() == 1) {
                    int padding = viewHolder.thumbnailView.getResources().getDimensionPixelSize(R.dimen.padding_large);
                    viewHolder.thumbnailView.setPadding(padding, padding, padding, padding);
                }
                viewHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.thumbnailView.setImageResource(R.drawable.ic_storage_grey);
            }
            else if (MediaUtils.isDirectorySafe(file)) {
                if (viewHelper.getViewType() == 1) {
                    int padding = viewHolder.thumbnailView.getResources().getDimensionPixelSize(R.dimen.padding_large);
                    viewHolder.thumbnailView.setPadding(padding, padding, padding, padding);
                }
                viewHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.thumbnailView.setImageResource(R.drawable.ic_openfolder_grey);
            } else {

                if (viewHelper.getViewType() == 1) {
                    // Views are recycled, so padding left by a folder or storage icon is cleared
                    // for media thumbnails.
                    viewHolder.thumbnailView.setPadding(0, 0, 0, 0);
                }

                /** Playlist thumbnail display */
                if (MediaUtils.isPlaylistUri(Uri.fromFile(item.getFile())))
                {
                    viewHolder.durationView.setVisibility(View.GONE);
                    ThumbnailLoader.displayImage(FileExplorerFragment.this, R.drawable.placeholderstreaming, viewHolder.thumbnailView, ImageView.ScaleType.FIT_CENTER);
                }
                else {
                    MediaItem aMediaItem;
                    // A found media item is cached in the FileItem so later binds skip
                    // findMediaItem. A null result is stored too, and because null fails the
                    // instanceof test, the lookup runs again next time.
                    if (item.mediaInfo instanceof MediaItem)
                        aMediaItem = (MediaItem) item.mediaInfo;
                    else {
                        aMediaItem = presenter.findMediaItem(MediaUtils.getCanonicalPathSafe(item.getFile()));
                        item.mediaInfo = aMediaItem;
                    }

                    if (aMediaItem!=null) {
                        if (!aMediaItem.isLoaded()) {
                            String fileName = aMediaItem.getFileName();
                            boolean requested;
                            // add returns false when the name is already outstanding, so
                            // deleteMedia is called once per name until showMessage removes it.
                            synchronized (FileExplorerFragment.class) {
                                requested = thumbnailRequests.add(fileName);
                            }
                            if (requested) {
                                presenter.deleteMedia(aMediaItem);
                            }
                        }
                        if(!aMediaItem.getTags().isEmpty()) {
                            desc = aMediaItem.getTags();
                        }
                        else {
                            String resolution=aMediaItem.getResolution();
                            if(resolution!=null&&!resolution.isEmpty()) {
                                desc = resolution;
                            }
                        }
                        // A duration of zero or less leaves duration empty, which hides the
                        // duration view below.
                        if (aMediaItem.getDuration()>0){
                            duration=TimeUtils.formatDuration((int) aMediaItem.getDuration());
                        }

                    }
                    if (aMediaItem != null) {
                        ThumbnailLoader.loadCenterCrop(FileExplorerFragment.this, aMediaItem.getUri(), aMediaItem.getType(), viewHolder.thumbnailView);
                    }
                    else {
                        ThumbnailLoader.loadCenterCrop(FileExplorerFragment.this, Uri.fromFile(file),
                                MediaUtils.getPathMediaType(MediaUtils.getCanonicalPathSafe(item.file)), viewHolder.thumbnailView);
                    }
                }

            }

            viewHolder.descView.setText(desc);
            viewHolder.descView.setVisibility(View.VISIBLE);
            viewHolder.durationView.setText(duration);
            if (duration.isEmpty()) {
                viewHolder.durationView.setVisibility(View.GONE);
            }
            else {
                viewHolder.durationView.setVisibility(View.VISIBLE);
            }

            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemPopupMenu(v, position);
                }
            });
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 uses the list item layout; any other type uses the grid item layout that
            // ThemeHelper picks for the current theme.
            int layoutResId = viewType == 0 ? R.layout.fm_listview_item : ThemeHelper.getThemedResource(getContext(),
                    ThemeHelper.gridItemLayouts);
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);
            return new FileViewHolder(view);
        }

        public class FileViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView durationView;
            TextView descView;
            ImageView thumbnailView;
            ImageButton moreButton;

            FileViewHolder(View itemView) {
                super(itemView);

                titleView=(TextView)itemView.findViewById(R.id.text_title);
                durationView=(TextView)itemView.findViewById(R.id.text_duration);

                descView =(TextView)itemView.findViewById(R.id.text_desc);
                thumbnailView=(ImageView) itemView.findViewById(R.id.image_view);
                moreButton=(ImageButton) itemView.findViewById(R.id.button_more);
            }
        }

        void cancelThumbnailLoading() {
            presenter.deleteMedia(null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        void setItemClickListener(ItemClickListener listener) {
            clickListener = listener;
        }

        /**
         * Keeps the given list itself rather than a copy, so removals in onItemResolved act on
         * that list object. The pending scroll is applied after notifyDataSetChanged and only
         * once.
         */
        void setItems(List<FileItem> list) {
            items = list;
            notifyDataSetChanged();
            if (hasPendingScroll) {
                hasPendingScroll = false;
                viewHelper.restoreScrollPosition(pendingScrollState);
            }
        }

        /**
         * Only the latest call before the next setItems takes effect.
         */
        void setPendingScroll(RecyclerViewTypeSwitcher.ScrollPosition scrollState) {
            pendingScrollState = scrollState;
            hasPendingScroll = true;
        }
    }

    /**
     * A tap opens a directory, opens a playlist through the host, or plays anything else.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, View anchor) {
            if (MediaUtils.isDirectorySafe(adapter.getItem(position).getFile())) {
                openFolder(position);
            }
            else if (MediaUtils.isPlaylistUri(Uri.fromFile(adapter.getItem(position).getFile()))) {
                openPlaylist(position);
            }
            else {
                playFile(position);
            }
        }
    };

}

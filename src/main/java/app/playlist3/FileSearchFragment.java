/*
 * Runs a keyword search over media files, filtered by media type and an optional set of playlist
 * names, and shows the results in a RecyclerView that switches between list and grid rows. It is
 * the view side of a PlaylistPresenter: searches, playback, playlist export and file deletion go
 * to the presenter, and its callbacks (showItems, showMessage, showFilterResult, showExportStatus,
 * onExportDone) update the screen. Selection is shared state: selectedPositions holds adapter
 * positions and drives the checkboxes, the window title and which options menu is inflated.
 * onCreateView must run first to build the layout switcher and toolbar; onActivityCreated then
 * creates the adapter, wires the buttons and builds the presenter before it restores the last
 * search.
 */
package app.playlist3;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import app.storage.StorageHelper;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.PageSelectionListener;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.ToolbarVisibilityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileSearchFragment extends Fragment implements PlaylistView, Host
{
    /**
     * Built in onCreateView; provides the RecyclerView and the current row type (0 is the list
     * layout, any other value the grid).
     */
    private RecyclerViewTypeSwitcher recyclerLayout = null;
    private ToolbarVisibilityController toolbar = null;
    private FileAdapter adapter;
    private PageSelectionListener mainListener = null;
    /**
     * Positions of the selected rows as boxed Integers. They index the adapter's current list, so
     * every call that replaces the list clears this set.
     */
    private HashSet selectedPositions = new HashSet();
    private TextView notificationView;
    private ImageButton typeButton;
    private EditText keywordInput;
    private ImageButton searchButton;
    /**
     * Type used by the next search. The type button's icon is kept in step only through
     * setMediaType.
     */
    private MediaType mediaType = MediaType.ANY;
    private ProgressDialog progressDialog = null;
    private PlaylistPresenter presenter;
    /**
     * File names whose load request has gone to the presenter and whose completion has not yet
     * come back through showMessage; it keeps each file to one request at a time.
     */
    private HashSet<String> pendingThumbnails = new HashSet<>();
    /**
     * Static, so every instance of this fragment shares it. It counts completions reported to
     * showMessage since the last refresh of the search.
     */
    private static int searchCounter = 0;


    /**
     * A tap plays the item through presenter.playExternal; a long press adds the row to the
     * selection and returns true to consume the event.
     */
    private ItemActionListener itemListener = new ItemActionListener()
    {
        @Override
        public void onItemClick(int position, View itemView)
        {
            presenter.playExternal(adapter.getItem(position));
        }

        @Override
        public boolean onItemLongClick(int position, View itemView)
        {
            adapter.selectItem(position);
            return true;
        }
    };

    /**
     * Row callbacks passed from the adapter to the fragment; the adapter ignores clicks until one
     * is set.
     */
    interface ItemActionListener
    {
        void onItemClick(int position, View sender);

        boolean onItemLongClick(int position, View sender);
    }

    public static FileSearchFragment newInstance() {
        return new FileSearchFragment();
    }

    /**
     * Asks for a new playlist name. An empty name does nothing. A name already in PlaylistStore's
     * name set shows a warning. Otherwise the presenter queues a folder with that name, type and
     * subtype, and the selected items are exported to it.
     */
    private void showCreatePlaylistDialog(MediaType type, MediaType subType)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getContext());
        input.setTextColor(Color.WHITE);

        builder
                .setTitle(getString(R.string.fe_addtonewplaylist))
                .setMessage(getString(R.string.fe_inputthenameofplaylist))
                .setView(input)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String inputText = input.getText().toString();
                        if (!inputText.isEmpty())
                        {
                            Set titles = PlaylistStore.getPlaylistNameSet();
                            if (titles.contains(inputText))
                            {
                                showNameExistsDialog(0);
                            }
                            else
                            {
                                presenter.queueFolder(inputText, type, subType, false);
                                addToPlaylist(inputText);
                            }
                        }
                    }
                });

        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Gathers the selected items in adapter order rather than selection order, then hands them to
     * the presenter for export under the given playlist name.
     */
    private void addToPlaylist(String playlistName)
    {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (int idx = 0; idx < adapter.getItemCount(); ++idx)
        {
            if (selectedPositions.contains(idx))
                items.add(adapter.getItem(idx));
        }

        presenter.exportPlaylist(items, playlistName);
    }

    private void addSelectedToPlaylist()
    {
        if (adapter.hasSelection())
        {
            addSelectedToPlaylistOrWarn();
        }
        else
            Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks that all selected items share one type and one subtype, with ANY meaning "not yet
     * seen". For items AUDIO, AUDIO, VIDEO, the type becomes AUDIO on the first item and the third
     * one stops the loop. A mixed selection gets a warning dialog and a flashing type button, and
     * no playlist is offered.
     */
    private void addSelectedToPlaylistOrWarn()
    {
        MediaType type = MediaType.ANY, subType = MediaType.ANY;
        boolean isDifferentType = false;

        for (int idx = 0; idx < adapter.getItemCount(); ++idx)
        {
            if (!selectedPositions.contains(idx))
                continue;
            MediaItem item = adapter.getItem(idx);

            if (type == MediaType.ANY)
                type = item.getType();
            else if (type != item.getType())
            {
                isDifferentType = true;
                break;
            }

            if (subType == MediaType.ANY)
                subType = item.getSubType();
            else if (subType != item.getSubType())
            {
                isDifferentType = true;
                break;
            }
        }

        if (isDifferentType)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle(R.string.caution)
                    .setMessage(R.string.addtofilelist_err_notthesametype)
                    .setPositiveButton(getString(R.string.ok), null);

            Dialog dlg = builder.create();
            ViewUtils.dimDialog(dlg);
            dlg.show();

            animateTypeButton();
            return;
        }

        showPlaylistChooser(type, subType);
    }

    /**
     * Offers the backup playlists whose type and subtype match the selection. If there are none it
     * goes straight to the create dialog. Picking a name exports the selection into that playlist.
     */
    private void showPlaylistChooser(final MediaType type, MediaType subType)
    {
        List<String> catalogTitles = PlaylistStore.getBackupPlaylistNames(type, subType, false);
        if (catalogTitles.size() == 0)
        {
            showCreatePlaylistDialog(type, subType);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final CharSequence items[] = catalogTitles.toArray(new CharSequence[catalogTitles.size()]);

            builder
                    .setTitle(getString(R.string.addtoplaylist))
                    .setItems(items, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int item)
                        {
                            addToPlaylist(items[item].toString());
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.fe_createplaylist),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    showCreatePlaylistDialog(type, subType);
                                }
                            });

            Dialog dlg = builder.create();
            ViewUtils.dimDialog(dlg);
            dlg.show();
        }
    }

    /**
     * Collects the selected items in adapter order and passes them to presenter.filterSupported.
     * showFilterResult is the callback that removes deleted items from the list.
     */
    private void deleteSelectedFiles()
    {
        List<MediaItem> selectedItems = new ArrayList<>();

        for (int idx = 0; idx < adapter.getItemCount(); ++idx)
        {
            if (selectedPositions.contains(idx))
                selectedItems.add(adapter.getItem(idx));
        }

        presenter.filterSupported(selectedItems);
    }

    /**
     * When the "hide message" preference is set, only the short warning is shown and the checkbox
     * is hidden. Ticking the checkbox writes the preference at once, even if the dialog is later
     * cancelled.
     */
    private void showDeleteConfirmation()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View view = getLayoutInflater().inflate(R.layout.dialog_helpinfo_with_checkbox, null);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_hideinfo);
        boolean hidden = PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), false);
        cb.setText(R.string.hidemessage);
        final TextView textMsg = (TextView) view.findViewById(R.id.text_message);

        if (hidden)
        {
            textMsg.setText(R.string.deletefiles_msg);
            cb.setVisibility(View.GONE);
        }
        else
        {
            textMsg.setText(getString(R.string.deletefiles_msg) + "\n\n" + getString(R.string.deletefiles_details));
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(hidden);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked)
                {
                    PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), isChecked);
                }
            });
        }

        builder
            .setTitle(R.string.deletefiles)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    deleteSelectedFiles();
                }
            });
        Dialog alertDialog = builder.create();
        ViewUtils.dimDialog(alertDialog);
        alertDialog.show();
    }

    /**
     * Gives the item's file path to StorageHelper.initStorage.
     */
    private void editFile(int idx)
    {
        String filePath = adapter.getItem(idx).getFileName();
        StorageHelper.INSTANCE.initStorage(getContext(), filePath);
    }

    /**
     * Lists the backup playlist names for the current media type and checks those already in the
     * presenter's filter. Changes go into a copy, so Cancel discards them. On OK the filter is
     * replaced only if it actually changed: with a filter of [A, B], a picked set of [B, A] has
     * the same size and contains all of A and B, so nothing happens, while [A] becomes [A, B] and
     * the search runs again.
     */
    private void showFilterDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final List<String> folders = PlaylistStore.getBackupPlaylistNames(mediaType, MediaType.ANY, false);
        final boolean checks[] = new boolean[folders.size()];

        for (int idx = 0; idx < folders.size(); ++idx)
        {
            checks[idx] = presenter.getFilter().contains(folders.get(idx));
        }

        final List<String> fileFilter = new ArrayList<>();
        fileFilter.addAll(presenter.getFilter());
        final CharSequence items[] = folders.toArray(new CharSequence[folders.size()]);

        builder
                .setTitle(getString(R.string.fe_filefilter_desc))
                .setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        if (isChecked)
                            fileFilter.add(folders.get(which));
                        else
                            fileFilter.remove(folders.get(which));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        List<String> filter = presenter.getFilter();
                        if (filter.size() != fileFilter.size() || !filter.containsAll(fileFilter))
                        {
                            // The presenter's list is changed in place, and updateFilterIcon then
                            // passes that same list back to presenter.setFilter.
                            filter.clear();
                            filter.addAll(fileFilter);
                            updateFilterIcon(filter);
                            onExportDone();
                        }
                    }
                });

        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Runs one row popup-menu action on the item at idx. It always returns true, whether or not
     * the id matched.
     */
    private boolean onItemMenuAction(MenuItem item, int idx)
    {
        switch (item.getItemId())
        {
            case R.id.action_select:
                adapter.selectItem(idx);
                break;
            case R.id.action_deselect:
                adapter.deselectItem(idx);
                break;
            case R.id.action_edit:
                editFile(idx);
                break;
            case R.id.action_play:
                presenter.playExternal(adapter.getItem(idx));
                break;
            case R.id.action_playall:
                // Plays the whole current result list, starting at the chosen row.
                presenter.playFromList(adapter.items, idx);
                break;
            case R.id.action_remoteplay:
                remotePlay(idx);
                break;
            case R.id.action_shareto:
                FileSharer.shareFile(getActivity(), adapter.getItem(idx).getFile());
                break;
        }

        return true;
    }

    /**
     * The Edit entry is added only when the item has a file name that StorageHelper reports as
     * existing.
     */
    private void showItemMenu(View v, final int idx)
    {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.cm_searchfiles, popupMenu.getMenu());

        String filePath = adapter.getItem(idx).getFileName();
        if (filePath != null && StorageHelper.INSTANCE.fileExists(filePath))
        {
            popupMenu.getMenu().add(0, R.id.action_edit, 0, getString(R.string.edit));
        }

        int gravity = 8388613;
        popupMenu.setGravity(gravity);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // idx is captured when the menu is built, so the action applies to the row that
                // opened it.
                onItemMenuAction(item, idx);
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Reads the last searched type from preferences, defaulting to ANY, and applies it through
     * setMediaType so the button icon matches. typeButton must already be set.
     */
    private void restoreMediaType()
    {
        setMediaType(MediaType.Companion.fromName(PrefUtils.getString2(getContext(), "search.mediatype", MediaType.ANY.getName())));
    }

    private void remotePlay(int idx)
    {
        MediaItem item = adapter.getItem(idx);
        // The media type passed to the remote player is resolved from the file URI of the item.
        RemotePlayer rp = new RemotePlayer(getActivity(), item.getFileName(), MediaUtils.resolveUriMediaType(Uri.fromFile(item.getFile())));
        rp.start();
    }

    /**
     * Saves the keyword and type to preferences even when the keyword is empty, so an empty
     * keyword clears the saved search. Only a non-empty keyword starts a query.
     */
    private void performSearch()
    {
        PrefUtils.putString(getContext(), "search.keyword", keywordInput.getText().toString());
        PrefUtils.putString(getContext(), "search.mediatype", mediaType.getName());
        if (!keywordInput.getText().toString().isEmpty())
        {
            presenter.openFolder(keywordInput.getText().toString(), mediaType);
        }
    }

    /**
     * Wires every toolbar control. It must run after onCreateView has built the toolbar and before
     * any code that calls setMediaType, which needs typeButton.
     */
    private void setupButtons()
    {
        ImageButton button;
        button = (ImageButton) toolbar.getLayout().findViewById(R.id.button_filter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        button = (ImageButton) toolbar.getLayout().findViewById(R.id.button_selectall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectAll();
            }
        });

        button = (ImageButton) toolbar.getLayout().findViewById(R.id.button_deselectall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.deselectAll(true);
            }
        });

        button = (ImageButton) toolbar.getLayout().findViewById(R.id.button_playall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.playFromList(adapter.items, 0);
            }
        });

        // The keyword field and the search button toggle these two views. Typing hides the main
        // button group behind the "more" button, and searching or pressing "more" brings the group
        // back.
        final LinearLayout mainButtonGroup = (LinearLayout) toolbar.getLayout().findViewById(R.id.layout_mainbuttongroup);
        final ImageButton moreButton = (ImageButton) toolbar.getLayout().findViewById(R.id.button_morebuttons);

        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mainButtonGroup.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            }
        });

        typeButton = (ImageButton) toolbar.getLayout().findViewById(R.id.button_type);
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PopupMenu popupMenu = new PopupMenu(getContext(), typeButton);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.mn_searchfiles_popup, popupMenu.getMenu());

                int gravity = 8388613;
                popupMenu.setGravity(gravity);

                // force the popup to show item icons; ignored if the internals differ
                try
                {
                    Field popupField = PopupMenu.class.getDeclaredField("mPopup");
                    popupField.setAccessible(true);
                    Object menuHelper = popupField.get(popupMenu);
                    Class<?>[] argTypes = new Class[]{boolean.class};
                    menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
                }
                catch (Exception e)
                {
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // An unmatched id leaves ANY, the same as choosing all types.
                        MediaType type = MediaType.ANY;

                        switch (item.getItemId())
                        {
                            case R.id.action_alltypies:
                                type = MediaType.ANY;
                                break;
                            case R.id.action_audio:
                                type = MediaType.AUDIO;
                                break;
                            case R.id.action_video:
                                type = MediaType.VIDEO;
                                break;
                            case R.id.action_image:
                                type = MediaType.IMAGE;
                                break;
                        }

                        // Choosing a new type clears the filter, since the filter names playlists
                        // of the previous type, and then searches again. Choosing the current type
                        // does nothing.
                        if (type != mediaType)
                        {
                            setMediaType(type);
                            updateFilterIcon(new ArrayList<String>());
                            performSearch();
                        }

                        return true;
                    }
                });

                popupMenu.show();
            }
        });

        keywordInput = (EditText)toolbar.getLayout().findViewById(R.id.text_keyword);
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every IME action except DONE is consumed here without searching. DONE returns
                // false, so the keyboard's default handling applies. A search starts only from the
                // search button.
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = false;
                }
                return handled;
            }
        });
        keywordInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mainButtonGroup.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        });
        // Runs on both focus gain and focus loss, since the flag is ignored.
        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                mainButtonGroup.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        });

        searchButton = (ImageButton) toolbar.getLayout().findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Failures while hiding the keyboard or changing visibility are swallowed, so the
                // search below still runs.
                try
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mainButtonGroup.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                }
                performSearch();
            }
        });

        // Runs last, because setMediaType changes typeButton's icon and typeButton is assigned
        // above.
        restoreMediaType();
    }

    /**
     * Fades the type button between opaque and clear with a linear curve. Each pass takes 400 ms,
     * and 5 reversed repeats give 6 passes, or 2400 ms. The passes go 1→0, 0→1, and so on, so the
     * button ends fully opaque.
     */
    private void animateTypeButton()
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat(typeButton, "alpha", 1f, 0f);
        animator.setDuration(400);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(5);
        animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float i) {
                return i;
            }
        });
        animator.start();
    }

    private void showNameExistsDialog(int option)
    {
        String strMessage = getString(R.string.playlistnameexistent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(getString(R.string.caution))
                .setMessage(strMessage)
                .setPositiveButton(getString(R.string.ok), null);

        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * A null or empty filter shows the grey icon and any names show the accent icon. Either way
     * the list, possibly null, is handed to the presenter as its filter.
     */
    private void updateFilterIcon(List<String> filter)
    {
        ImageButton button;

        button = (ImageButton) toolbar.getLayout().findViewById(R.id.button_filter);
        if (filter == null || filter.size() == 0)
            button.setImageResource(R.drawable.ic_menu_filter_grey);
        else
            button.setImageResource(R.drawable.ic_menu_filter_accent);
        presenter.setFilter(filter);
    }

    /**
     * Any type other than AUDIO, VIDEO or IMAGE, including ANY, shows the all-types icon.
     */
    private void setMediaType(MediaType type)
    {
        mediaType = type;
        switch (type)
        {
            default:
                typeButton.setImageResource(R.drawable.ic_menu_all);
                break;
            case AUDIO:
                typeButton.setImageResource(R.drawable.ic_menu_audioplaylist_grey);
                break;
            case VIDEO:
                typeButton.setImageResource(R.drawable.ic_menu_videoplaylist_grey);
                break;
            case IMAGE:
                typeButton.setImageResource(R.drawable.ic_menu_imageplaylist_grey);
                break;
        }
    }

    /**
     * The "nothing found" notice is shown for a null or empty result. The list is then given to
     * the adapter, which drops the current selection.
     */
    private void updateFileList(List<MediaItem> items)
    {
        if (items == null || items.size() == 0)
        {
            notificationView.setVisibility(View.VISIBLE);
        }
        else
        {
            notificationView.setVisibility(View.GONE);
        }

        adapter.setItems(items, mediaType);
    }

    /**
     * Inner adapter that reads the fragment's selectedPositions, mainListener, recyclerLayout and
     * presenter directly. Every change to the selection goes through it, so the selection count,
     * title and options menu stay in step.
     */
    class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder>
    {
        private Context context;
        private List<MediaItem> items;
        private ItemActionListener itemListener;

        FileAdapter(Context context)
        {
            this.context = context;
            items = new ArrayList<>();
        }

        public MediaItem getItem(int idx)
        {
            return items.get(idx);
        }

        /**
         * Keeps the given list by reference. The old positions no longer mean anything, so the
         * selection is cleared, the listener gets a count of zero and the title resets.
         */
        void setItems(List<MediaItem> items, MediaType type)
        {
            this.items = items;
            selectedPositions.clear();

            if (mainListener != null)
                mainListener.onPageSelected(selectedPositions.size());
            updateTitle();
            notifyDataSetChanged();
        }

        private boolean hasSelection()
        {
            return selectedPositions.size() > 0;
        }

        /**
         * Calls presenter.deleteItem with null; onDestroy calls it before stopping the presenter.
         */
        void resetLoader()
        {
            presenter.deleteItem(null);
        }

        void selectAll()
        {
            for (int idx = 0; idx < getItemCount(); ++idx)
            {
                selectedPositions.add(idx);
            }

            if (mainListener != null)
                mainListener.onPageSelected(selectedPositions.size());
            notifyDataSetChanged();
            updateTitle();
        }

        void deselectAll(boolean notify)
        {
            selectedPositions.clear();

            if (mainListener != null)
                mainListener.onPageSelected(selectedPositions.size());
            if (notify) notifyDataSetChanged();
            updateTitle();
        }

        /**
         * When this becomes the first selection, every row must swap its more button for a
         * checkbox, so the whole list is refreshed; later selections refresh only the one row. A
         * position already selected is ignored.
         */
        void selectItem(int position)
        {
            if (!selectedPositions.contains(position))
            {
                selectedPositions.add(position);
                if (mainListener != null)
                    mainListener.onPageSelected(selectedPositions.size());
                if (selectedPositions.size() == 1)
                    notifyDataSetChanged();
                else
                    notifyItemChanged(position);
                updateTitle();
            }
        }

        /**
         * Mirrors selectItem. Removing the last selection refreshes every row to hide the
         * checkboxes, otherwise only this row is redrawn. A position that is not selected is
         * ignored.
         */
        void deselectItem(int position)
        {
            if (selectedPositions.contains(position))
            {
                selectedPositions.remove(position);
                if (mainListener != null)
                    mainListener.onPageSelected(selectedPositions.size());
                if (selectedPositions.size() > 0)
                    notifyItemChanged(position);
                else
                    notifyDataSetChanged();
                updateTitle();
            }
        }

        void setItemListener(ItemActionListener listener)
        {
            itemListener = listener;
        }

        /**
         * List rows (viewType 0) hide the description when there is no info HTML and hide the tag
         * view when the tags are empty. Grid rows always show both, and the size text fills in for
         * missing tags. The duration is shown only when it is positive.
         */
        private void bindDetails(MediaItem item, final FileViewHolder holder)
        {
            holder.titleView.setText(item.getTitleText());
            if (holder.viewType == 0)
            {
                Spanned html = item.getInfoHtml(context, true);
                if (html != null)
                {
                    holder.descView.setText(html);
                    holder.descView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.descView.setText("");
                    holder.descView.setVisibility(View.GONE);
                }
                holder.tagView.setText(item.getTags());
                if (item.getTags().isEmpty())
                    holder.tagView.setVisibility(View.GONE);
                else
                    holder.tagView.setVisibility(View.VISIBLE);
            }
            else
            {
                Spanned html = item.getInfoHtml(context, false);
                if (html != null)
                {
                    holder.descView.setText(html);
                }
                else
                {
                    holder.descView.setText("");
                }
                String tagText;
                if (item.getTags().isEmpty())
                    tagText = item.getFormattedSize(context);
                else
                    tagText = item.getTags();
                holder.tagView.setText(tagText);

                holder.descView.setVisibility(View.VISIBLE);
                holder.tagView.setVisibility(View.VISIBLE);
            }

            if (item.getDuration() > 0)
            {
                holder.durationView.setText(TimeUtils.formatDuration((int)item.getDuration()));
                holder.durationView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.durationView.setText("");
                holder.durationView.setVisibility(View.GONE);
            }
        }

        /**
         * Type 0 inflates the list row. Any other type inflates the grid layout that ThemeHelper
         * picks for the current theme.
         */
        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView;
            if (viewType == 0)
            {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_listview_item, parent, false);
            }
            else
            {
                int layoutId = ThemeHelper.getThemedResource(getContext(), ThemeHelper.gridItem2Layouts);
                itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            }

            return new FileViewHolder(itemView, viewType);
        }

        /**
         * All rows use one type, the switcher's current one, so toggling the layout changes the
         * type of every row at once.
         */
        @Override
        public int getItemViewType(int position)
        {
            return recyclerLayout.getViewType();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * The listeners capture this bind's position, so a holder reused for another row gets new
         * listeners at each bind.
         */
        @Override
        public void onBindViewHolder(final FileViewHolder holder, final int position)
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (itemListener != null)
                    {
                        itemListener.onItemClick(position, holder.itemView);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if (itemListener == null)
                    {
                        return false;
                    }
                    else
                    {
                        return itemListener.onItemLongClick(position, holder.itemView);
                    }
                }
            });

            // This listener is attached before setChecked below, so restoring the checked state on
            // bind fires it too. Adding a position that is already present, or removing one that
            // is absent, leaves the set unchanged, but the count and title are still refreshed.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if (isChecked)
                    {
                        selectedPositions.add(position);
                        if (mainListener != null)
                            mainListener.onPageSelected(selectedPositions.size());
                        updateTitle();
                    }
                    else
                    {
                        selectedPositions.remove(position);
                        if (mainListener != null)
                            mainListener.onPageSelected(selectedPositions.size());
                        if (selectedPositions.size() == 0)
                        {
                            // The full refresh is posted, so it runs after the current bind or
                            // click handling rather than inside it.
                            recyclerLayout.getRecyclerView().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    notifyDataSetChanged();
                                }
                            });
                        }
                        updateTitle();
                    }

                }
            });

            // While anything is selected, every row shows its checkbox instead of the more button.
            // Some layouts have no more button, hence the null checks.
            if (selectedPositions.size() > 0)
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (holder.moreButton != null)
                    holder.moreButton.setVisibility(View.GONE);
            }
            else
            {
                holder.checkBox.setVisibility(View.GONE);
                if (holder.moreButton != null)
                    holder.moreButton.setVisibility(View.VISIBLE);
            }

            MediaItem item = getItem(position);
            // For an item that is not yet loaded, pendingThumbnails.add returns true only for the
            // first request of a file name, so presenter.deleteItem runs once per file until
            // showMessage removes that name. An item with no file name gets no request.
            if (!item.isLoaded())
            {
                String file = item.getFileName();
                boolean requested;
                // Uses the same class-wide lock as showMessage, which also changes
                // pendingThumbnails.
                synchronized (FileSearchFragment.class)
                {
                    requested = file != null && pendingThumbnails.add(file);
                }
                if (requested)
                {
                    presenter.deleteItem(item);
                }
            }
            ThumbnailLoader.loadCenterCrop(FileSearchFragment.this, item.getUri(), item.getType(), holder.thumbnailView);
            if (selectedPositions.contains(position))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);

            if (holder.moreButton != null)
            holder.moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showItemMenu(v, position);
                }
            });

            bindDetails(item, holder);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * Holds the row views found by id. A view missing from the inflated layout stays null,
         * which is why moreButton is checked before use.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder
        {
            int viewType;
            TextView titleView;
            TextView descView;
            TextView durationView;
            TextView tagView;
            ImageView thumbnailView;
            CheckBox checkBox;
            ImageButton moreButton;

            FileViewHolder(View itemView, int type)
            {
                super(itemView);

                viewType = type;
                titleView = (TextView)itemView.findViewById(R.id.text_title);
                descView = (TextView)itemView.findViewById(R.id.text_desc);
                durationView = (TextView)itemView.findViewById(R.id.text_duration);
                tagView = (TextView)itemView.findViewById(R.id.text_tag);
                thumbnailView = (ImageView)itemView.findViewById(R.id.image_view);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                moreButton = (ImageButton) itemView.findViewById(R.id.button_more);
            }
        }
    }


    /**
     * Saves a copy of the filter, so later changes to the presenter's list do not affect the saved
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated under the same keys.
        outState.putString("mediaType", mediaType.getName());
        outState.putStringArrayList("fileFilter", new ArrayList<>(presenter.getFilter()));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        presenter.start();
    }


    /**
     * The adapter keeps the application context rather than the activity. The buttons are wired
     * here, because the toolbar exists only after onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle state)
    {
        super.onActivityCreated(state);

        View view = getView();
        notificationView = (TextView) view.findViewById(R.id.text_notification);
        adapter = new FileAdapter(getContext().getApplicationContext());

        RecyclerView recyclerView = recyclerLayout.getRecyclerView();
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(itemListener);
        setupButtons();
        recyclerLayout.attachLayoutListener();

        // The instance is not kept here. The presenter field is assigned only through
        // attach, and the lines below already use it.
        new PlaylistPresenterImpl(StoreProvider.getStore(getActivity().getApplicationContext()), this, getContext());
        String keyword = PrefUtils.getString2(getContext(), "search.keyword", "");
        MediaType mt = MediaType.Companion.fromName(PrefUtils.getString2(getContext(), "search.mediatype", MediaType.ANY.getName()));

        // The saved type is written to the field without updating the icon. If a saved keyword
        // exists, setMediaType below overrides it with the type from preferences.
        if (state != null)
        {
            mediaType = MediaType.Companion.fromName(state.getString("mediaType"));
            updateFilterIcon(state.getStringArrayList("fileFilter"));
        }
        // Re-runs the last saved search. With no saved keyword, only the empty-result notice is
        // shown.
        if (!keyword.isEmpty())
        {
            keywordInput.setText(keyword);
            setMediaType(mt);
            performSearch();
        }
        else
        {
            notificationView.setVisibility(View.VISIBLE);
        }

        // Set last, so selection counts are passed to the host activity only when it implements
        // PageSelectionListener.
        FragmentActivity activity = getActivity();
        if (activity instanceof PageSelectionListener)
            mainListener = (PageSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fm_searchfiles, container, false);

        recyclerLayout = new RecyclerViewTypeSwitcher(view);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_toolbar);
        // "searchfile" is the key this controller receives for this screen's toolbar.
        toolbar = new ToolbarVisibilityController(layout, "searchfile");
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * updateTitle invalidates the menu on every selection change, so the menu switches between the
     * selection menu and the normal menu as the selection fills and empties.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(selectedPositions.size() > 0 ? R.menu.mn_searchfiles_selector : R.menu.mn_searchfiles, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_addtoplaylist:
                if (adapter.hasSelection())
                    addSelectedToPlaylist();
                else
                {
                    Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_deletefiles:
                if (adapter.hasSelection())
                    showDeleteConfirmation();
                else
                {
                    Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
                }
                break;

            // After toggling, the icon shows the other layout: the grid icon while in list mode
            // (type 0), and the list icon otherwise.
            case R.id.action_viewtype:
                recyclerLayout.toggleViewType();
                if (recyclerLayout.getViewType() == 0)
                {
                    item.setIcon(R.drawable.ic_view_grid);
                }
                else
                {
                    item.setIcon(R.drawable.ic_view_list);
                }
                break;

            case R.id.action_toolbar:
                toolbar.toggleVisibility();
                // Invalidating lets onPrepareOptionsMenu refresh the toolbar item's icon and title.
                getActivity().invalidateOptionsMenu();
                break;

            default:
                break;
        }

        // Returns true for every item, including ids it does not handle.
        return true;
    }

    /**
     * Sets the view-type and toolbar items to match the current state. Any exception here is
     * swallowed, so a failure leaves the menu as inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            MenuItem item;

            item = menu.findItem(R.id.action_viewtype);
            if (item != null)
            {
                if (recyclerLayout.getViewType() == 0)
                {
                    item.setIcon(R.drawable.ic_view_grid);
                    item.setIcon(R.drawable.ic_view_grid);
                }
                else
                {
                    item.setIcon(R.drawable.ic_view_list);
                }
            }

            item = menu.findItem(R.id.action_toolbar);
            if (item != null)
            {
                if (toolbar.isVisible())
                {
                    item.setIcon(R.drawable.ic_expand_less);
                    item.setTitle(R.string.hidetoolbar);
                }
                else
                {
                    item.setIcon(R.drawable.ic_expand_more);
                    item.setTitle(R.string.showtoolbar);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void attach(PlaylistPresenter pl)
    {
        presenter = pl;
    }

    /**
     * With a selection, clears it and reports true; with none, reports false and changes nothing.
     */
    @Override
    public boolean isActive()
    {
        if (selectedPositions.size() > 0)
        {
            adapter.deselectAll(true);
            return true;
        }
        else return false;
    }

    /**
     * The loader reset runs before the presenter is stopped, and both run before the platform
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        adapter.resetLoader();
        presenter.stop();
        super.onDestroy();
    }

    /**
     * The platform passes true when the fragment is hidden, so the check below runs only when it
     * becomes shown again.
     */
    @Override
    public void onHiddenChanged(boolean isVisibleToUser)
    {
        super.onHiddenChanged(isVisibleToUser);

        if (!isVisibleToUser)
        {
            recyclerLayout.isViewTypeChanged();
        }
    }

    /**
     * Always invalidates the options menu. The title changes only while the fragment's view is
     * visible; with 3 selected it shows the selectedstatus string formatted with 3.
     */
    private void updateTitle()
    {
        android.app.Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();

        if (getView() != null && getView().getVisibility() == View.VISIBLE)
        {
            if (selectedPositions.size() > 0)
                activity.setTitle(getString(R.string.selectedstatus, selectedPositions.size()));
            else
                activity.setTitle(getString(R.string.title_search));
        }
    }

    /**
     * Called with a file name. A name still pending is removed and counted. The search is re-run
     * after every 5 such completions, or sooner once nothing is pending; for example, 2 pending
     * files trigger one refresh after the second completes. The counter then resets.
     */
    @Override
    public void showMessage(String file)
    {
        synchronized (FileSearchFragment.class)
        {
            if (pendingThumbnails.contains(file))
            {
                ++searchCounter;
                pendingThumbnails.remove(file);
                if (searchCounter >= 5 || pendingThumbnails.size() == 0)
                {
                    presenter.openFolder(keywordInput.getText().toString(), mediaType);
                    searchCounter = 0;
                }
            }
        }
    }

    /**
     * The presenter may call this from another thread, so the update is posted to the UI thread.
     * If the fragment is detached, the result is dropped.
     */
    @Override
    public void showItems(final List<MediaItem> items)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFileList(items);
                }
            });
        }
    }

    @Override
    public void showFilterResult(List<MediaItem> result, int failedCount, int succeedCount)
    {
        // Removes the given items by equality from the adapter's list; the selection is cleared,
        // since the remaining positions have shifted.
        adapter.items.removeAll(result);
        adapter.deselectAll(false);
        adapter.notifyDataSetChanged();

        // Different counts give the partial report with both numbers: the deleted count
        // (failedCount) of the total (succeedCount), e.g. "3 of 4 files deleted".
        if (failedCount != succeedCount)
        {
            Toast.makeText(getContext(), String.format(getString(R.string.deletepartoffilesreport),
                    failedCount, succeedCount), Toast.LENGTH_LONG).show();
        }
        else
        {
            // All requested files were deleted: one file gets the singular message and any other
            // count gets the plural message.
            if (succeedCount == 1)
                Toast.makeText(getContext(), String.format(getString(R.string.deleteonefilereport),
                        succeedCount), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), String.format(getString(R.string.deleteallfilesreport),
                        succeedCount), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-runs the current search so the list reflects the change.
     */
    @Override
    public void onExportDone()
    {
        performSearch();
    }

    /**
     * Phase 0 opens a non-cancelable spinner, or resets the message of one already open. Phase 1
     * appends msg to the message, and phase 2 dismisses the spinner and clears the field, so the
     * next phase 0 builds a fresh dialog. Other phases are ignored.
     */
    @Override
    public void showExportStatus(int phase, String msg)
    {
        switch (phase)
        {
            case 0:
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.creatingplaylist));
                    progressDialog.setCancelable(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
                else
                    progressDialog.setMessage(getString(R.string.creatingplaylist));
                break;
            case 1:
                if (progressDialog != null)
                {
                    progressDialog.setMessage(getString(R.string.creatingplaylist) + msg);
                }
                break;
            case 2:
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;
        }
    }

    /**
     * Passes this fragment to ActivityUtils.configure.
     */
    @Override
    public void release()
    {
        ActivityUtils.configure(this);
    }
}

package app.category.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import app.media2.MediaCursor;
import app.media2.StoreProvider;
import app.sorting.PrefixedSort;
import app.sorting.SortOrder;
import app.storage.StorageHelper;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.PageSelectionListener;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.ToolbarVisibilityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Implements Host and FilesView so the presenter can drive it; most fields are filled in
 * onCreateView and onActivityCreated, so members that use them assume both have run.
 */
public class CategoryFragment extends Fragment implements
        Host,
        FilesView {
    /**
     * Set in onActivityCreated, from saved state first and otherwise from the arguments; getType
     * drives audio and view handling, getCategory goes to remote playback and the play-all icon
     * choice.
     */
    private app.media.model.MediaItem category = null;
    private Button sortButton;
    private ImageButton orderButton;

    private RecyclerViewTypeSwitcher listLayout;
    private FileAdapter adapter;
    /**
     * Created at step 0 of showProgress and reused by steps 1 and 2, so those steps need step 0 to
     * have run first.
     */
    private ProgressDialog progressDialog = null;
    private FilesPresenter presenter;
    private ToolbarVisibilityController toolbar = null;
    /**
     * True when created as a path picker; it changes the tap action, the popup and options menus,
     * and hides the main toolbar button group.
     */
    private boolean picker = false;
    private PathPickListener pickListener = null;
    private PageSelectionListener selectionListener = null;
    /**
     * Holds boxed Integer positions in adapter order, not items, so a new cursor would make them
     * point at different rows; the sort handlers and dismissDialog clear it before reloading.
     */
    private HashSet selectedPositions=new HashSet();;
    /**
     * Tap either picks or plays the row; long press selects it and consumes the event.
     */
    private OnItemActionListener itemListener = new OnItemActionListener() {
        @Override
        public void onItemClick(int position, View view) {
            // Picking needs pickListener, which is only set when the activity implements
            // PathPickListener; without it a tap plays the file even in picker mode.
            if (picker && pickListener != null)
                pickListener.onPathPicked(adapter.getItem(position).getFileName());
            else
                presenter.playFile(adapter.getItem(position));
        }
        @Override
        public boolean onItemLongClick(int position, View view) {
                // selectItem ignores positions already selected, so a second long press keeps the
                // row selected rather than toggling it off.
                adapter.selectItem(position);
                return true;
        }
    };

    /**
     * 编辑列表对话框视图
     */
    private void showCreatePlaylistDialog() {
        // Asks for a new playlist name; empty input does nothing, a name already in
        // PlaylistStore.getPlaylistNameSet shows the caution dialog, and any other name goes to
        // presenter.applyFilter and then receives the current selection.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getContext());
        input.setTextColor(Color.WHITE);
        alert.setTitle(getString(R.string.fe_addtonewplaylist));
        alert.setMessage(getString(R.string.fe_inputthenameofplaylist));
        alert.setView(input);
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String val = input.getText().toString();
                if (!val.isEmpty()) {
                    if (PlaylistStore.getPlaylistNameSet().contains(val)) {
                        showPlaylistExistsDialog(0);
                    } else {
                        // applyFilter runs before addSelectionToPlaylist, so the presenter gets
                        // the name before saveAsPlaylist receives the items.
                        presenter.applyFilter(val, category.getType(), category.getCategory(), false);
                        addSelectionToPlaylist(val);
                    }
                }
            }
        });
        Dialog dialog = alert.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Scans positions 0 to count-1 and keeps the selected ones, so the playlist follows list order
     * rather than the order rows were picked; selecting row 5 then row 2 yields item 2 followed by
     * item 5.
     */
    private void addSelectionToPlaylist(String name) {
        final List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (selectedPositions.contains(i))
                items.add(adapter.getItem(i));
        }
        presenter.saveAsPlaylist(items, name);
    }

    /**
     * With no backup playlist names for this category it goes straight to the create dialog;
     * otherwise it lists the names, adds the selection to the tapped one, and offers a button to
     * create a new playlist instead.
     */
    private void showAddToPlaylistDialog() {
        List<String> names = PlaylistStore.getBackupPlaylistNames(category.getType(), category.getCategory(), false);
        if (names.size() == 0) {
            showCreatePlaylistDialog();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Kept final so the click handler can map the tapped index back to its playlist name.
            final CharSequence[] items = names.toArray(new CharSequence[names.size()]);
            builder.setTitle(getString(R.string.addtoplaylist));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    addSelectionToPlaylist(items[item].toString());
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.fe_createplaylist), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    showCreatePlaylistDialog();
                }
            });
            Dialog dialog = builder.create();
            ViewUtils.dimDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Same ascending scan as addSelectionToPlaylist; the items go to presenter.validate with force
     * false.
     */
    private void deleteSelectedFiles() {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (selectedPositions.contains(i))
                items.add(adapter.getItem(i));
        }
        presenter.validate(items, false);
    }

    /**
     * Wraps one item in a single-element list so single and bulk deletion share the same presenter
     * call.
     */
    private void deleteFile(MediaItem item, boolean force) {
        List<MediaItem> items = new ArrayList<>();
        items.add(item);
        presenter.validate(items, force);
    }

    /**
     * Opens the playlist dialogs only when something is selected; otherwise shows a short toast.
     */
    private void addSelectedToPlaylist() {
        if (adapter.hasSelection()) {
            showAddToPlaylistDialog();
        } else {
            Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Position -1 means delete the whole selection, any other value means that one row. When the
     * preference is false the message gets the detail text and the checkbox is shown; for example
     * position 3 with the preference false shows the one-file message, a blank line, the one-file
     * details, and an unchecked box.
     */
    private void showDeleteConfirm(final int position) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getContext());
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_helpinfo_with_checkbox, null);

        final CheckBox doNotShowCb = (CheckBox) layout.findViewById(R.id.cb_hideinfo);
        // Read each time the dialog opens, so ticking the box only changes the next dialog, not
        // the one on screen.
        final boolean hideInfo = (PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), false));
        doNotShowCb.setText(R.string.hidemessage);

        TextView tvMsg = (TextView) layout.findViewById(R.id.text_message);
        if (hideInfo) {
            if (position == -1) {
                tvMsg.setText(R.string.deletefiles_msg);
            } else {
                tvMsg.setText(R.string.deleteonefile_msg);
            }
            doNotShowCb.setVisibility(View.GONE);
        } else {
            if (position == -1) {
                tvMsg.setText(getString(R.string.deletefiles_msg) + "\n\n" + getString(R.string.deletefiles_details));
            } else {
                tvMsg.setText(getString(R.string.deleteonefile_msg) + "\n\n" + getString(R.string.deleteonefile_details));
            }
            doNotShowCb.setVisibility(View.VISIBLE);
            // This branch runs only when hideInfo is false, so the box starts unchecked.
            doNotShowCb.setChecked(hideInfo);
            doNotShowCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Written as soon as the box toggles, even if the user then cancels the
                    // dialog.
                    PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), isChecked);
                }
            });
        }

        alert_builder.setTitle(R.string.deletefiles);
        alert_builder.setView(layout).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The index is re-checked at confirm time because the cursor can change
                        // while the dialog is open; any out-of-range value, including -1, deletes
                        // the selection instead.
                        if (position >= 0 && position < adapter.getItemCount()) {
                            deleteFile(adapter.getItem(position), false);
                        } else {
                            deleteSelectedFiles();
                        }
                    }
                });
        Dialog dialog = alert_builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Passes the row's path and the context to StorageHelper.initStorage; position must be valid
     * for the current cursor.
     */
    private void editFile(final int position) {
        String path = adapter.getItem(position).getFileName();
        StorageHelper.INSTANCE.initStorage(getContext(), path);
    }

    /**
     * Maps popup menu ids to actions on the row at position; ids with no case still return true,
     * so every popup click counts as handled.
     */
    private boolean handleItemAction(MenuItem item, int position) {
        switch (item.getItemId()) {
            case R.id.action_select:
                adapter.selectItem(position);
                return true;
            case R.id.action_deselect:
                adapter.deselectItem(position);
                return true;
            case R.id.action_delete:
                showDeleteConfirm(position);
                return true;
            case R.id.action_playall:
                // Hands the whole cursor contents to the presenter with the tapped index, so
                // playback starts at that row.
                presenter.playPlaylist(adapter.dataSource.readAll(), position);
                return true;
            case R.id.action_play:
                presenter.playFile(adapter.getItem(position));
                return true;
            case R.id.action_remoteplay:
                remotePlay(position);
                return true;
            case R.id.action_shareto:
                FileSharer.shareFile(getActivity(), adapter.getItem(position).getFile());
                return true;
            case R.id.action_edit:
                editFile(position);
                return true;
        }
        return true;
    }

    /**
     * Picker mode gets the reduced menu; otherwise an Edit entry is appended only when the path is
     * non-null and StorageHelper reports that the file exists.
     */
    private void showItemMenu(View view, final int position) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.getMenuInflater().inflate((picker) ? R.menu.cm_category_picker : R.menu.cm_category, popup.getMenu());

        if (!picker) {
            String path = adapter.getItem(position).getFileName();
            if (path != null && StorageHelper.INSTANCE.fileExists(path))
                popup.getMenu().add(0, R.id.action_edit, 0, getString(R.string.edit));
        }
        popup.setGravity(Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // position is captured final, so the menu acts on the row it was opened for.
                return handleItemAction(item, position);
            }
        });
        popup.show();
    }

    /**
     * Sends the file name and the category's getCategory value to a new RemotePlayer and starts
     * it.
     */
    private void remotePlay(int position) {
        MediaItem item = adapter.getItem(position);
        new RemotePlayer(getActivity(), item.getFileName(), category.getCategory()).start();
    }

    /**
     * Flips "category.fileinfo.show" (default true), then rebinds every row and rebuilds the
     * options menu so grid info panels and the info menu item follow the new value.
     */
    private void toggleFileInfo() {
        boolean showInfo = PrefUtils.getBoolean2(getContext(), "category.fileinfo.show", true );
        PrefUtils.putBoolean(getContext(), "category.fileinfo.show", !showInfo);
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Needs toolbar from onCreateView. In picker mode the main button group and divider are made
     * INVISIBLE, which keeps their layout space; the select, sort and order buttons are still
     * wired.
     */
    private void setupToolbarButtons() {

        if (picker) {
            LinearLayout layout = toolbar.getLayout().findViewById(R.id.layout_mainbuttongroup);
            layout.setVisibility(View.INVISIBLE);
            toolbar.getLayout().findViewById(R.id.divider_vertical).setVisibility(View.INVISIBLE);
        }
        ImageButton selectAll = (ImageButton) toolbar.getLayout().findViewById(R.id.button_selectall);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.selectAll();
            }
        });

        ImageButton clearSelection = (ImageButton) toolbar.getLayout().findViewById(R.id.button_deselectall);
        clearSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.clearSelection(true);
            }
        });

        ImageButton playAll = (ImageButton) toolbar.getLayout().findViewById(R.id.button_playall);
        // The null check lets the toolbar build before a category is known; image categories get
        // the slideshow icon.
        if (category != null && category.getCategory() == MediaType.IMAGE)
            playAll.setImageResource(R.drawable.ic_menu_slideshow_grey);
        else
            playAll.setImageResource(R.drawable.ic_menu_playall_grey);

        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the whole cursor from index 0, unlike the per-row play all, which starts
                // at the tapped row.
                presenter.playPlaylist(adapter.dataSource.readAll(), 0);
            }
        });

        sortButton = (Button) toolbar.getLayout().findViewById(R.id.button_sort);
        orderButton = (ImageButton) toolbar.getLayout().findViewById(R.id.button_order);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers only the name and modified sorts; the choice is identified afterwards by
                // comparing label text.
                PopupMenu popup = new PopupMenu(getContext(), sortButton);
                Menu menu = popup.getMenu();
                menu.add(PrefixedSort.NAME.getLabel(getContext()));
                menu.add(PrefixedSort.MODIFIED.getLabel(getContext()));
                popup.setGravity(Gravity.END);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String title = item.getTitle().toString();
                        // Picking the label already on the button does nothing, so the selection
                        // survives and no reload happens.
                        if (!sortButton.getText().toString().equals(title)) {
                            // Any title other than the name label maps to MODIFIED, so this relies
                            // on the menu holding exactly these two labels.
                            PrefixedSort ps = title.equals(PrefixedSort.NAME.getLabel(getContext())) ? PrefixedSort.NAME : PrefixedSort.MODIFIED;
                            PrefixedSort.Companion.save(getContext(), "files", ps);
                            updateSortButtons();
                            // Cleared without a rebind because reload follows immediately.
                            adapter.clearSelection(false);
                            presenter.reload();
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
                // Anything not INCREASE counts as decreasing, so each tap alternates between the
                // two values.
                if (SortOrder.Companion.load(getContext(), "files") == SortOrder.INCREASE)
                    SortOrder.Companion.save(getContext(), "files", SortOrder.DECREASE);
                else
                    SortOrder.Companion.save(getContext(), "files", SortOrder.INCREASE);

                updateSortButtons();

                adapter.clearSelection(false);
                presenter.reload();
            }
        });

        // Brings the button label and icon in line with the stored preferences when the toolbar is
        // first built.
        updateSortButtons();
    }

    /**
     * Reads rows on demand from a MediaCursor by position; selection state lives in the outer
     * selectedPositions, not in the adapter.
     */
    class FileAdapter extends RecyclerView.Adapter<FileAdapter.ItemHolder> {
        /**
         * Owned by the adapter: setData closes the previous cursor before replacing it, and
         * release closes the current one.
         */
        private MediaCursor dataSource = null;
        private OnItemActionListener listener;
        private Context context;

        FileAdapter(Context context) {
            this.context = context;
        }

        private boolean hasSelection() {
            return selectedPositions.size() > 0;
        }

        /**
         * List rows (type 0) hide description and tag when empty; grid rows keep both visible and
         * fall back to the formatted size when there are no tags.
         */
        private void bindDetails(MediaItem item, ItemHolder holder) {
            //title
            holder.titleView.setText(item.getTitleText());

            // details
            if (listLayout.getViewType() == 0) {//list
                Spanned spanned = item.getInfoHtml(context, true);
                if (spanned != null) {
                    holder.descView.setText(spanned);
                    holder.descView.setVisibility(View.VISIBLE);
                } else {
                    holder.descView.setText("");
                    holder.descView.setVisibility(View.GONE);
                }
                holder.tagView.setText(item.getTags());
                if (item.getTags().isEmpty()) {
                    holder.tagView.setVisibility(View.GONE);
                } else {
                    holder.tagView.setVisibility(View.VISIBLE);
                }

            } else {// grid view

                Spanned spanned = item.getInfoHtml(context, false);
                if (spanned != null) {
                    holder.descView.setText(spanned);
                } else {
                    holder.descView.setText("");
                }
                String info = item.getTags();
                if (item.getTags().isEmpty()) {
                    info = item.getFormattedSize(context);
                }
                holder.tagView.setText(info);

                holder.descView.setVisibility(View.VISIBLE);
                holder.tagView.setVisibility(View.VISIBLE);
            }

            // Duration is shown only when positive and is cast to int before formatting; otherwise
            // the view is cleared and hidden.
            if (item.getDuration() > 0) {
                holder.durationView.setText(TimeUtils.formatDuration((int) item.getDuration()));
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.durationView.setText("");
                holder.durationView.setVisibility(View.GONE);
            }
        }

        /**
         * Does nothing for unselected rows. Removing the last selection rebinds the whole list so
         * every checkbox hides and every more button returns; otherwise only this row is redrawn.
         */
        void deselectItem(int position) {
            if (selectedPositions.contains(position)) {
                // HashSet.remove takes an Object, so the int is boxed and matched by value.
                selectedPositions.remove(position);
                if (selectionListener != null)
                    selectionListener.onPageSelected(selectedPositions.size());

                if (selectedPositions.size() > 0) {
                    notifyItemChanged(position);
                }else {
                    notifyDataSetChanged();
                }
                refreshSelectionState();
            }
        }

        /**
         * notify is true for the toolbar button and isActive, false where a reload follows that
         * rebinds anyway.
         */
        void clearSelection(boolean notify) {
            selectedPositions.clear();
            if (selectionListener != null)
                selectionListener.onPageSelected(selectedPositions.size());

            if (notify) {
                notifyDataSetChanged();
            }
            refreshSelectionState();
        }

        public MediaItem getItem(int position) {
            return dataSource.readItem(position);
        }

        /**
         * Ids equal positions, so an item's id changes whenever rows shift.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The listeners capture the position this holder was bound with and act on that index
         * until the row is bound again.
         */
        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {
            // bind listener
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(position, holder.itemView);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener == null)
                        return false;

                    return listener.onItemLongClick(position, holder.itemView);
                }
            });

            // while items are selected, the checkbox takes the place of the more button
            if (!picker) {
                // Outside picker mode, any selection switches every row to its checkbox, which is
                // why the first selection and the last deselection trigger a full rebind.
                if (selectedPositions.size() > 0) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (holder.moreButton != null) {
                        holder.moreButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    if (holder.moreButton != null) {
                        holder.moreButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Set before the check state is bound further down, so a recycled box that changes
            // state there runs this listener for the new position, and the set update matches what
            // selectedPositions already holds.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedPositions.add(position);
                        if (selectionListener != null)
                            selectionListener.onPageSelected(selectedPositions.size());
                        refreshSelectionState();
                    } else {
                        selectedPositions.remove(position);
                        if (selectionListener != null)
                            selectionListener.onPageSelected(selectedPositions.size());

                        if (selectedPositions.size() == 0) {
                            // Posted rather than called directly because RecyclerView rejects
                            // notify calls while it is laying out or binding.
                            listLayout.getRecyclerView().post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        refreshSelectionState();
                    }
                }
            });

            if (holder.moreButton != null) {
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showItemMenu(view, position);
                    }
                });
            }

            // When the item's file is missing but a file exists at its label path, the item goes
            // to presenter.removeMedia; an unloaded item triggers presenter.initialize.
            MediaItem item = getItem(position);
            if (!MediaUtils.existsSafe(item.getFile()) && MediaUtils.existsSafe(new File(item.getLabel())))
                presenter.removeMedia(item);
            if (!item.isLoaded())
                presenter.initialize();

            //bind thumbnail
            ThumbnailLoader.loadCenterCrop(CategoryFragment.this, item.getUri(), item.getType(), holder.thumbnailView);


            //bind check state
            if (selectedPositions.contains(position)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // bind detail text
            bindDetails(item, holder);

            // Only non-audio grid rows (type 1) have the info panel toggled; with info hidden the
            // row gets the accent selector background instead of a transparent one.
            if (category.getType() != MediaType.AUDIO && listLayout.getViewType() == 1) {
                if (holder.infoLayout != null) {
                    boolean showInfo = PrefUtils.getBoolean2(getContext(), "category.fileinfo.show", true );
                    if (showInfo) {
                        holder.infoLayout.setVisibility(View.VISIBLE);
                        holder.rootLayout.setBackgroundResource(android.R.color.transparent);
                    } else {
                        holder.infoLayout.setVisibility(View.GONE);
                        holder.rootLayout.setBackgroundResource(R.drawable.grid_view_selector_accent);
                    }
                }
            }
        }

        /**
         * Every row returns the switcher's current type, so toggling the switcher and rebinding
         * swaps all rows between layouts.
         */
        @Override
        public int getItemViewType(int position) {
            return listLayout.getViewType();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 uses the list row layout; anything else uses the themed grid layout.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate((viewType == 0) ? R.layout.fm_listview_item : ThemeHelper.getThemedResource(getContext(), ThemeHelper.gridItem2Layouts), parent, false);
            return new ItemHolder(view);
        }

        void release() {
            if (dataSource != null)
                dataSource.close();
        }

        /**
         * Adding the first position rebinds every row to reveal the checkboxes; later additions
         * redraw only that row. For example, selecting row 4 with an empty set gives size 1 and so
         * a full rebind.
         */
        void selectItem(int position) {
            if (!selectedPositions.contains(position)) {
                selectedPositions.add(position);
                if (selectionListener != null)
                    selectionListener.onPageSelected(selectedPositions.size());
                if (selectedPositions.size() == 1)
                    notifyDataSetChanged();
                else
                    notifyItemChanged(position);
                refreshSelectionState();
            }
        }

        /**
         * Adds positions 0 to count-1; those already present stay as they are, and a single full
         * rebind follows.
         */
        void selectAll() {
            for (int i = 0; i < getItemCount(); i++) {
                selectedPositions.add(i);
            }
            if (selectionListener != null)
                selectionListener.onPageSelected(selectedPositions.size());
            notifyDataSetChanged();
            refreshSelectionState();
        }

        void setItemListener(OnItemActionListener listener) {
            this.listener = listener;
        }

        /**
         * Does not clear selectedPositions, so callers that change row order clear it first.
         */
        void setData(MediaCursor cursor, MediaType mediaType) {
            if (dataSource != null)
                dataSource.close();

            dataSource = cursor;
            if (selectionListener != null)
                selectionListener.onPageSelected(selectedPositions.size());
            refreshSelectionState();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first cursor arrives.
            return (dataSource != null) ? dataSource.getCount() : 0;
        }

        /**
         * moreButton and infoLayout may be missing from some layouts, in which case findViewById
         * leaves them null; the bind code checks them before use.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView descView;
            TextView durationView;
            TextView tagView;
            ImageView thumbnailView;
            CheckBox checkBox;

            FrameLayout rootLayout;
            LinearLayout infoLayout;
            ImageButton moreButton;

            ItemHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.text_title);
                descView = (TextView) itemView.findViewById(R.id.text_desc);
                durationView = (TextView) itemView.findViewById(R.id.text_duration);
                tagView = (TextView) itemView.findViewById(R.id.text_tag);
                thumbnailView = (ImageView) itemView.findViewById(R.id.image_view);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                moreButton = (ImageButton) itemView.findViewById(R.id.button_more);
                rootLayout = (FrameLayout) itemView.findViewById(R.id.item_root);
                infoLayout = (LinearLayout) itemView.findViewById(R.id.layout_info);
            }
        }
    }

    /**
     * The long-click result becomes the row's OnLongClickListener return value.
     */
    interface OnItemActionListener {
        void onItemClick(int position, View view);

        boolean onItemLongClick(int position, View view);
    }

    /**
     * Implemented by a hosting activity to receive the file name tapped in picker mode.
     */
    public interface PathPickListener {
        void onPathPicked(String path);
    }

    /**
     * Tells the user the playlist name is taken; the only button just closes the dialog.
     */
    private void showPlaylistExistsDialog(int step) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity());
        String msg = getString(R.string.playlistnameexistent);
        alert_builder.setTitle(getString(R.string.caution));
        alert_builder.setMessage(msg);
        alert_builder.setPositiveButton(getString(R.string.ok), null);

        Dialog dialog = alert_builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Reads both "files" preferences; needs sortButton and orderButton from setupToolbarButtons.
     */
    private void updateSortButtons() {
        sortButton.setText(PrefixedSort.Companion.load(getContext(), "files").getLabel(getContext()));
        if (SortOrder.Companion.load(getContext(), "files") == SortOrder.INCREASE)
            orderButton.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        else
            orderButton.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
    }

    /**
     * Always asks the activity to rebuild its menu, but changes the title only while this
     * fragment's view is visible. A non-empty selection shows the selected count and turns file
     * info back on if it was hidden; an empty one restores the category title.
     */
    private void refreshSelectionState() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        if (getView() == null || getView().getVisibility() != View.VISIBLE)
            return;
        if (selectedPositions.size() > 0) {
            activity.setTitle(getString(R.string.selectedstatus, selectedPositions.size()));

            // automatically show file info
            if (!PrefUtils.getBoolean2(getContext(), "category.fileinfo.show", true )) {
               toggleFileInfo();
            }
        } else {
            activity.setTitle(category.getLocalizedTitle(getContext()));
        }
    }

    /**
     * Step 0 creates and shows a non-cancelable spinner, step 1 appends the message to the base
     * text, step 2 dismisses it; other step values are ignored.
     */
    @Override
    public void showProgress(int step, final String message) {
        switch (step) {
            case 0:
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.creatingplaylist));
                progressDialog.setCancelable(false);
                progressDialog.show();
                break;
            case 1:
                progressDialog.setMessage(getString(R.string.creatingplaylist) + message);
                break;
            case 2:
                progressDialog.dismiss();
                break;
        }
    }

    /**
     * Saved so onActivityCreated prefers these values over the original arguments after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("category", category);
        outState.putBoolean("isPicker", picker);
    }

    /**
     * Chooses the toast by comparing counts: 3 of 5 gives the partial report with both numbers, 1
     * of 1 the single-file report, and 4 of 4 the all-files report.
     */
    @Override
    public void showCounts(int deleted, int all) {
        if (all != deleted) {
            Toast.makeText(getContext(), String.format(getString(R.string.deletepartoffilesreport), deleted, all), Toast.LENGTH_LONG).show();
        } else {
            if (deleted == 1) {
                Toast.makeText(getContext(), String.format(getString(R.string.deleteonefilereport), deleted), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), String.format(getString(R.string.deleteallfilesreport), deleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Can be called from a background thread, so setData runs on the UI thread; nothing is done
     * when the fragment has no activity.
     */
    @Override
    public void showCursor(final MediaCursor dataSource) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setData(dataSource, category.getType());
                }
            });
        }
    }

    /**
     * Builds a normal, non-picker instance.
     */
    public static CategoryFragment newInstance(app.media.model.MediaItem category) {
        return newInstance(category, false);
    }


    public static CategoryFragment newInstance(app.media.model.MediaItem category, boolean picker) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("category", category);
        // The flag is stored only when true; readers default it to false.
        if (picker)
            bundle.putBoolean("isPicker", picker);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Order matters: category and picker are read first, the adapter exists before the toolbar and
     * presenter use it, and the presenter is created and started before the activity listeners are
     * picked up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            category = savedInstanceState.getParcelable("category");
            picker = savedInstanceState.getBoolean("isPicker", false);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                category = args.getParcelable("category");
                picker = args.getBoolean("isPicker", false);
            }
        }

        adapter = new FileAdapter(getContext().getApplicationContext());

        listLayout.getRecyclerView().setAdapter(adapter);

        adapter.setItemListener(itemListener);
        setupToolbarButtons();

        listLayout.attachLayoutListener();

        // The constructed object is not kept. presenter is only assigned through attach, and
        // start() below relies on it being set by then.
        new FilesPresenterImpl(StoreProvider.getStore(getActivity().getApplicationContext()), this, getActivity(), category, false);
        presenter.start();

        Activity activity = getActivity();
        if (activity instanceof PathPickListener) {
            pickListener = (PathPickListener) activity;
        }
        if (activity instanceof PageSelectionListener) {
            selectionListener= (PageSelectionListener) activity;
        }
    }

    /**
     * Clears the selection without a rebind and reloads from the presenter.
     */
    @Override
    public void dismissDialog() {
        adapter.clearSelection(false);
        presenter.reload();
    }


    @Override
    public void attach(FilesPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Left empty; the check state is driven by selectedPositions instead.
     */
    @Override
    public void setChecked(boolean checked) {
    }

    /**
     * Cleared first so only one menu is shown: the picker menu, the selector menu while anything
     * is selected, or the normal menu; refreshSelectionState invalidates it so this runs again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        if (picker) {
            inflater.inflate(R.menu.mn_category_picker, menu);
        } else {
            if (selectedPositions.size() > 0)
                inflater.inflate(R.menu.mn_category_selector, menu);
            else
                inflater.inflate(R.menu.mn_category, menu);
        }
    }

    /**
     * Creates the layout switcher and toolbar controller here because onActivityCreated and
     * setupToolbarButtons need them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_category, container, false);
        listLayout = new RecyclerViewTypeSwitcher(view);
        LinearLayout toolbarFrame = (LinearLayout) view.findViewById(R.id.layout_toolbar);
        toolbar = new ToolbarVisibilityController(toolbarFrame, "category");
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Stops the presenter before the adapter closes its cursor.
     */
    @Override
    public void onDestroyView() {
        presenter.stop();
        adapter.release();
        super.onDestroyView();
    }

    /**
     * Left empty; cursor cleanup happens in onDestroyView through the adapter.
     */
    @Override
    public void release() {

    }

    /**
     * Clears any selection with a full rebind and returns true; returns false when nothing was
     * selected.
     */
    @Override
    public boolean isActive() {
        if (selectedPositions.size() > 0) {
            adapter.clearSelection(true);
            return true;
        }
        return false;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            // Each time the menu becomes visible, any leftover selection is cleared.
            isActive();
        }
    }

    /**
     * Delete needs a selection; the view-type case toggles the layout and sets the icon for the
     * next toggle; every id, known or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_deletefiles:
                if (adapter.hasSelection()) {
                    showDeleteConfirm(-1);
                } else {
                    Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_addtoplaylist:
                addSelectedToPlaylist();
                return true;
            case R.id.action_viewtype:
                listLayout.toggleViewType();
                if (listLayout.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_toolbar:
                toolbar.toggleVisibility();
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_info:
                toggleFileInfo();
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu.findItem returns null for items absent from the current menu, such as the picker or
        // selector menu, so a failed lookup ends the updates for this pass without an error.
        try {
            MenuItem menuItem = menu.findItem(R.id.action_viewtype);
            if (listLayout.getViewType() == 0) {
                menuItem.setIcon(R.drawable.ic_view_grid);
            } else {
                menuItem.setIcon(R.drawable.ic_view_list);
            }

            MenuItem toolbarItem = menu.findItem(R.id.action_toolbar);
            if (toolbar.isVisible()) {
                toolbarItem.setIcon(R.drawable.ic_expand_less);
                toolbarItem.setTitle(R.string.hidetoolbar);
            } else {
                toolbarItem.setIcon(R.drawable.ic_expand_more);
                toolbarItem.setTitle(R.string.showtoolbar);
            }

            MenuItem showInfo = menu.findItem(R.id.action_info);
            // Hidden in list view or for audio, matching the rows where onBindViewHolder never
            // toggles the info panel.
            if (listLayout.getViewType() == 0 || category.getType() == MediaType.AUDIO) {
                showInfo.setVisible(false);
            } else {
                showInfo.setVisible(true);
                boolean isShow = PrefUtils.getBoolean2(getContext(), "category.fileinfo.show", true );
                if (isShow) {
                    showInfo.setTitle(R.string.hidefileinfo);
                    showInfo.setIcon(R.drawable.ic_menu_hide_info);
                } else {
                    showInfo.setTitle(R.string.showfileinfo);
                    showInfo.setIcon(R.drawable.ic_menu_show_info);
                }
            }

        } catch (Exception e) {

        }
    }
}

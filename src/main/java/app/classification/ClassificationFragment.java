/*
 * Shows the media library grouped into categories in a RecyclerView that switches between list and
 * grid layouts, and lets the user change grouping, sort key and sort order from a toolbar. The
 * fragment is the view for a LibraryPresenter: onActivityCreated builds the presenter, which
 * reaches the presenter field only through attach(), and results then come back through showItems,
 * showEmpty, setLoading and showMessage. Grouping is saved per media type, and sort key and order
 * are saved under "categories"; updateLabels rereads them, so the toolbar follows stored state
 * after each change. Scans start from a choice dialog, the options menu or release(), and the
 * scanRequested and scanPending flags carry state from those starts to later showMessage
 * callbacks.
 */
package app.classification;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.RemotePlayer;
import app.media.ThemeHelper;
import app.media.TimeUtils;
import app.media.ViewUtils;
import app.media.model.MediaItem;
import app.sorting.CategorySort;
import app.sorting.CategoryType;
import app.sorting.SortOrder;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainView;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;
import com.dalbefen.nxplayer.widget.ToolbarVisibilityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The presenter calls back through the Host and LibraryView methods; groupBy starts as FOLDER but
 * onCreate replaces it with the value saved for the media type.
 */
public class ClassificationFragment extends Fragment implements Host, LibraryView {
    private MediaType mediaType = MediaType.ANY;
    private CategoryType groupBy = CategoryType.FOLDER;
    /**
     * Set before scans started from release(), from a database upgrade or from the menu while a
     * scan runs, and passed to host.showItem by showMessage; cleared whenever a scan is started
     * from the scan dialog or the delayed all-storage scan.
     */
    private boolean scanRequested = false;
    /**
     * Set only by release(); the next showMessage with state 2 clears it and schedules one
     * follow-up scan of all storage devices.
     */
    private boolean scanPending = false;
    /**
     * Read from the isPicker argument; when true, the row popup inflates the picker menu resource.
     */
    private boolean isPicker = false;

    private MainView host = null;
    private RecyclerViewTypeSwitcher listContainer;
    private TextView emptyText;
    private MediaAdapter adapter;
    private ToolbarVisibilityController toolbar;
    private Button categoryButton;
    private Button sortButton;
    private ImageButton orderButton;

    private LibraryPresenter presenter;

    /**
     * Row taps arrive here; the tap on which shouldPromptRating returns true opens the rating
     * dialog instead of the item, so that tap does not navigate.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, View view) {
            if (shouldPromptRating()) {
                showRatingDialog();
            } else {
                openItem(position);
            }
        }
    };

    /**
     * The positive button opens the app's store page with ACTION_VIEW and records review.rated,
     * which makes shouldPromptRating return false from then on; the negative button only
     * dismisses.
     */
    private void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.enjoyingapp);
        builder.setMessage(R.string.askforrating);
        builder.setPositiveButton(R.string.oksure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                        startActivity(intent);
                        PrefUtils.putBoolean(getContext(), "review.rated", true);
                    }
                })
                .setNegativeButton(R.string.nothanks, null);
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Handles the row popup; it returns true for every id, so each click counts as consumed.
     */
    private boolean handleItemMenu(MenuItem item, int position) {
        switch (item.getItemId())  {
            case R.id.action_open:
                openItem(position);
                break;
            case R.id.action_remoteplay:
                openRemotePlay(position);
                break;
            case R.id.action_scanmedia:
                // Folder scanning applies only in FOLDER grouping, where the item's path names the
                // folder; showItemMenu hides this entry in other groupings.
                if (groupBy == CategoryType.FOLDER) {
                    MediaItem item2 = adapter.getItem(position);
                    String path = item2.getPath();
                    presenter.scanFolder(path, item2.getType());
                }
                break;
            case R.id.action_fav:
                MediaItem item3 = adapter.getItem(position);
                // Flips the item's selected flag, which drives the favourite icon and the popup
                // title, and passes the item to presenter.deleteItem.
                item3.selected = !item3.selected;
                presenter.deleteItem(item3);
                break;
            default:
                break;
        }
        return true;
    }

    private void showItemMenu(View view, int position) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        // Both menu resources must contain action_fav and action_scanmedia, since they are looked
        // up and used below without null checks.
        inflater.inflate(isPicker ?
                        R.menu.cm_classification_picker : R.menu.cm_classification,
                menu);

        MediaItem item = adapter.getItem(position);
        MenuItem favItem = menu.findItem(R.id.action_fav);
        // The title follows selected, so the entry matches the flip done in handleItemMenu.
        if (item.selected) {
            favItem.setTitle(R.string.removefromfavorites);
        } else {
            favItem.setTitle(R.string.addtofavorites);
        }

        menu.findItem(R.id.action_scanmedia).setVisible(groupBy == CategoryType.FOLDER);

        popupMenu.setGravity(Gravity.END);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // position is the adapter index captured when the row was bound, so the action
                // applies to the row that opened the menu.
                return handleItemMenu(item, position);
            }
        });
        popupMenu.show();
    }

    private void openRemotePlay(int index) {
        MediaItem item = adapter.getItem(index);
        // getDisplayName supplies the string handed to RemotePlayer as its path; a null result
        // starts nothing.
        String path = presenter.getDisplayName(item);
        if (path != null) {
            RemotePlayer player = new RemotePlayer(getActivity(), path, item.getCategory());
            player.start();
        }
    }

    /**
     * Builds the choices in a fixed order and maps the chosen label back to a scan action.
     * Example: without scoped storage, with fast scan off and two volumes, the list is
     * read-media-store, all storage devices, volume 1, volume 2; choosing index 2 calls scanPath
     * with volume 1's string.
     */
    private void showScanDialog(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        /* Check if fastscan enabled. */
        List<CharSequence> choices = new ArrayList<>();
        if (!TimeUtils.isScopedStorage() &&
                PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_general_enablefastscan), false)) {
            choices.add(getString(R.string.fastscan));
        }
        choices.add(getString(R.string.readmediastore));
        if (!TimeUtils.isScopedStorage()) {
            /* Merge storage volumes to choice list */
            List<String> volumes = MediaUtils.getStorageVolumes(getContext());
            if (volumes.size() > 1) {
                choices.add(getString(R.string.allstoragedevices));
            }
            choices.addAll(volumes);
        }
        CharSequence[] sequences = choices.toArray(new CharSequence[choices.size()]);
        // A one-element list serves as a mutable holder that the anonymous listeners can update;
        // it starts at index when index is in range, otherwise at 0.
        List<Integer> selection = new ArrayList<>();
        selection.add(index >= 0 && index < choices.size() ? index : 0);
        AlertDialog.Builder choiceBuilder = builder
                .setTitle(getString(R.string.scanmedia));
        choiceBuilder.setSingleChoiceItems(sequences, (index < choices.size() ? index : 0),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selection.clear();
                selection.add(which);
            }
        });
        // The settings dialog receives the current selection and reopens this dialog with it on
        // OK, so the choice survives the round trip.
        choiceBuilder.setNeutralButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showScanSettings(selection.get(0));
            }
        });
        choiceBuilder.setNegativeButton(getString(R.string.cancel), null);
        choiceBuilder.setPositiveButton(getString(R.string.start),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Actions are picked by comparing label text. Every other label, including the
                    // all-storage one, is passed to scanPath as a path, and that branch also turns
                    // fast scan on so the next dialog offers it.
                    if (sequences[selection.get(0)].equals(getString(R.string.readmediastore))) {
                        scanRequested = false;
                        presenter.scanMediaStore();
                    } else if (sequences[selection.get(0)].equals(getString(R.string.fastscan))) {
                        scanRequested = false;
                        presenter.startScan();
                    } else {
                        scanRequested = false;
                        presenter.scanPath(sequences[selection.get(0)].toString(), MediaType.ANY);
                        PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_general_enablefastscan), true);
                    }
                }
            });
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * State 0 only refreshes the options menu; state 2 refreshes it and, when release() left
     * scanPending set, chains a single scan of all storage devices. Other states do nothing.
     */
    private void handleScanState(int state, String message) {
        switch (state) {
            case 0:
                refreshOptionsMenu();
                break;
            case 2:
                invalidateMenu();
                if (scanPending) {
                    scanPending = false;
                    // A fresh Timer is made for this one task, which cancels it on its first run
                    // so the timer thread ends.
                    Timer mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs 500 ms later on the Timer thread. It gives up if a scan is
                            // still running or getContext() gives null. Any exception is swallowed.
                            mTimer.cancel();
                            if (presenter.isScanning()) return;
                            if (getContext() == null) return;
                            try {
                                scanRequested = false;
                                presenter.scanPath(getString(R.string.allstoragedevices), MediaType.ANY);
                                // Enable fastscan feature.
                                PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_general_enablefastscan), true);
                            } catch (Exception e) {
                            }

                        }
                    }, 500);// Do after 500 millisecond.
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both boxes default to checked when the preference is unset, and each toggle is written to
     * preferences at once, not on OK.
     */
    private void showScanSettings(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        List<CharSequence> choices = new ArrayList<>();
        choices.add(getString(R.string.pref_title_scan_hidden_folders));
        choices.add(getString(R.string.pref_title_ignore_ogg_files));
        boolean[] checks = {
                PrefUtils.getBoolean2(getContext(),
                        getString(R.string.pref_key_general_ignorenomediatag), true),
                PrefUtils.getBoolean2(getContext(),
                        getString(R.string.pref_key_general_ignoreoggfiles), true)
        };
        CharSequence[] sequences = choices.toArray(new CharSequence[choices.size()]);
        builder.setTitle(R.string.settings);
        builder.setMultiChoiceItems(sequences, checks,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which follows the order of choices above: 0 is hidden folders, 1 is ogg
                        // files.
                        switch (which) {
                            case 0:
                                PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_general_ignorenomediatag), isChecked);
                                break;
                            case 1:
                                PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_general_ignoreoggfiles), isChecked);
                                break;
                        }
                    }
                });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showScanDialog(index);
            }
        });
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Must run after onCreateView has built the toolbar controller and after the adapter exists,
     * since the sort listeners read adapter.items.
     */
    private void setupToolbarButtons() {
        categoryButton = (Button)toolbar.getLayout().findViewById(R.id.button_category);
        sortButton = (Button)toolbar.getLayout().findViewById(R.id.button_sort);
        orderButton = (ImageButton)toolbar.getLayout().findViewById(R.id.button_order);

        /* Assign click listener to the category button. */
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getContext(), categoryButton);
                Menu menu = popupMenu.getMenu();

                menu.add(CategoryType.FOLDER.getLabel(getContext()));
                menu.add(CategoryType.FILETYPE.getLabel(getContext()));

                // FOLDER and FILETYPE are always offered; AUDIO adds ARTIST, ALBUM and GENRE,
                // IMAGE adds ARTIST and ALBUM, and other types add nothing.
                switch (mediaType) {
                    case AUDIO:
                        menu.add(CategoryType.ARTIST.getLabel(getContext()));
                        menu.add(CategoryType.ALBUM.getLabel(getContext()));
                        menu.add(CategoryType.GENRE.getLabel(getContext()));
                        break;
                    case IMAGE:
                        menu.add(CategoryType.ARTIST.getLabel(getContext()));
                        menu.add(CategoryType.ALBUM.getLabel(getContext()));
                        break;
                    default:
                        break;
                }
                popupMenu.setGravity(Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu items carry no ids, so the type is recovered by comparing the title
                        // with each label; a title that matches none keeps the current grouping.
                        String s = item.getTitle().toString();
                        CategoryType newType = groupBy;
                        if (s.equals(CategoryType.FOLDER.getLabel(getContext()))) {
                            newType = CategoryType.FOLDER;
                        } else if (s.equals(CategoryType.FILETYPE.getLabel(getContext()))) {
                            newType = CategoryType.FILETYPE;
                        } else if (s.equals(CategoryType.ARTIST.getLabel(getContext()))) {
                            newType = CategoryType.ARTIST;
                        } else if (s.equals(CategoryType.ALBUM.getLabel(getContext()))) {
                            newType = CategoryType.ALBUM;
                        } else if (s.equals(CategoryType.GENRE.getLabel(getContext()))) {
                            newType = CategoryType.GENRE;
                        }

                        // Only a real change is saved for this media type and triggers a relabel
                        // and a presenter refilter.
                        if (groupBy != newType) {
                            groupBy = newType;
                            /* Save category type in preference */
                            CategoryType.Companion.save(getContext(), mediaType, groupBy);

                            updateLabels();
                            reloadItems();
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        /* Assign click listener to the sort button. */
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getContext(), sortButton);
                Menu menu = popupMenu.getMenu();
                menu.add(CategorySort.NAME.getLabel(getContext()));
                menu.add(CategorySort.COUNT.getLabel(getContext()));


                popupMenu.setGravity(Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String newSort = item.getTitle().toString();
                        // Comparing with the button text skips reselecting the current sort.
                        // Picking NAME also resets order to INCREASE and COUNT to DECREASE, so
                        // each switch lands on that default direction.
                        if (!sortButton.getText().toString().equals(newSort)) {
                            if (newSort.equals(CategorySort.NAME.getLabel(getContext()))) {
                                CategorySort.Companion.save(getContext(), CategorySort.NAME);
                                SortOrder.Companion.save(getContext(), "categories", SortOrder.INCREASE);
                            } else {
                                CategorySort.Companion.save(getContext(), CategorySort.COUNT);
                                SortOrder.Companion.save(getContext(), "categories", SortOrder.DECREASE);
                            }

                            updateLabels();
                            // Re-sorts the adapter's current list instead of reloading from the
                            // store.
                            presenter.sortItems(adapter.items);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        /* Assign click listener to the order button. */
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INCREASE flips to DECREASE; any other loaded value flips to INCREASE.
                SortOrder order = SortOrder.Companion.load(getContext(), "categories");
                if (order == SortOrder.INCREASE) {
                    SortOrder.Companion.save(getContext(), "categories", SortOrder.DECREASE);
                } else {
                    SortOrder.Companion.save(getContext(), "categories", SortOrder.INCREASE);
                }

                updateLabels();
                presenter.sortItems(adapter.items);
            }
        });

        // Sets the first labels from stored state before any click.
        updateLabels();
    }

    /**
     * Shows details of the selected item.
     *
     * @param position Position of the item in the list.
     */
    private void openItem(int position) {
        // host is set only when the activity is a MainView; otherwise a tap does nothing beyond
        // the rating check.
        if (host != null) {
            host.showCategory(adapter.getItem(position));
        }
    }

    /**
     * Creates new instance of the ClassificationFragment.
     *
     * @param type Media type.
     */
    public static ClassificationFragment newInstance(MediaType type) {
        return newPickerInstance(type, false);
    }

    /**
     * Creates new instance of the ClassificationFragment.
     *
     * @param type Media type.
     * @param isPicker True if the fragment only picks category.
     */
    public static ClassificationFragment newPickerInstance(MediaType type, boolean isPicker) {
        // isPicker is stored only when true; onCreate reads it with a false default, so both cases
        // round-trip.
        ClassificationFragment fragment = new ClassificationFragment();
        Bundle args = new Bundle();
        args.putString("mediaType", type.getName());
        if (isPicker) {
            args.putBoolean("isPicker", isPicker);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the activity to rebuild its options menu, which reruns onPrepareOptionsMenu and updates
     * the scan icon; does nothing once detached.
     */
    private void invalidateMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Used for state 0 in handleScanState and does the same menu rebuild as invalidateMenu.
     */
    private void refreshOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * A null or empty list shows the empty notice; the list is still handed to the adapter,
     * replacing the old items.
     */
    private void displayItems(List<MediaItem> items) {
        if (items == null || items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
        adapter.setItems(items);
    }

    /**
     * A non-static inner adapter: it reads the fragment's listContainer for view types and calls
     * showItemMenu, so it relies on the fragment's views being set up.
     */
    class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
        private Context context;
        private List<MediaItem> items;
        private ItemClickListener clickListener;

        MediaAdapter(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        public MediaItem getItem(int index) {
            return items.get(index);
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 uses the list row layout; any other value uses the theme's grid item
            // layout.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 0 ? R.layout.fm_listview_item : ThemeHelper.getThemedResource(getContext(), ThemeHelper.gridItemLayouts), parent, false);
            MediaViewHolder viewHolder = new MediaViewHolder(view);
            // Only list rows get the neutral thumbnail background and the shadow view, if the
            // layout has one.
            if (viewType == 0) {
                viewHolder.thumbnailView.setBackgroundColor(getResources().getColor(
                        ThemeHelper.getThemedResource(getContext(), ThemeHelper.neutralColors)));
                ImageView view2 = view.findViewById(R.id.image_shadow);
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
            }
            viewHolder.descText.setVisibility(View.VISIBLE);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MediaViewHolder viewHolder, int position) {
            // Listeners capture the position of this bind and are replaced on every bind, so a
            // recycled holder reports its latest row.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position, viewHolder.itemView);
                    }
                }
            });

            MediaItem item = getItem(position);
            viewHolder.titleText.setText(item.getLocalizedTitle(context));
            // The description is the media id and the type's count label for that id in brackets;
            // id 12 gives "[12 " followed by the label and "]".
            String desc = "[" + item.getMediaId() + " "
                    + item.getType().getCountLabel(context, item.getMediaId()) + "]";
            viewHolder.descText.setText(desc);

            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, position);
                }
            });

            // Thumbnail loading is tied to this fragment; the favourite icon is hidden for
            // unselected items so recycled rows lose a stale icon.
            ThumbnailLoader.loadCenterCrop(ClassificationFragment.this, item.getUri(), item.getType(), viewHolder.thumbnailView);
            if (item.selected) {
                viewHolder.typeIcon.setImageResource(R.drawable.ic_favorite_accent);
                viewHolder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.typeIcon.setVisibility(View.GONE);
            }
        }

        void setClickListener(ItemClickListener listener) {
            clickListener = listener;
        }

        void setItems(List<MediaItem> items) {
            // Keeps the given list itself rather than a copy and redraws every row.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the container's current type, so toggling the view type changes all
            // rows together.
            return listContainer.getViewType();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class MediaViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView descText;
            ImageView thumbnailView;
            ImageView typeIcon;
            ImageButton moreButton;

            MediaViewHolder(View view) {
                super(view);
                titleText = (TextView) view.findViewById(R.id.text_title);
                descText = (TextView) view.findViewById(R.id.text_desc);
                thumbnailView = (ImageView) view.findViewById(R.id.image_view);
                typeIcon = view.findViewById(R.id.image_type);
                moreButton = view.findViewById(R.id.button_more);
            }
        }
    }

    /**
     * Counts row taps in review.runningtimes until review.rated is set. A stored 44 becomes 45, is
     * saved and returns true, so the 45th tap prompts; a stored 45 becomes 46, hits the limit and
     * is not saved, so the counter stays at 45 and later taps never prompt.
     */
    private boolean shouldPromptRating() {
        boolean rated = PrefUtils.getBoolean2(getContext(), "review.rated", false);
        if (rated) {
            return false;
        }

        int runningTimes = PrefUtils.getInt2(getContext(), "review.runningtimes", 0);
        runningTimes++;
        if (runningTimes >= 46) {
            return false;
        } else {
            PrefUtils.putInt(getContext(), "review.runningtimes", runningTimes);
            return runningTimes == 45;
        }
    }

    /**
     * Grouping comes from the field, but sort key and order come from preferences, so callers must
     * save them before calling this.
     */
    private void updateLabels() {
        categoryButton.setText(groupBy.getLabel(getContext()));
        sortButton.setText(CategorySort.Companion.load(getContext()).getLabel(getContext()));

        SortOrder order = SortOrder.Companion.load(getContext(), "categories");
        if (order == SortOrder.INCREASE) {
            orderButton.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        } else {
            orderButton.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
        }
    }

    /**
     * The presenter refilters by media type and grouping.
     */
    private void reloadItems() {
        // Called from onActivityCreated, setLoading(true), grouping changes and the delayed checks
        // after scans; results come back through showItems or showEmpty.
        presenter.changeFilter(mediaType, groupBy, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void showEmpty() {
        // The upgrade flag is cleared before the upgrade starts, so a later empty result shows the
        // toast instead of upgrading again.
        if (PrefUtils.getBoolean2(getContext(), "database.upgraded", false)) {
            PrefUtils.putBoolean(getContext(), "database.upgraded", false);
            if (presenter != null) {
                scanRequested = true;
                presenter.upgradeDatabase();
            }
        } else {
            Activity activity = getActivity();
            // The toast is shown only when isVisible() is true and an activity is still attached.
            if (isVisible() && activity != null) {
                // Toast creation is posted to the UI thread so the toast works from whichever
                // thread the presenter calls on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), getString(R.string.nosearchresult_desc),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // true asks for a full refilter through reloadItems; false only re-sorts the items already
        // shown.
        if (loading) {
            reloadItems();
        } else {
            presenter.sortItems(adapter.items);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* Creates a presenter. */
        new LibraryPresenterImpl(app.media2.StoreProvider.getStore(
                getActivity().getApplicationContext()), this, getContext());

        /* Creates new MediaAdapter and attaches to the RecyclerView. */
        adapter = new MediaAdapter(getContext().getApplicationContext());
        // The presenter built above is not stored here; the field is set only through attach(),
        // and reloadItems at the end uses it. The adapter is attached before setupToolbarButtons
        // so the sort listeners can read adapter.items.
        listContainer.getRecyclerView().setAdapter(adapter);
        adapter.setClickListener(itemClickListener);

        /* Attaches the layout listener. */
        listContainer.attachLayoutListener();

        setupToolbarButtons();

        FragmentActivity activity = getActivity();
        // host stays null when the activity is not a MainView; openItem, showMessage and the scan
        // menu then skip host calls.
        if (activity instanceof MainView) {
            host = (MainView)activity;
        }

        reloadItems();
    }

    @Override
    public void attach(LibraryPresenter presenter) {
        // The only place the presenter field is assigned.
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newPickerInstance; groupBy is loaded per media type, so each type
        // keeps its own grouping.
        String data = getArguments().getString("mediaType");
        mediaType = getArguments() != null ? MediaType.Companion.fromName(data) : MediaType.ANY;
        groupBy = CategoryType.Companion.load(getActivity(), mediaType);
        isPicker = getArguments().getBoolean("isPicker", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added elsewhere before inflating this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.mn_classification, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_classification, container, false);
        // The view-type switcher and toolbar controller are made here, before onActivityCreated
        // and setupToolbarButtons use them.
        listContainer = new RecyclerViewTypeSwitcher(view);
        emptyText = (TextView)view.findViewById(R.id.text_notification);
        LinearLayout toolbarLayout = (LinearLayout)view.findViewById(R.id.layout_toolbar);
        toolbar = new ToolbarVisibilityController(toolbarLayout, "classification");
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean isActive() {
        return ActivityUtils.isEnabled(this);
    }

    interface ItemClickListener {
        void onItemClick(int position, View view);
    }

    @Override
    public void onDestroy() {
        // Stops the presenter before teardown; skipped when attach never ran.
        if (presenter != null) {
            presenter.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // The framework passes true when the fragment is being hidden, so this branch runs when it
        // is shown again; it refreshes the view-type state and reloads while a scan still runs.
        if (!isVisibleToUser) {
            listContainer.isViewTypeChanged();

            if (presenter.isScanning()) {
                reloadItems();
            }
        }
    }

    @Override
    public void release() {
        if (presenter != null) {
            // Starts a media-store scan and sets scanPending, so the state-2 message seen in
            // handleScanState chains an all-storage scan.
            scanRequested = true;
            presenter.scanMediaStore();
            scanPending = true;
            try {
                // After 6000 ms the list is reloaded if a scan is still running, showing partial
                // results; a null view throws here and is caught.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter.isScanning()) {
                            reloadItems();
                        }
                    }
                }, 6000);
            } catch (Exception e) {
                // The view can be null once detached.
            }
        }
    }

    @Override
    public void showMessage(int state, String message) {
        try {
                // The host gets the state, message and current scanRequested before the local menu
                // and follow-up handling; any exception from either is swallowed.
                if (host != null) {
                host.showItem(state, message, scanRequested);
            }
            handleScanState(state, message);
        } catch (Exception e) {
        }
    }

    /**
     * Called when a menu item is clicked.
     *
     * @param item The item that is clicked.
     * @return True if this item is processed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_viewtype:
                listContainer.toggleViewType();
                if (listContainer.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                break;
            case R.id.action_scanmedia:
                // While a scan runs, this item reports progress through the host with state 0
                // instead of opening the dialog.
                if (presenter != null && presenter.isScanning()) {
                    if (host != null) {
                        scanRequested = true;
                        host.showItem(0, null, true);
                    }
                } else {
                    // Index 0 preselects the first choice in the list.
                    showScanDialog(0);
                }
                break;
            case R.id.action_toolbar:
                toolbar.toggleVisibility();
                // Rebuilds the menu so the toolbar item's icon and title follow the new
                // visibility.
                getActivity().invalidateOptionsMenu();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * @param items The items to show.
     */
    @Override
    public void showItems(List<MediaItem> items) {
        // Results are posted to the UI thread and dropped when no activity is attached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    displayItems(items);
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem item = menu.findItem(R.id.action_scanmedia);
            if (item != null) {
                // A running scan gets the animated icon on Lollipop and later, started by hand
                // when the drawable is Animatable; older versions get a static timer icon.
                if (presenter != null && presenter.isScanning()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        item.setIcon(R.drawable.animation_scan);
                        Drawable drawable = item.getIcon();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    } else {
                        item.setIcon(R.drawable.ic_menu_timer);
                    }
                } else {
                    item.setIcon(R.drawable.ic_menu_scan);
                }
            }

            // The view-type icon shows the layout a toggle would switch to: grid while in list
            // mode, list while in grid mode.
            item = menu.findItem(R.id.action_viewtype);
            if (listContainer.getViewType() == 0) {
                item.setIcon(R.drawable.ic_view_grid);
            } else {
                item.setIcon(R.drawable.ic_view_list);
            }

            item = menu.findItem(R.id.action_toolbar);
            // The toolbar item offers the opposite of the current state, so its icon and title
            // flip with each toggle.
            if (toolbar.isVisible()) {
                item.setIcon(R.drawable.ic_expand_less);
                item.setTitle(R.string.hidetoolbar);
            } else {
                item.setIcon(R.drawable.ic_expand_more);
                item.setTitle(R.string.showtoolbar);
            }
        } catch (Exception e) {
        }
    }
}

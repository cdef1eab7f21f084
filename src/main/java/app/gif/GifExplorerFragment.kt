/*
 * Shows GIF search results in a RecyclerView, along with a keyword toolbar, a horizontal tag
 * strip, and per-row popup menus. User actions go to a GifPresenter through requestItems,
 * requestMoreItems, playItems, addTag and downloadItem. The presenter answers through showItems,
 * showTags, updateProgress and onDownloadFinished. Paging is driven by the adapter: binding the
 * last row asks for more, and setItems appends when given a nonzero start index unless a refresh
 * was marked. selectedPositions is shared by the adapter, the title and isActive, and a non-empty
 * set switches every row to checkbox mode. onCreateView must run before onActivityCreated, which
 * builds the adapter and the presenter, and both must run before onResume starts the presenter.
 */
package app.gif

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.base.ActivityUtils
import app.base.Host
import app.media.MediaType
import app.media.MediaUtils
import app.media.PrefUtils
import app.media.RemotePlayer
import app.media.ThemeHelper
import app.media.UrlParams
import app.media.ViewUtils
import app.media.mapping.MediaDownloader
import app.media2.StoreProvider
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.fileexplorer.FileExplorerActivity
import com.dalbefen.nxplayer.mainui.PageSelectionListener
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader
import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher
import com.dalbefen.nxplayer.widget.ToolbarVisibilityController
import com.dalbefen.nxplayer.widget.toolbar.HorizontalToolBar

/**
 * View half of the GIF explorer. The presenter field is only ever set through attach(). The
 * GifPresenterImpl built in onActivityCreated gets this fragment but is not stored here. So every
 * presenter!! below depends on that call coming back through attach().
 */
class GifExplorerFragment : Fragment(), GifView2, Host {

    companion object {
        fun newInstance(): GifExplorerFragment {
            return GifExplorerFragment()
        }
    }

    /**
     * Set in onCreateView and later dereferenced with !!, so every toolbar and menu handler
     * assumes the view has been created.
     */
    private var toolbarEditor: ToolbarVisibilityController? = null
    private var tagToolBar: HorizontalToolBar? = null
    private var notificationText: TextView? = null
    private var adapter: GifAdapter? = null
    /**
     * Assigned in setupToolbarButtons; reading it earlier, for example via performSearch, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var keywordText: EditText
    private var searchButton: ImageButton? = null
    private var contentsView: RecyclerViewTypeSwitcher? = null
    private var downloadProgress: ProgressBar? = null
    private var activityCallback: PageSelectionListener? = null
    private var presenter: GifPresenter? = null
    /**
     * Adapter positions of the checked rows. Positions refer to the current list, so the set is
     * cleared whenever setItems replaces or extends the list.
     */
    private val selectedPositions = HashSet<Int>()

    /**
     * Resolves the clicked position against the adapter's list at click time; the position itself
     * was captured when the row was bound.
     */
    private val itemClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, view: View) {
            presenter!!.openItem(adapter!!.getItem(position))
        }
    }

    override fun onResume() {
        super.onResume()
        // Uses !!, so a presenter must have been attached during onActivityCreated, which runs
        // before onResume.
        presenter!!.start()
    }

    /**
     * Saves the two keys that onActivityCreated reads back; nothing is saved if no presenter is
     * attached.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.let {
            outState.putBoolean("isTrending", it.isTrending)
            outState.putString("keyword", it.getKeyword())
        }
    }

    override fun onPause() {
        presenter!!.stop()
        super.onPause()
    }

    override fun attach(presenter: GifPresenter) {
        this.presenter = presenter
    }

    override fun showItems(items: List<GifItem>, position: Int) {
        // Presenter callbacks may arrive off the main thread, so rendering is posted to the UI
        // thread; the call is dropped if the fragment has no activity.
        activity?.runOnUiThread { showResults(items, position) }
    }

    /**
     * A null or empty list keeps the current tag items, but the selection is still applied to
     * whatever the strip holds.
     */
    override fun showTags(tags: List<String>?, selected: Int) {
        if (tags != null && !tags.isEmpty()) {
            tagToolBar?.clearItems()
            for ((i, t) in tags.withIndex()) {
                tagToolBar?.addItem(i, t, 0)
            }
        }
        tagToolBar?.setSelection(selected)
    }

    /**
     * Order matters here. The adapter is created and wired before the presenter so that early
     * showItems callbacks find it. setupTags and the first requestItems run after the presenter is
     * constructed, and because they use presenter?, they do nothing if no presenter has been
     * attached by then.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        notificationText = this.view!!.findViewById<TextView>(R.id.text_notification)
        adapter = GifAdapter(context!!.applicationContext)
        contentsView!!.recyclerView.adapter = adapter
        adapter!!.setItemClickListener(itemClickListener)
        setupToolbarButtons()
        contentsView!!.attachLayoutListener()
        val store = StoreProvider.getStore(activity!!.applicationContext)
        GifPresenterImpl(store, this, context!!)
        setupTags()
        // Restore rule: a saved trending flag wins, then a non-empty saved keyword. Otherwise the
        // view falls back to trending, so isTrending=false with keyword "" still loads trending.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("isTrending", false)) {
                presenter?.requestItems(true, getString(R.string.trending), true)
            } else {
                val kw = savedInstanceState.getString("keyword")
                if (kw != null && kw.length > 0) presenter?.requestItems(false, kw, true) else presenter?.requestItems(true, getString(R.string.trending), true)
            }
        } else {
            presenter?.requestItems(true, getString(R.string.trending), true)
        }
        // activityCallback stays null if the host activity does not implement
        // PageSelectionListener, and selection counts are then not reported.
        if (activity is PageSelectionListener) {
            activityCallback = activity as PageSelectionListener
        }
    }

    /**
     * Each tag's toolbar id is its index in presenter.tags. Id 0 always loads trending whatever
     * its title, and any other id searches by the tag title: with tags ["Trending", "cats"],
     * tapping id 1 searches "cats".
     */
    private fun setupTags() {
        val tags = presenter?.tags
        if (tags != null && !tags.isEmpty()) {
            var index = 0
            for (tag in tags) {
                tagToolBar?.addItem(index, tag, 0)
                index++
            }
        }
        tagToolBar?.setOnItemClickListener(object : HorizontalToolBar.OnItemClickListener {
            override fun onItemClick(id: Int, title: String) {
                if (id == 0) {
                    presenter?.requestItems(true, getString(R.string.trending), true)
                } else {
                    presenter?.requestItems(false, title, true)
                }
            }
        })
        tagToolBar?.setSelection(0)
    }

    /**
     * All toolbar views are looked up inside toolbarEditor's layout, so this must run after
     * onCreateView has created it.
     */
    private fun setupToolbarButtons() {
        toolbarEditor!!.layout.findViewById<ImageButton>(R.id.button_slideshow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Unlike play all, this passes true as the third argument and uses safe calls, so
                // a missing adapter or presenter is a no-op here.
                presenter?.playItems(adapter?.items, 0, true)
            }
        })
        toolbarEditor!!.layout.findViewById<ImageButton>(R.id.button_refresh).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Marking first makes the next setItems replace the list instead of appending,
                // even though requestMoreItems normally yields a nonzero start index.
                adapter?.markPendingRefresh()
                presenter?.requestMoreItems()
            }
        })
        toolbarEditor!!.layout.findViewById<ImageButton>(R.id.button_playall).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                presenter!!.playItems(adapter!!.items, 0)
            }
        })
        // mainButtons and expandButton are a pair kept in opposite visibility: expanding shows the
        // group, while tapping or focusing the keyword field collapses it again.
        val mainButtons = toolbarEditor!!.layout.findViewById<LinearLayout>(R.id.layout_mainbuttongroup)
        val expandButton = toolbarEditor!!.layout.findViewById<ImageButton>(R.id.button_morebuttons)
        expandButton.setOnClickListener(ExpandButtonsListener(mainButtons, expandButton))
        keywordText = toolbarEditor!!.layout.findViewById(R.id.text_keyword)
        keywordText.setOnEditorActionListener(EditorActionListener)
        keywordText.setOnClickListener(CollapseButtonsListener(mainButtons, expandButton))
        keywordText.onFocusChangeListener = FocusCollapseListener(mainButtons, expandButton)
        toolbarEditor!!.layout.findViewById<ImageButton>(R.id.button_addtotag).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The text is passed as is, so an empty field still calls addTag with an empty
                // string.
                if (keywordText.getText() != null) presenter?.addTag(keywordText.getText().toString())
            }
        })
        searchButton = toolbarEditor!!.layout.findViewById<ImageButton>(R.id.button_search)
        searchButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hides the soft keyboard and re-expands the button group; any exception there is
                // swallowed so that the search still runs.
                try {
                    val mainActivity = activity
                    if (mainActivity != null) {
                        val imm = mainActivity.getSystemService("input_method") as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                        mainButtons.visibility = View.VISIBLE
                        expandButton.visibility = View.GONE
                    }
                } catch (ignored: Exception) {
                }
                performSearch()
            }
        })
    }

    /**
     * An empty keyword is ignored. The text is not trimmed, so whitespace alone is still searched.
     */
    private fun performSearch() {
        val kw = keywordText.getText().toString()
        if (kw.length == 0) return
        presenter?.requestItems(false, kw, true)
    }

    /**
     * Any tag change made in the dialog triggers presenter.refresh so the list reflects the new
     * tags.
     */
    private fun openTagEditor() {
        val dlg = TagEditDialog(context!!, object : TagEditDialog.OnTagsChangedListener {
            override fun onTagsChanged() {
                presenter?.refresh()
            }
        })
        dlg.show()
    }

    /**
     * If getDownloadDirectory throws, the exception is only printed and the explorer still opens
     * with isSpecificFolder set but no fileName extra.
     */
    private fun openDownloads() {
        val intent = Intent(activity, FileExplorerActivity::class.java)
        val options = Bundle()
        try {
            options.putBoolean("isSpecificFolder", true)
            options.putString("fileName", MediaDownloader.getDownloadDirectory())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        intent.putExtras(options)
        startActivity(intent)
    }

    /**
     * This dialog and showSourceModeDialog link to each other: the Settings button there opens
     * this one, and OK here returns there. The single checkbox defaults to checked and writes its
     * preference on every toggle, not on OK.
     */
    private fun showAutoRefreshDialog() {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        val items = ArrayList<String>()
        items.add(getString(R.string.pref_description_gif_autorefreshsource))
        val checkedItems = BooleanArray(1) { PrefUtils.getBoolean2(context, getString(R.string.pref_key_gif_autorefreshsource), true) }
        val array = items.toTypedArray()
        dialogBuilder.setTitle(R.string.settings)
        dialogBuilder.setMultiChoiceItems(array, checkedItems, DialogInterface.OnMultiChoiceClickListener { dialog, which, isChecked ->
            if (which == 0) PrefUtils.putBoolean(context, getString(R.string.pref_key_gif_autorefreshsource), isChecked)
        })
        dialogBuilder.setPositiveButton(getString(R.string.ok)) { dialog, _ -> showSourceModeDialog() }
        val dialog = dialogBuilder.create()
        ViewUtils.dimDialog(dialog)
        dialog.show()
    }

    private fun showSourceModeDialog() {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        // The preference stores the chosen index as a string. Picking the third title stores "2",
        // which parseInt turns back into the checked index next time.
        val index = Integer.parseInt(PrefUtils.getString2(context, getString(R.string.pref_key_gif_source_mode), getString(R.string.pref_gif_source_mode_default_value)))
        dialogBuilder.setTitle(getString(R.string.pref_title_gif_source_mode))
        dialogBuilder.setSingleChoiceItems(R.array.pref_gif_source_mode_titles, index) { dialog, which -> PrefUtils.putString(context, getString(R.string.pref_key_gif_source_mode), which.toString()) }
        dialogBuilder.setNeutralButton(getString(R.string.settings)) { dialog, _ -> showAutoRefreshDialog() }
        dialogBuilder.setPositiveButton(getString(R.string.ok), null)
        val dialog = dialogBuilder.create()
        ViewUtils.dimDialog(dialog)
        dialog.show()
    }

    /**
     * Flips the file-info preference. notifyDataSetChanged makes grid rows re-read it in
     * onBindViewHolder, and invalidateOptionsMenu lets onPrepareOptionsMenu swap the info item's
     * title and icon.
     */
    private fun toggleFileInfo() {
        val fileInfoVisible = PrefUtils.getBoolean2(context, "gifexplorer.fileinfo.show", true)
        PrefUtils.putBoolean(context, "gifexplorer.fileinfo.show", !fileInfoVisible)
        adapter?.notifyDataSetChanged()
        activity!!.invalidateOptionsMenu()
    }

    /**
     * Null or empty results show the no-results notice, but the items are still handed to the
     * adapter, which decides whether to append or replace.
     */
    private fun showResults(items: List<GifItem>?, position: Int) {
        if (items != null && !items.isEmpty()) notificationText!!.visibility = View.GONE else {
            notificationText?.text = getString(R.string.nosearchresult)
            notificationText!!.visibility = View.VISIBLE
        }
        adapter?.setItems(items, position)
    }

    /**
     * Inner class, so it reads and writes the fragment's selectedPositions, contentsView,
     * presenter and activityCallback directly.
     */
    inner class GifAdapter(context: Context) : RecyclerView.Adapter<GifAdapter.GifViewHolder>() {
        var items: ArrayList<GifItem> = ArrayList()
        private var clickListener: ItemClickListener? = null
        private var refreshPending = false

        fun setItemClickListener(cl: ItemClickListener) {
            clickListener = cl
        }

        fun getItem(position: Int): GifItem {
            return items[position]
        }

        fun markPendingRefresh() {
            refreshPending = true
        }

        // Appends a further page, or replaces everything after a refresh or a new first page
        fun setItems(items: List<GifItem>?, startIndex: Int) {
            // Captured before the list changes so the inserted range can be computed afterwards.
            val previousCount = itemCount
            // Example: startIndex 0 means replace; startIndex 20 right after a refresh tap also
            // replaces; startIndex 20 otherwise appends. The pending flag is consumed by this one
            // call.
            val isAppend = !refreshPending && startIndex != 0
            refreshPending = false
            // Appending requires a non-empty current list. The replacement path copies the items
            // into a new ArrayList, with null giving an empty one.
            if (isAppend && this.items.size > 0) this.items.addAll(items!!) else this.items = if (items != null) ArrayList(items) else ArrayList()
            selectedPositions.clear()
            activityCallback?.onPageSelected(selectedPositions.size)
            updateActionBarTitle()
            // Example: growing from 20 to 45 items notifies an insertion at 20 of 25 rows;
            // replacements rebind everything.
            if (isAppend && previousCount != 0) {
                notifyItemRangeInserted(previousCount, itemCount - previousCount)
            } else {
                notifyDataSetChanged()
            }
            // Any replacement scrolls back to the top.
            if (!isAppend) {
                contentsView?.restoreScrollPosition(RecyclerViewTypeSwitcher.ScrollPosition(0, 0))
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // Every row takes the switcher's current type, 0 for list and anything else for grid,
            // so toggling it changes every row at once.
            return contentsView!!.viewType
        }

        override fun getItemId(position: Int): Long {
            // Ids are plain positions, so they do not follow an item across a replaced list.
            return position.toLong()
        }

        /**
         * update controls whether rows are rebound, which is what hides their checkboxes again;
         * isActive passes true.
         */
        fun clearSelection(update: Boolean) {
            selectedPositions.clear()
            activityCallback?.onPageSelected(selectedPositions.size)
            if (update) notifyDataSetChanged()
            updateActionBarTitle()
        }

        /**
         * viewType is kept so that binding can tell list rows from grid rows.
         */
        inner class GifViewHolder(itemView: View, val viewType: Int) : RecyclerView.ViewHolder(itemView) {
            val titleText: TextView = itemView.findViewById(R.id.text_title)
            val descText: TextView = itemView.findViewById(R.id.text_desc)
            val durationText: TextView = itemView.findViewById(R.id.text_duration)
            val tagText: TextView = itemView.findViewById(R.id.text_tag)
            val thumbnailView: ImageView = itemView.findViewById(R.id.image_view)
            val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
            /**
             * Only these two views may be missing from a row layout.
             */
            val moreButton: ImageButton? = itemView.findViewById(R.id.button_more)
            val infoLayout: LinearLayout? = itemView.findViewById(R.id.layout_info)
            val rootLayout: FrameLayout = itemView.findViewById(R.id.item_root)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
            // viewType 0 inflates the list row, and any other value inflates a theme-dependent
            // grid row.
            val layout = if (viewType == 0) R.layout.fm_listview_item else ThemeHelper.getThemedResource(context, ThemeHelper.gridItem2Layouts)
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return GifViewHolder(view, viewType)
        }

        /**
         * List rows hide the description when dimensions are empty, whereas grid rows set it
         * unconditionally. Both pick the tag text as the username, else the source domain, else
         * the file size formatted by Android's Formatter, else they hide it. With no username or
         * domain and size 2048, a formatted size is shown. Duration is always cleared and hidden.
         */
        private fun bindItemDetails(gif: GifItem, holder: GifViewHolder) {
            holder.titleText.text = gif.title
            if (holder.viewType == 0) {
                val res = gif.dimensions
                if (res.length > 0) {
                    holder.descText.text = res
                    holder.descText.visibility = View.VISIBLE
                } else {
                    holder.descText.text = ""
                    holder.descText.visibility = View.GONE
                }
                val descSource = when {
                    gif.username.length > 0 -> gif.username
                    gif.sourceTld.length > 0 -> gif.sourceTld
                    gif.size > 0 -> Formatter.formatFileSize(context, gif.size.toLong())
                    else -> ""
                }
                if (descSource.length > 0) {
                    holder.tagText.text = descSource
                    holder.tagText.visibility = View.VISIBLE
                } else {
                    holder.tagText.visibility = View.GONE
                }
            } else {
                holder.descText.text = gif.dimensions
                val descSource = when {
                    gif.username.length > 0 -> gif.username
                    gif.sourceTld.length > 0 -> gif.sourceTld
                    gif.size > 0 -> Formatter.formatFileSize(context, gif.size.toLong())
                    else -> ""
                }
                if (descSource.length > 0) {
                    holder.tagText.text = descSource
                    holder.tagText.visibility = View.VISIBLE
                } else {
                    holder.tagText.visibility = View.GONE
                }
            }
            holder.durationText.text = ""
            holder.durationText.visibility = View.GONE
        }

        override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
            // Click handlers capture the position at bind time; they stay correct because every
            // list change rebinds or inserts rows.
            holder.itemView.setOnClickListener { clickListener?.onItemClick(position, holder.itemView) }
            // This listener is installed before isChecked is restored below. Restoring a recycled
            // checkbox's state can therefore fire it, but the add or remove it performs then
            // matches the set already.
            holder.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        selectedPositions.add(position)
                        activityCallback?.onPageSelected(selectedPositions.size)
                        updateActionBarTitle()
                    } else {
                        selectedPositions.remove(position)
                        activityCallback?.onPageSelected(selectedPositions.size)
                        if (selectedPositions.size == 0) {
                            // Unchecking the last row leaves selection mode, so every row is
                            // rebound to hide its checkbox. The call is posted because
                            // RecyclerView does not accept change notifications while it is
                            // computing a layout.
                            contentsView!!.recyclerView.post { notifyDataSetChanged() }
                        }
                        updateActionBarTitle()
                    }
                }
            })
            // Selection mode is global: one checked row makes every row show its checkbox instead
            // of its more button.
            if (selectedPositions.size > 0) {
                holder.checkBox.visibility = View.VISIBLE
                holder.moreButton?.visibility = View.GONE
            } else {
                holder.checkBox.visibility = View.GONE
                holder.moreButton?.visibility = View.VISIBLE
            }
            val gif = getItem(position)
            // Loads getPreviewUrl(true), with getPreviewUrl(false) as the fallback source.
            ThumbnailLoader.loadWithFallback(
                this@GifExplorerFragment,
                Uri.parse(gif.getPreviewUrl(true)),
                Uri.parse(gif.getPreviewUrl(false)),
                MediaType.IMAGE,
                holder.thumbnailView
            )
            holder.checkBox.isChecked = selectedPositions.contains(position)
            holder.moreButton?.setOnClickListener { v -> showItemMenu(v, position) }
            bindItemDetails(gif, holder)
            // Only grid rows that have an info layout follow the file-info preference; with info
            // hidden, the row root gets the accent selector background instead of a transparent
            // one.
            if (holder.viewType == 1 && holder.infoLayout != null) {
                if (PrefUtils.getBoolean2(context, "gifexplorer.fileinfo.show", true)) {
                    holder.infoLayout!!.visibility = View.VISIBLE
                    holder.rootLayout.setBackgroundResource(android.R.color.transparent)
                } else {
                    holder.infoLayout!!.visibility = View.GONE
                    holder.rootLayout.setBackgroundResource(R.drawable.grid_view_selector_accent)
                }
            }
            // Reaching the last item loads the next page
            if (position == itemCount - 1) presenter?.requestMoreItems()
        }
    }

    /**
     * The menu acts on the position captured when the row was bound.
     */
    private fun showItemMenu(view: View, position: Int) {
        val menu = PopupMenu(context!!, view)
        menu.menuInflater.inflate(R.menu.cm_gifexplorer, menu.menu)
        menu.gravity = Gravity.END
        menu.setOnMenuItemClickListener { item ->
            onMenuItemSelected(item, position); true
        }
        menu.show()
    }

    /**
     * Returns true for every item, including ids it does not handle.
     */
    private fun onMenuItemSelected(item: MenuItem, position: Int): Boolean {
        when (item.itemId) {
            R.id.action_playall -> {
                presenter!!.playItems(adapter!!.items, position)
            }
            R.id.action_remoteplay -> {
                playRemotely(position)
            }
            R.id.action_download -> {
                startDownload(position)
            }
        }
        return true
    }

    private fun playRemotely(position: Int) {
        val media = adapter!!.getItem(position)
        // Remote playback uses the MP4 rendition and plays it as VIDEO, not the GIF.
        val targetUrl = UrlParams.appendPlayParams(media.originalMp4Url, 0, 0, media.title)
        RemotePlayer(activity!!, targetUrl, MediaType.VIDEO).start()
    }

    private fun startDownload(location: Int) {
        // Only one download is allowed at a time, judged by the progress bar's visibility. Because
        // onDownloadFinished hides the bar one second later, a new download stays blocked until
        // then.
        if (downloadProgress != null && downloadProgress!!.visibility == View.VISIBLE) {
            Toast.makeText(context, R.string.downloadinprogress, Toast.LENGTH_LONG).show()
            return
        }
        val item: GifItem? = adapter?.getItem(location)
        // If the presenter reports the item already saved, the user is asked before it is
        // replaced; the file name in the prompt comes from the GIF URL.
        if (presenter!!.isItemSaved(item!!)) {
            val builder = AlertDialog.Builder(context!!)
            val msg = String.format(getString(R.string.downloadreplace_msg), MediaUtils.getFileName(item.originalGifUrl))
            builder.setTitle(getString(R.string.download))
            builder.setMessage(msg)
            builder.setNegativeButton(getString(R.string.no), null)
            builder.setPositiveButton(getString(R.string.yes)) { dialog, which -> presenter?.downloadItem(item) }
            val dialog = builder.create()
            ViewUtils.dimDialog(dialog)
            dialog.show()
        } else presenter?.downloadItem(item)
    }

    /**
     * The bar is looked up lazily on the first update and scaled to 100. Example: current 512 of
     * total 2048 gives 25. An unknown or invalid total still shows the bar but keeps its last
     * value.
     */
    override fun updateProgress(current: Long, total: Long) {
        if (downloadProgress == null) {
            downloadProgress = view!!.findViewById<ProgressBar>(R.id.progress_download)
            downloadProgress?.max = 100
        }
        downloadProgress?.visibility = View.VISIBLE
        if (current >= 0 && current <= total && total > 0) {
            val p = (current * 100 / total).toInt()
            downloadProgress?.progress = p
        }
    }

    override fun onDownloadFinished(success: Boolean, fileName: String) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        downloadProgress?.postDelayed({ downloadProgress?.visibility = View.INVISIBLE }, 1000)
        if (success) Toast.makeText(context, String.format(getString(R.string.downloadsuccess_msg), fileName, MediaDownloader.getDownloadDirectory()), Toast.LENGTH_LONG).show() else Toast.makeText(context, String.format(getString(R.string.downloadfailed_msg), fileName), Toast.LENGTH_LONG).show()
    }

    /**
     * Returns true only when it consumed the call by clearing a non-empty selection; with nothing
     * selected it returns false and changes nothing.
     */
    override fun isActive(): Boolean {
        if (selectedPositions.size > 0) {
            adapter!!.clearSelection(true)
            return true
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears whatever the menu already holds before inflating this fragment's items.
        menu.clear()
        inflater.inflate(R.menu.mn_gifexplorer, menu)
    }

    /**
     * Creates contentsView, toolbarEditor and tagToolBar, which onActivityCreated and the menu
     * handlers later dereference. Theme style 0 selects the dark logo and any other style selects
     * the light one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fm_gifexplorer, container, false)
        contentsView = RecyclerViewTypeSwitcher(v)
        val linearLayout = v.findViewById<View>(R.id.layout_toolbar_editor) as LinearLayout
        toolbarEditor = ToolbarVisibilityController(linearLayout, "gifexplorer")
        tagToolBar = v.findViewById(R.id.toolbar_tags)
        setHasOptionsMenu(true)
        val logo = v.findViewById<ImageView>(R.id.image_logo)
        if (ThemeHelper.getThemeStyle(context) == 0) logo.setImageResource(R.drawable.giphy_100px_logo_dark) else logo.setImageResource(R.drawable.giphy_100px_logo_light)
        return v
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_toolbar -> {
                toolbarEditor!!.toggleVisibility()
                activity!!.invalidateOptionsMenu()
            }
            R.id.action_edittags -> {
                openTagEditor()
            }
            R.id.action_viewdownloads -> {
                openDownloads()
            }
            R.id.action_sourcemode -> {
                showSourceModeDialog()
            }
            R.id.action_info -> {
                toggleFileInfo()
            }
            R.id.action_viewtype -> {
                contentsView!!.toggleViewType()
                // The icon shows the mode you would switch to: list mode (0) shows the grid icon.
                if (contentsView!!.viewType == 0) item.setIcon(R.drawable.ic_view_grid) else item.setIcon(R.drawable.ic_view_list)
                activity!!.invalidateOptionsMenu()
            }
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            val actionViewType = menu.findItem(R.id.action_viewtype)
            if (actionViewType != null) {
                if (contentsView!!.viewType == 0) {
                    actionViewType.setIcon(R.drawable.ic_view_grid)
                    actionViewType.setIcon(R.drawable.ic_view_grid)
                } else {
                    actionViewType.setIcon(R.drawable.ic_view_list)
                }
            }
            val actionToolbar = menu.findItem(R.id.action_toolbar)
            if (actionToolbar != null) {
                if (toolbarEditor!!.isVisible) {
                    actionToolbar.setIcon(R.drawable.ic_expand_less)
                    actionToolbar.setTitle(R.string.hidetoolbar)
                } else {
                    actionToolbar.setIcon(R.drawable.ic_expand_more)
                    actionToolbar.setTitle(R.string.showtoolbar)
                }
            }
            // The info item is only shown in grid mode, because only grid rows read the file-info
            // preference.
            val actionInfo = menu.findItem(R.id.action_info)
            if (contentsView!!.viewType == 0) {
                actionInfo.setVisible(false)
            } else {
                actionInfo.setVisible(true)
                if (PrefUtils.getBoolean2(context, "gifexplorer.fileinfo.show", true)) {
                    actionInfo.setTitle(R.string.hidefileinfo)
                    actionInfo.setIcon(R.drawable.ic_menu_hide_info)
                } else {
                    actionInfo.setTitle(R.string.showfileinfo)
                    actionInfo.setIcon(R.drawable.ic_menu_show_info)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) contentsView!!.isViewTypeChanged()
    }

    /**
     * Always refreshes the options menu, but changes the title only while this fragment's view is
     * visible. With three rows checked, the title shows the selected-status string for 3;
     * otherwise it shows the GIF title.
     */
    private fun updateActionBarTitle() {
        val mainActivity: Activity? = activity
        mainActivity?.invalidateOptionsMenu()
        val null_view = view
        if (null_view != null && null_view.visibility == View.VISIBLE) {
            if (selectedPositions.size > 0) mainActivity!!.title = getString(R.string.selectedstatus, selectedPositions.size) else mainActivity!!.title = getString(R.string.title_gif)
        }
    }

    /**
     * Implemented by itemClickListener above and installed into the adapter in onActivityCreated.
     */
    interface ItemClickListener {
        fun onItemClick(position: Int, view: View)
    }

    override fun release() {
        ActivityUtils.configure(this)
    }
}

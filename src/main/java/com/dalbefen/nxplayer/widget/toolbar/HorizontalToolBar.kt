package com.dalbefen.nxplayer.widget.toolbar

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.dalbefen.ffplayer.R

/**
 * Horizontal ToolBar
 */
class HorizontalToolBar(
    private val context: Context,
    attrs: AttributeSet,
) : LinearLayout(context, attrs), View.OnClickListener {
    private lateinit var mLayoutContainer: LinearLayout
    private lateinit var fixedContainer: LinearLayout
    private lateinit var scrollView: HorizontalScrollView
    /**
     * Items and the container's children share indices; setSelection relies on this.
     */
    private val items = ArrayList<ToolBarItem>()
    private var listener: OnItemClickListener? = null
    private var selectedPosition = 0

    init {
        initViews()
    }

    private fun initViews() {
        val inflater =
            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.horizontal_toolbar, this)
        mLayoutContainer = view.findViewById(R.id.layout_container)
        fixedContainer = view.findViewById(R.id.layout_fixed_container)
        scrollView = view.findViewById(R.id.scrollview)
    }

    /**
     * Adds an item to the layout.
     *
     * @param id The identifier for this item. This can be used to verify the item if
     * the view is clicked.
     * @param text The text label to display as part of the item,
     * @param icon The resource id for the icon to display as part of the item.
     */
    fun addItem(id: Int, text: String, icon: Int) {
        // The same icon serves both states, so selecting the item changes only its text colour.
        addItemWithExtra(id, text, icon, icon)
    }

    fun addItemWithExtra(
        id: Int,
        text: String,
        collapsedIcon: Int,
        expandedIcon: Int
    ) {
        val item = ToolBarItem(id, text, collapsedIcon, expandedIcon)
        items.add(item)

        val imgButton = Button(context, null, android.R.attr.buttonBarButtonStyle)
        imgButton.text = text
        imgButton.tag = item
        // An icon id of 0 or less gives a text-only button with larger text.
        if (collapsedIcon > 0) {
            imgButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                AppCompatResources.getDrawable(getContext(), collapsedIcon),
                null,
                null
            )
            imgButton.setTextAppearance(
                context,
                R.style.TextAppearance_AppCompat_Small
            )
        } else {
            imgButton.setTextAppearance(
                context,
                R.style.TextAppearance_AppCompat_Medium
            )
        }
        // The new item is highlighted when its index equals selectedPosition. With
        // selectedPosition 2, the third item added is highlighted. clearItems keeps the position,
        // so the same index is highlighted again after a refill.
        if (items.size == selectedPosition + 1) {
            imgButton.setTextColor(resources.getColor(R.color.colorAccent))
        } else {
            imgButton.setTextColor(
                getThemeColor(android.R.attr.textColorSecondary)
            )
        }
        imgButton.setOnClickListener(this)
        imgButton.isAllCaps = false
        mLayoutContainer.addView(imgButton)
        // Only the first button takes the toolbar's left focus target, while every button takes
        // its down target. Both are read at add time.
        if (mLayoutContainer.indexOfChild(imgButton) == 0) {
            imgButton.nextFocusLeftId = nextFocusLeftId
        }
        imgButton.nextFocusDownId = nextFocusDownId
    }

    fun getThemeColor(color: Int): Int {
        val typedValue = TypedValue()
        val theme = context.theme
        theme.resolveAttribute(color, typedValue, true)
        // When the attribute resolves to a resource, its id is passed to getColor; otherwise the
        // raw data is returned as the colour.
        val colorRes =
            if (typedValue.resourceId != 0) typedValue.resourceId else typedValue.data
        return if (typedValue.resourceId != 0) ContextCompat.getColor(context, colorRes) else colorRes
    }

    /**
     * Removes all the items currently in the layout.
     */
    fun clearItems() {
        mLayoutContainer.removeAllViews()
        items.clear()
    }

    /**
     * Returns the index of the currently selected menu item.
     */
    fun getSelectedItemPosition(): Int {
        return selectedPosition
    }

    override fun onClick(v: View) {
        if (v is Button) {
            // Every child is a Button created in addItemWithExtra and tagged with its item.
            val selectedItem = v.tag as ToolBarItem
            listener?.onItemClick(selectedItem.id, selectedItem.title)
        }
    }

    /**
     * Enable/disable all menu items.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // This is the last index, -1 for an empty bar, which skips the loop.
        val cnt = mLayoutContainer.childCount - 1
        if (cnt >= 0) {
            for (i in 0..cnt) {
                val v = mLayoutContainer.getChildAt(i)
                v.isEnabled = enabled
                v.isClickable = enabled
            }
        }
    }

    /**
     * Set a custom listener for menu item events.
     *
     * @param listener A [HorizontalToolBar.OnItemClickListener]
     * to attach to this toolbar.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Interface definition for a callback to be invoked when an item in the
     * view has been clicked.
     */
    interface OnItemClickListener {
        /**
         * Callback method to be invoked when an item in this view has been
         * clicked.
         *
         * @param itemId The id of the menu item
         * @param title The title of the menu item
         */
        fun onItemClick(itemId: Int, title: String)
    }

    /**
     * Set the currently selected menu item position.
     *
     * @param position The selected menu item position.
     */
    fun setSelection(position: Int) {
        // Reselecting the current position does nothing, so focus is not requested again.
        if (selectedPosition != position) {
            // getChildAt returns null for an out-of-range index, which skips restyling. Items is
            // indexed only after the child exists.
            val currentSelection =
                mLayoutContainer.getChildAt(selectedPosition) as Button?
            if (currentSelection != null) {
                currentSelection.setTextColor(
                    getThemeColor(android.R.attr.textColorSecondary)
                )
                // The text colour is always reset, but the collapsed icon is restored only when
                // one was given.
                if (items[selectedPosition].collapsedIcon > 0) {
                    currentSelection.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        AppCompatResources.getDrawable(
                            getContext(),
                            items[selectedPosition].collapsedIcon
                        ),
                        null,
                        null
                    )
                }
            }

            val selectedView = mLayoutContainer.getChildAt(position) as Button?
            if (selectedView != null) {
                if (items[position].expandedIcon > 0) {
                    selectedView.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        AppCompatResources.getDrawable(
                            getContext(),
                            items[position].expandedIcon
                        ),
                        null,
                        null
                    )
                }
                selectedView.setTextColor(resources.getColor(R.color.colorAccent))
                selectedView.requestFocus()
            }
            // This is stored even when no child exists at the position, so a later addItem at that
            // index is highlighted.
            selectedPosition = position
        }
    }
}

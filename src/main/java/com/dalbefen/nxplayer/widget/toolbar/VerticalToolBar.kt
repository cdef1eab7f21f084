/*
 * A vertical toolbar view that lays out buttons in two containers: a scrollable list of selectable
 * items and a fixed area whose buttons are not selectable. The add methods create each button and
 * store its ToolBarItem in the button's tag, which click handling and restyling read back later.
 * Main items are also kept in a list whose indices match their container's child indices, so
 * selection can work by position. A collapsed flag controls whether buttons show text and which
 * icons they use. A fold button, when enabled, flips that flag and restyles every button.
 */
package com.dalbefen.nxplayer.widget.toolbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.dalbefen.ffplayer.R
import java.util.ArrayList

class VerticalToolBar(private val mContext: Context, attrs: AttributeSet) : LinearLayout(mContext, attrs), View.OnClickListener {
    fun interface OnItemClickListener {
        fun onItemClick(id: Int, title: String)
    }

    /**
     * Holds main items only, in the same order as layoutContainer's children; fixed items live
     * only in their button tags.
     */
    private val items = ArrayList<ToolBarItem>()
    /**
     * Starts at 0, so the first setSelection call skips un-highlighting when the previous index is
     * 0.
     */
    private var selectedPosition = 0
    private lateinit var layoutContainer: LinearLayout
    private lateinit var layoutFixedContainer: LinearLayout
    private lateinit var scrollView: ScrollView
    private var itemClickListener: OnItemClickListener? = null
    private var collapsed = false
    private var foldable = false

    /**
     * Attributes must be read before initViews, because initViews checks foldable to decide
     * whether to add the fold button.
     */
    init {
        val array = mContext.obtainStyledAttributes(attrs, R.styleable.VerticalToolBar, 0, 0)
        // Attribute 0 is the collapsed state, attribute 1 whether a fold button is shown
        collapsed = array.getBoolean(0, false)
        foldable = array.getBoolean(1, false)
        array.recycle()
        initViews()
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.vertical_toolbar, this)
        layoutContainer = view.findViewById(R.id.layout_container)
        layoutFixedContainer = view.findViewById(R.id.layout_fixed_container)
        scrollView = view.findViewById(R.id.scrollview)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollView.isNestedScrollingEnabled = true
        }
        if (foldable) {
            addFixedItemByRes(R.id.action_fold, R.string.hide, R.drawable.ic_menu_unfold_more_grey, R.drawable.ic_menu_unfold_less_grey)
        }
    }

    /**
     * Restyles existing buttons after the collapsed flag changes; the casts hold because the add
     * methods put only Buttons, tagged with a ToolBarItem, in both containers.
     */
    private fun updateItemStyles() {
        for (i in 0 until layoutContainer.childCount) {
            val boundingBox = layoutContainer.getChildAt(i) as Button
            val item = boundingBox.tag as ToolBarItem
            // Collapsed buttons get equal padding on every side; expanded buttons get double
            // padding on the right. For example, a 16px dimension gives 16,16,16,16 when collapsed
            // and 16,16,32,16 when expanded.
            val painting = context.resources.getDimensionPixelSize(R.dimen.padding_large)
            if (collapsed) {
                boundingBox.setPadding(painting, painting, painting, painting)
                boundingBox.text = ""
            } else {
                boundingBox.setPadding(painting, painting, painting * 2, painting)
                boundingBox.text = item.title
            }
        }
        for (i in 0 until layoutFixedContainer.childCount) {
            val boundingBox = layoutFixedContainer.getChildAt(i) as Button
            val item = boundingBox.tag as ToolBarItem
            val spotting = context.resources.getDimensionPixelSize(R.dimen.padding_large)
            if (collapsed) {
                boundingBox.setPadding(spotting, spotting, spotting, spotting)
                boundingBox.text = ""
            } else {
                boundingBox.setPadding(spotting, spotting, spotting * 2, spotting)
                boundingBox.text = item.title
            }
            // Only fixed buttons swap icons by fold state; main buttons keep their icons, which
            // setSelection controls instead.
            val icon = AppCompatResources.getDrawable(context, if (collapsed) item.collapsedIcon else item.expandedIcon)
            boundingBox.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        }
    }

    fun getSelectedItemPosition(): Int {
        return selectedPosition
    }

    /**
     * Enables or disables only the main item buttons; fixed buttons, including the fold button,
     * are left as they are.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        for (i in 0 until layoutContainer.childCount) {
            val boundingBox = layoutContainer.getChildAt(i)
            boundingBox.isEnabled = enabled
            boundingBox.isClickable = enabled
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * Un-highlights the previous button with the secondary text colour and its collapsed icon,
     * then highlights the new one with the accent colour and its expanded icon. getChildAt returns
     * null for an index outside the child range, so such a position changes no button, but
     * selectedPosition is still stored.
     */
    fun setSelection(position: Int) {
        if (selectedPosition != position) {
            val boundingBox = layoutContainer.getChildAt(selectedPosition)
            if (boundingBox != null) {
                val button = boundingBox as Button
                button.setTextColor(getThemeColor(android.R.attr.textColorSecondary))
                // An icon resource of 0 or below means the item has no icon, so the current
                // drawable is kept.
                if (items[selectedPosition].collapsedIcon > 0) {
                    val icon = AppCompatResources.getDrawable(context, items[selectedPosition].collapsedIcon)
                    button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                }
            }
        }
        val boundingBox = layoutContainer.getChildAt(position)
        if (boundingBox != null) {
            val button = boundingBox as Button
            if (items[position].expandedIcon > 0) {
                val icon = AppCompatResources.getDrawable(context, items[position].expandedIcon)
                button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            }
            // Requesting focus moves keyboard or D-pad focus to the newly selected item.
            button.setTextColor(resources.getColor(R.color.colorAccent))
            button.requestFocus()
        }
        selectedPosition = position
    }

    /**
     * When no item has the given id, position stays 0 and the first item is selected.
     */
    fun setSelectionById(id: Int) {
        var position = 0
        for (i in items.indices) {
            if (items[i].id == id) {
                position = i
                break
            }
        }
        setSelection(position)
    }

    /**
     * A title resource of 0 produces an empty title rather than a resource lookup.
     */
    fun addFixedItemByRes(id: Int, titleRes: Int, collapsedIconRes: Int, expandedIconRes: Int) {
        if (titleRes != 0) addFixedItem(id, context.getString(titleRes), collapsedIconRes, expandedIconRes) else addFixedItem(id, "",
                collapsedIconRes, expandedIconRes)
    }

    fun addFixedItem(id: Int, title: String, collapsedIconRes: Int, expandedIconRes: Int) {
        val item = ToolBarItem(id, title, collapsedIconRes, expandedIconRes)
        // Fixed buttons are not added to items, so they can never be selected by position.
        val button = Button(mContext, null, android.R.attr.buttonBarButtonStyle)
        val spotting = context.resources.getDimensionPixelSize(R.dimen.padding_large)
        if (collapsed) {
            button.setPadding(spotting, spotting, spotting, spotting)
            button.text = ""
        } else {
            button.setPadding(spotting, spotting, spotting * 2, spotting)
            button.text = title
        }
        button.tag = item
        button.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        button.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.padding_normal)
        // collapsedIconRes decides whether any icon is shown, and the current state then picks
        // between the collapsed and expanded icon.
        if (collapsedIconRes > 0) {
            val icon: Drawable? = AppCompatResources.getDrawable(context, if (collapsed) collapsedIconRes else expandedIconRes)
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            button.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Medium)
        } else {
            button.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Medium)
        }
        button.setTextColor(getThemeColor(android.R.attr.textColorSecondary))
        button.setOnClickListener(this)
        button.isAllCaps = false
        // Copies the toolbar's own focus target as it is at the time the button is added; a later
        // change to the toolbar's value is not applied to this button.
        button.nextFocusDownId = nextFocusDownId
        layoutFixedContainer.addView(button)
    }

    fun addItemByRes(id: Int, textRes: Int, iconCollapsedRes: Int, iconExpandedRes: Int) {
        if (textRes != 0) addItem(id, context.getString(textRes), iconCollapsedRes, iconExpandedRes) else addItem(id, "", iconCollapsedRes,
                iconExpandedRes)
    }

    /**
     * Adding to items and then to layoutContainer keeps list indices equal to child indices, which
     * setSelection depends on.
     */
    fun addItem(id: Int, title: String, iconCollapsedRes: Int, iconExpandedRes: Int) {
        val item = ToolBarItem(id, title, iconCollapsedRes, iconExpandedRes)
        items.add(item)
        val button = Button(mContext, null, android.R.attr.buttonBarButtonStyle)
        val spotting = context.resources.getDimensionPixelSize(R.dimen.padding_large)
        if (collapsed) {
            button.setPadding(spotting, spotting, spotting, spotting)
            button.text = ""
        } else {
            button.setPadding(spotting, spotting, spotting * 2, spotting)
            button.text = title
        }
        button.tag = item
        button.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        button.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.padding_normal)
        if (iconCollapsedRes > 0) {
            // New main items always start with the collapsed icon, whatever the fold state,
            // because the expanded icon marks the selected item.
            val icon: Drawable? = AppCompatResources.getDrawable(context, iconCollapsedRes)
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            button.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Medium)
        } else {
            button.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Medium)
        }
        button.setTextColor(getThemeColor(android.R.attr.textColorSecondary))
        button.setOnClickListener(this)
        button.isAllCaps = false
        layoutContainer.addView(button)
        // Only the first main button takes the toolbar's left focus target, so pressing left from
        // the top item leaves the toolbar.
        if (layoutContainer.indexOfChild(button) == 0) button.nextFocusLeftId = nextFocusLeftId
        button.nextFocusDownId = nextFocusDownId
    }

    /**
     * Clicks on the fold button toggle the collapsed state. Other clicks select the item and
     * notify the listener. A fixed item other than the fold button is not in items, so indexOf
     * gives -1, and no main button is highlighted.
     */
    override fun onClick(view: View) {
        if (view is Button) {
            val item = view.tag as ToolBarItem
            if (item.id == R.id.action_fold) {
                collapsed = !collapsed
                updateItemStyles()
            } else {
                setSelection(items.indexOf(item))
                itemClickListener?.onItemClick(item.id, item.title)
            }
        }
    }

    /**
     * Resolves the theme attribute and follows references. A resourceId of 0 means the attribute
     * held a literal colour, which is returned from data. Otherwise the colour resource is looked
     * up.
     */
    fun getThemeColor(colorAttrResId: Int): Int {
        val typedValue = TypedValue()
        mContext.theme.resolveAttribute(colorAttrResId, typedValue, true)
        var colorRes = typedValue.resourceId
        if (colorRes == 0) return typedValue.data
        return ContextCompat.getColor(mContext, colorRes)
    }
}

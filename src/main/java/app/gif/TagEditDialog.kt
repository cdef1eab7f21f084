/*
 * Builds a dialog that lists the stored tags and lets the user reorder or remove them. The
 * constructor inflates the layout, sets a themed background, and puts a TagAdapter into the
 * recycler view. The adapter edits its own copy of the tags, writes the whole list back through
 * TagStorage after each change, and calls OnTagsChangedListener so the caller can reload. The OK
 * button has no listener.
 */
package app.gif

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.ThemeHelper
import app.media.ViewUtils
import com.dalbefen.ffplayer.R

class TagEditDialog(context: Context, callback: OnTagsChangedListener) {
    private val dialogBuilder: AlertDialog.Builder

    init {
        dialogBuilder = AlertDialog.Builder(context)
        val dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_edittags, null)
        // Resources.getColor with a Theme argument exists only from API 23 (M), so older versions
        // use the single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dialogLayout.setBackgroundColor(context.resources.getColor(ThemeHelper.getThemedResource(context, ThemeHelper.primaryColors)))
        } else {
            dialogLayout.setBackgroundColor(
                context.resources.getColor(
                    ThemeHelper.getThemedResource(context, ThemeHelper.primaryColors),
                    null
                )
            )
        }
        val recyclerView = dialogLayout.findViewById<RecyclerView>(R.id.recyclerview_tags)
        val adapter = TagAdapter(context, callback)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        dialogBuilder.setTitle(R.string.edittags)
        dialogBuilder.setView(dialogLayout)
            .setPositiveButton(R.string.ok, null)
    }

    /**
     * Creates a new dialog from the builder on each call, shown at 0.9 alpha.
     */
    fun show() {
        val dialog = dialogBuilder.create()
        ViewUtils.setDialogAlpha(dialog, 0.9f)
        dialog.show()
    }

    interface OnTagsChangedListener {
        fun onTagsChanged()
    }

    class TagAdapter(val context: Context, val callback: OnTagsChangedListener) :
        RecyclerView.Adapter<TagAdapter.TagViewHolder>() {
        /**
         * Copy of the stored tags loaded once; every move or removal saves the full list back.
         */
        private var tags: ArrayList<String>

        init {
            tags = ArrayList(TagStorage.loadTags(context))
        }

        fun getTags(): ArrayList<String> {
            return tags
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            val vh = TagViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.layout_tag_item, parent, false)
            )
            return vh
        }

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            val tag = tags[position]
            holder.textView.text = tag

            // The first row cannot move up and the last cannot move down, so those buttons are
            // disabled and shown greyed.
            if (position == 0) {
                holder.buttonMoveUp.isEnabled = false
                holder.buttonMoveUp.setImageResource(R.drawable.ic_menu_upward_grey)
            } else {
                holder.buttonMoveUp.isEnabled = true
                holder.buttonMoveUp.setImageResource(R.drawable.ic_menu_upward)
                // Example: the up button at position 2 swaps rows 1 and 2 and refreshes those two
                // rows.
                holder.buttonMoveUp.setOnClickListener { v ->
                    // Swap with the previous tag and persist the new order
                    val toDown = tags[position - 1]
                    tags[position - 1] = tags[position]
                    tags[position] = toDown
                    notifyItemRangeChanged(position - 1, 2)
                    TagStorage.saveTags(context, tags)
                    callback.onTagsChanged()
                }
            }

            // itemCount is the current list size, so this reflects removals that have already
            // happened.
            if (position == itemCount - 1) {
                holder.buttonMoveDown.isEnabled = false
                holder.buttonMoveDown.setImageResource(R.drawable.ic_menu_downward_grey)
            } else {
                holder.buttonMoveDown.isEnabled = true
                holder.buttonMoveDown.setImageResource(R.drawable.ic_menu_downward)
                holder.buttonMoveDown.setOnClickListener { v ->
                    // Swap with the next tag and persist the new order
                    val toUp = tags[position]
                    tags[position] = tags[position + 1]
                    tags[position + 1] = toUp
                    notifyItemRangeChanged(position, 2)
                    TagStorage.saveTags(context, tags)
                    callback.onTagsChanged()
                }
            }

            // Removal rebinds every row with notifyDataSetChanged, so later rows get their new
            // positions and button states.
            holder.buttonRemove.setOnClickListener { v ->
                tags.removeAt(position)
                notifyDataSetChanged()
                TagStorage.saveTags(context, tags)
                callback.onTagsChanged()
            }
        }

        override fun getItemCount(): Int {
            return tags.size
        }

        /**
         * Holds the tag text and the three action buttons of a row, looked up once when the holder
         * is created.
         */
        class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView
            val buttonMoveUp: ImageButton
            val buttonMoveDown: ImageButton
            val buttonRemove: ImageButton

            init {
                textView = itemView.findViewById(R.id.text_tag)
                buttonMoveUp = itemView.findViewById(R.id.button_moveup)
                buttonMoveDown = itemView.findViewById(R.id.button_movedown)
                buttonRemove = itemView.findViewById(R.id.button_remove)
            }
        }
    }
}

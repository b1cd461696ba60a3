/*
 * Builds a new popup list on each call, with one inflated row per item. The meta line is hidden
 * when it is null, and the check mark shows only for checked items. A tap dismisses the popup
 * before passing that row's position to onPick.
 */
package bypass.whitelist.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.isVisible
import bypass.whitelist.R

/** Выпадающий список под элементом-якорем; onPick получает индекс выбранной строки. */
object DropdownMenu {

    data class Item(val label: String, val meta: String?, val checked: Boolean)

    fun show(context: Context, anchor: View, items: List<Item>, onPick: (Int) -> Unit) {
        val inflater = LayoutInflater.from(context)
        val list = inflater.inflate(R.layout.popup_dropdown, null) as LinearLayout
        /**
         * The width follows the anchor, with a minimum of 1 px, so an anchor that has not been
         * laid out yet (width 0) still gives a usable popup. focusable true lets the popup take
         * key events such as Back.
         */
        val popup = PopupWindow(list, anchor.width.coerceAtLeast(1), ViewGroup.LayoutParams.WRAP_CONTENT, true)
        items.forEachIndexed { i, item ->
            val row = inflater.inflate(R.layout.popup_dropdown_row, list, false)
            row.findViewById<TextView>(R.id.rowLabel).text = item.label
            row.findViewById<TextView>(R.id.rowMeta).apply {
                text = item.meta
                isVisible = item.meta != null
            }
            row.findViewById<View>(R.id.rowCheck).isVisible = item.checked
            row.setOnClickListener {
                popup.dismiss()
                // i is the position in items, so callers map it back into their own list.
                onPick(i)
            }
            list.addView(row)
        }
        popup.showAsDropDown(anchor)
    }
}

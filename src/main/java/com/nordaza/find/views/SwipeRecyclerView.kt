/*
 * Lets each row slide sideways by scrolling its own content, which reveals its item_menu child.
 * dispatchTouchEvent records where the finger went down and which row it touched. isSwiping then
 * decides whether the gesture is horizontal; once it is, onInterceptTouchEvent takes the events
 * away from the children and onTouchEvent drags the row. On release the row snaps open or shut,
 * and a press that never moved goes through onTap to the adapter's listener.
 */
package com.nordaza.find.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.nordaza.find.R
import kotlin.math.abs

/**
 * 可侧滑的列表：横向滑动一行露出它的菜单(item_menu)，
 * 点击一行或它露出的菜单时回调Adapter实现的SwipeItemListener
 */
class SwipeRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    interface SwipeItemListener {
        fun onItemClick(position: Int)
        fun onItemMenuClick(position: Int)
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startScrollX = 0
    private var moved = false
    private var swiping = false

    // 手指按下的那一行
    private var touchedItem: View? = null

    // 菜单已打开的那一行
    private var openItem: View? = null

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = e.x
            downY = e.y
            moved = false
            swiping = false
            touchedItem = findChildViewUnder(e.x, e.y)
            startScrollX = touchedItem?.scrollX ?: 0
            // Pressing a different row, or empty space, first snaps the open row shut.
            if (openItem != touchedItem) closeMenu()
        }
        return super.dispatchTouchEvent(e)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return isSwiping(e) || super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val item = touchedItem ?: return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (isSwiping(e)) {
                // The offset is the scroll at press time plus the finger's leftward travel,
                // clamped to 0..menu width. For example, start 0, down at 300, now at 240 and menu
                // 120 gives 60.
                item.scrollTo((startScrollX + downX - e.x).toInt().coerceIn(0, menuWidth(item)), 0)
                return true
            }
            MotionEvent.ACTION_UP -> if (swiping) {
                // 滑过菜单一半时打开，否则收起
                openItem = if (item.scrollX > menuWidth(item) / 2) item else null
                item.scrollTo(if (openItem == item) menuWidth(item) else 0, 0)
                return true
            } else if (!moved) {
                onTap(item, e.x)
            }
        }
        return super.onTouchEvent(e)
    }

    private fun isSwiping(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_MOVE) {
            val dx = abs(e.x - downX)
            val dy = abs(e.y - downY)
            if (dx > touchSlop || dy > touchSlop) moved = true
            // A swipe begins only over a row, when horizontal travel beats both the slop and the
            // vertical travel while the list is idle. Once set, it lasts until the next press.
            if (!swiping && touchedItem != null && dx > touchSlop && dx > dy && scrollState == SCROLL_STATE_IDLE) {
                swiping = true
            }
        }
        return swiping
    }

    private fun onTap(item: View, x: Float) {
        val listener = adapter as? SwipeItemListener ?: return
        val position = getChildAdapterPosition(item)
        if (position == NO_POSITION) return
        if (item == openItem) {
            closeMenu()
            // e.x and item.right are both in list coordinates, so a tap within the menu's width
            // from the row's right edge counts as a menu click.
            if (x >= item.right - menuWidth(item)) listener.onItemMenuClick(position)
        } else {
            listener.onItemClick(position)
        }
    }

    private fun closeMenu() {
        openItem?.scrollTo(0, 0)
        openItem = null
    }

    /**
     * A row without item_menu gives width 0, so the clamp keeps it from sliding.
     */
    private fun menuWidth(item: View): Int = item.findViewById<View>(R.id.item_menu)?.width ?: 0
}

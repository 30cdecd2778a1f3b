/*
 * Lists the names from ringtoneNames as single-choice rows and tracks which row is chosen in
 * selectedIndex. A row click moves the choice: both affected rows are redrawn through
 * notifyItemChanged, and BellSelectListener is told the new position. On rebind, each row checks
 * its radio button only when it matches selectedIndex.
 */
package com.nordaza.find.adapters

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import com.nordaza.find.R
import com.nordaza.find.util.ringtoneNames

/**
 * 铃声列表适配器
 */
class RingBellAdapter(private val context: Context, initialIndex: Int, val callback: BellSelectListener) : RecyclerView.Adapter<RingBellAdapter.ViewHolder>() {
    /**
     * 铃声名字列表
     */
    private val bellNames: Array<String> = ringtoneNames

    /**
     * 当前选中的位置
     */
    private var selectedIndex = initialIndex

    /**
     * 创建item的ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.ring_bell_item, parent, false)
        val holder = ViewHolder(view)
        view.setOnClickListener (object : View.OnClickListener{
            override fun onClick(view: View?) {
                // layoutPosition is read at click time, so a recycled holder reports its current
                // row; clicking the already chosen row does nothing and fires no callback.
                if (selectedIndex != holder.layoutPosition){
                    // The old row is notified before the index changes, so its rebind sees a
                    // different index and unchecks its radio button.
                    notifyItemChanged(selectedIndex)
                    selectedIndex = holder.layoutPosition
                    notifyItemChanged(selectedIndex)
                    callback.onBellSelected(selectedIndex)
                }
            }
        })
        return holder
    }

    override fun getItemCount(): Int {
        return bellNames.size
    }

    /**
     * 绑定数据下标
     */
    override fun onBindViewHolder(viewholder: ViewHolder, position: Int) {
        viewholder.nameView.text = bellNames[position]
        // Only the row equal to selectedIndex is checked; an initialIndex outside 0 until size,
        // such as -1, leaves every row unchecked.
        viewholder.radioButton.isChecked = position == selectedIndex
    }

    interface BellSelectListener{
        /**
         * 选中某个铃声时的回调
         */
        fun onBellSelected(position: Int)
    }

    inner class ViewHolder(private val parent: View): RecyclerView.ViewHolder(parent){
        // 铃声名字
        val nameView: TextView = parent.findViewById<TextView>(R.id.tv_bell_name)!!
        // 单选框
        val radioButton: RadioButton = parent.findViewById<RadioButton>(R.id.radio_choose)!!

    }
}

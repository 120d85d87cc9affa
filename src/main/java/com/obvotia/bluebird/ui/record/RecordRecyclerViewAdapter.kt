/*
 * Lists recorded .bir files for a RecyclerView, building each row's name, date, size and rate from
 * the first 16 bytes of the file. A tap passes the item to the listener; a long press stores the
 * row's index in position and then lets the row open a context menu with rename, delete, export
 * and share entries. Rows live in mValues in insertion order, and removeItem, renameItem and
 * getItem act on the file at a given index.
 */
package com.obvotia.bluebird.ui.record

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotia.bluebird.R
import com.obvotia.bluebird.databinding.FragmentRecordBinding
import com.obvotia.bluebird.reverseBytes
import com.obvotia.bluebird.ui.record.record_item.RecordElement
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * [RecyclerView.Adapter] that displays recorded files as [RecordElement.RecordItem]s.
 */
class RecordRecyclerViewAdapter(
        private val dataFolder: File?,
        private val mListener: RecordFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<RecordRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list; an item's index here is its adapter position.
     */
    private var mValues: MutableList<RecordElement.RecordItem> = ArrayList()
    private val mOnClickListener: View.OnClickListener
    private val TAG = "RecordRecyclerViewAdapter"
    private var mPosition: Int = 0
    /**
     * Last long-pressed row, set just before its context menu opens.
     */
    var position: Int
        get() {
            return mPosition
        }
        set(value) {
            mPosition = value
        }

    init {
        // One shared listener; the item comes from the view's tag, set in onBindViewHolder.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as RecordElement.RecordItem
            // Notify the active callbacks interface that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val binding = FragmentRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mRecordNameView.text = item.name
        holder.mRecordDateView.text = item.date
        holder.mRecordSize.text = item.size.toString()
        holder.mRecordFrequency.text = item.frequency.toString()

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
            // Returning false leaves the long press unconsumed, so the view goes on to show its
            // context menu.
            setOnLongClickListener {
                this@RecordRecyclerViewAdapter.position = holder.absoluteAdapterPosition
                false
            }
        }


    }

    /**
     * Cleared here and set again in onBindViewHolder.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        holder.itemView.setOnLongClickListener(null)
        super.onViewRecycled(holder)
    }

    /**
     * Deletes the file on disk, then drops the row whether or not the delete succeeded.
     */
    fun removeItem(position: Int) {
        if(position >= itemCount) return
        mValues[position].file.delete()
        mValues.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Adds a row for file unless one with the same name exists; a file "a.bir" matches an item
     * named "a".
     */
    fun addItem(file: File) {
        var pos = 0

        for (item in mValues) {
            val name = item.name + ".bir"
            if (name == file.name) {
                break
            }
            pos++
        }
        // Check if the element is not exist
        if (pos == mValues.size) {
            val filename = file.nameWithoutExtension
            val stream = file.inputStream()
            val header = ByteArray(20)

            // Header fields: bytes 0-1 size, 4-7 whole seconds, 8-11 microseconds, 12-13 rate,
            // each read in ByteBuffer's default big-endian order and passed through reverseBytes.
            stream.read(header, 0, 16)
            stream.close()
            val buffer = java.nio.ByteBuffer.wrap(header)
            val size = buffer.getShort(0).reverseBytes()
            // Whole seconds plus microseconds over one million, e.g. 1000 and 500000 give 1000.5
            // s, which becomes 1000500 ms for the date.
            val seconds = buffer.getInt(4).reverseBytes() + (buffer.getInt(8).reverseBytes() / 1_000_000.0)

            val frequency = buffer.getShort(12).reverseBytes()

            val calendar = Calendar.getInstance().apply {
                timeInMillis = (seconds * 1000).toLong()
                timeZone = TimeZone.getDefault()
            }
            val date = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
                    .format(calendar.time)

            // The size short is taken as unsigned, so a raw value of -1 shows as 65535.
            mValues.add(RecordElement.RecordItem(
                    file,
                    filename,
                    date,
                    size.toUShort().toInt(),
                    frequency.toInt()))

            notifyItemInserted(pos)
        }
    }

    /**
     * Moves the file to <name>.bir in dataFolder; the row changes only when renameTo succeeds, and
     * false comes back for an out-of-range position or a failed rename.
     */
    fun renameItem(position: Int, name: String): Boolean {
        if(position >= itemCount) return false

        val newRecord = File("${dataFolder?.absolutePath}/$name.bir")
        if(mValues[position].file.renameTo(newRecord)) {
            mValues[position].file = newRecord
            mValues[position].name = name
            notifyItemChanged(position)
            return true
        }

        return false
    }

    fun getItem(position: Int): File {
        return mValues[position].file
    }

    inner class ViewHolder(binding: FragmentRecordBinding) : RecyclerView.ViewHolder(binding.root) {
        val mRecordNameView: TextView = binding.recordName
        val mRecordDateView: TextView = binding.recordDate
        val mRecordSize: TextView = binding.recordSize
        val mRecordFrequency: TextView = binding.recordFrequency
        val mView: View = binding.root

        /**
         * Adds the rename, delete, export and share entries each time this row's context menu
         * opens.
         */
        init {
            binding.root.setOnCreateContextMenuListener { menu, v, menuInfo ->
                menu?.add(0, R.id.menu_rename, 0, R.string.menu_rename)
                menu?.add(0, R.id.menu_delete, 0, R.string.menu_delete)
                menu?.add(0, R.id.menu_export, 0, R.string.menu_export)
                menu?.add(0, R.id.menu_share, 0, R.string.menu_share)
            }
        }

        override fun toString(): String {
            return super.toString() + " '" + mRecordNameView.text + "'"
        }
    }

}

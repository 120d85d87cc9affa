package com.obvotia.bluebird.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obvotia.bluebird.R

/**
 * View binding of fragment_record, one row of the record list.
 */
class FragmentRecordBinding(val root: LinearLayout) {
    val recordName: TextView = root.findViewById(R.id.record_name)
    val recordDate: TextView = root.findViewById(R.id.record_date)
    val recordSize: TextView = root.findViewById(R.id.record_size)
    val recordFrequency: TextView = root.findViewById(R.id.record_frequency)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentRecordBinding(inflater.inflate(R.layout.fragment_record, parent, attachToParent) as LinearLayout)
    }
}

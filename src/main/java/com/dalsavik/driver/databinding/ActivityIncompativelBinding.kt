package com.dalsavik.driver.databinding

import android.view.LayoutInflater
import android.widget.TextView
import com.dalsavik.driver.R

/** Liga o único view de activity_incompativel.xml, como o view binding o geraria. */
class ActivityIncompativelBinding private constructor(val root: TextView) {
    val textoIncompativel: TextView = root

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityIncompativelBinding(
            inflater.inflate(R.layout.activity_incompativel, null, false) as TextView
        )
    }
}

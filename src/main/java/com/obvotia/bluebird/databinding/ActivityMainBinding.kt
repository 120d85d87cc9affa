package com.obvotia.bluebird.databinding

import android.widget.LinearLayout

/**
 * View binding of activity_main. MainActivity declares it and sets its views up with findViewById.
 */
class ActivityMainBinding(val root: LinearLayout)

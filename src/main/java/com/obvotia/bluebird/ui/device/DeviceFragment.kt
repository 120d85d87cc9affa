package com.obvotia.bluebird.ui.device

/**
 * The two lists are index-aligned. Entry 0 pairs -1 with an empty label.
 */
private val freqValues = arrayListOf(-1, 100, 500, 1000, 2000, 4000, 5000, 10000)
private val freqTexts = arrayListOf("", "100", "500", "1000", "2000", "4000", "5000", "10000")

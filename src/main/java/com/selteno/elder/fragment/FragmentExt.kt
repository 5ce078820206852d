package com.selteno.elder.fragment

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library 28 Fragment has no requireView(): the view, or an error before it exists.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

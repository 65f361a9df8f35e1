package com.github.ixtavan.bifrostv.util

import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, frameId: Int) {
    supportFragmentManager.beginTransaction().replace(frameId, fragment).commit()
}

fun showSnackBar(view: View, message: String?, duration: Int) {
    Snackbar.make(view, message ?: "", duration).show()
}

/**
 * The support library's Fragment has no requireView; this one throws the same way when the view
 * is not created yet.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")

/*
 * Declares start(), the one method each presenter implements.
 */
package com.github.ixtavan.bifrostv

interface BasePresenter {
    fun start()
}

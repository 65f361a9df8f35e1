package com.github.ixtavan.bifrostv

/**
 * A screen of the MVP pairs; its presenter sets itself here when it is built.
 */
interface BaseView<T> {
    var presenter: T
}

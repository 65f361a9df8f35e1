/*
 * Shows a screen that only inflates the activity_packet layout and has no logic of its own.
 */
package com.github.ixtavan.bifrostv.packet

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.github.ixtavan.bifrostv.R

class PacketActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_packet)
    }
}

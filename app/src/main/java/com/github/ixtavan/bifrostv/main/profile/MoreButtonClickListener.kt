/*
 * Opens a row's options menu: items are enabled or hidden according to the row's profile and the
 * current service state, and a chosen item becomes one call on the adapter's item listener.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.view.View
import android.widget.PopupMenu
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Profile

internal class MoreButtonClickListener(
        private val adapter: ProfileListFragment.ProfileListAdapter,
        private val holder: ProfileListFragment.ViewHolder,
        private val profile: Profile
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The popup is anchored to the row's more button and built anew on each tap, so the state
        // it reads is the state at that moment.
        PopupMenu(holder.view.context, holder.moreBtn).apply {
            menuInflater.inflate(R.menu.item_options, menu)
            // Whether this row is the default profile, read once when the menu opens.
            val isSelected = profile.id == adapter.itemListener.getSelectedProfileId()
            // disable edit and delete buttons depending on the service state
            val editBtn = menu.findItem(R.id.option_edit)
            val removeBtn = menu.findItem(R.id.option_remove)
            // States 1, 3, 10 and 11 lock edit and remove for every profile, state 2 locks them
            // only for the default profile, and any other state leaves both enabled.
            when (adapter.itemListener.getServiceState()) {
                1, 3 -> {
                    editBtn.isEnabled = false
                    removeBtn.isEnabled = false
                }
                2 -> {
                    editBtn.isEnabled = !isSelected
                    removeBtn.isEnabled = !isSelected
                }
                10, 11 -> {
                    editBtn.isEnabled = false
                    removeBtn.isEnabled = false
                }
                else -> {
                    editBtn.isEnabled = true
                    removeBtn.isEnabled = true
                }
            }
            // hide unsupported items
            if (profile.protocol != "shadowsocks") {
                menu.findItem(R.id.ss_qr_code).isVisible = false
            }
            if (profile.protocol != "vmess") {
                menu.findItem(R.id.v2ng_qr_code).isVisible = false
            }
            // A raw profile also loses the bfv and ss QR items, whatever its protocol.
            if (profile.type == "raw") {
                // bfv QR code
                menu.findItem(R.id.bfv_qr_code)?.apply { isVisible = false }
                // ss QR code
                menu.findItem(R.id.ss_qr_code)?.apply { isVisible = false }
            }
            // Each item maps to one listener call, and the share types are 0 for the bfv QR code,
            // 1 for the ss QR code, 2 for the v2ng QR code, 3 for the clipboard and 4 for an
            // external file. Returning true marks the click as handled, and any other id falls
            // through to false.
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.option_edit -> {
                        adapter.itemListener.onEditProfileClick(profile)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.option_copy -> {
                        adapter.itemListener.onCopyProfileClick(profile)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.bfv_qr_code -> {
                        adapter.itemListener.onShareProfileClick(profile, 0)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.clipboard -> {
                        adapter.itemListener.onShareProfileClick(profile, 3)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.ss_qr_code -> {
                        adapter.itemListener.onShareProfileClick(profile, 1)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.v2ng_qr_code -> {
                        adapter.itemListener.onShareProfileClick(profile, 2)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.external_file -> {
                        adapter.itemListener.onShareProfileClick(profile, 4)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.option_remove -> {
                        adapter.itemListener.onRemoveProfileClick(profile)
                        return@setOnMenuItemClickListener true
                    }
                }
                false
            }
            show()
        }
    }
}

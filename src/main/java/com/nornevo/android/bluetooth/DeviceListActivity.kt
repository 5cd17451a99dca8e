/*
 * Shows the bonded Bluetooth devices as a list and returns the tapped one to the caller as result
 * extras under the companion's keys.
 */
package com.nornevo.android.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Lists the paired Bluetooth devices. A tap returns the device's name and address with RESULT_OK;
 * leaving without a choice returns RESULT_CANCELED.
 */
class DeviceListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so backing out before any tap reports RESULT_CANCELED.
        setResult(RESULT_CANCELED)
        // No adapter or no bonded set leaves the list empty.
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList().orEmpty()
        val listView = ListView(this)
        // Each label is the name, a newline, then the address; a device with no name shows as
        // null.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { "${it.name}\n${it.address}" })
        // The position indexes devices directly, since the labels were mapped from that list in
        // order.
        listView.setOnItemClickListener { _, _, position, _ ->
            val device = devices[position]
            setResult(RESULT_OK, Intent().putExtra(deviceNameKey, device.name)
                .putExtra(deviceAddressKey, device.address))
            finish()
        }
        setContentView(listView)
    }

    companion object {
        val deviceNameKey = "device_name"
        val deviceAddressKey = "device_address"
        val deviceSelectedKey = "device_selected"
    }
}

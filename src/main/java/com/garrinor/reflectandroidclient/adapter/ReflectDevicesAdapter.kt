/*
 * Holds the discovered Bonjour services in insertion order and shows each as one text row; the
 * activity fills the list with add and empties it with clear. A tapped row passes the service it
 * currently shows to the listener, and add keeps at most one entry per serviceName.
 */
package com.garrinor.reflectandroidclient.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.garrinor.reflectandroidclient.R
import com.github.druk.rx2dnssd.BonjourService

class ReflectDevicesAdapter(
        private val context: Context,
        private val listener: DeviceClickListener
) : RecyclerView.Adapter<ReflectDevicesAdapter.DeviceViewHolder>() {

    interface DeviceClickListener {
        fun onClicked(bonjourService: BonjourService?)
    }

    class DeviceViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    private val services = ArrayList<BonjourService>()

    /**
     * Resolving and querying may hand on the same service more than once; it is listed once.
     */
    fun add(bonjourService: BonjourService) {
        if (services.none { it.serviceName == bonjourService.serviceName }) {
            services.add(bonjourService)
            // The new entry is always last, so its position is size - 1: the third distinct
            // service is inserted at position 2.
            notifyItemInserted(services.size - 1)
        }
    }

    fun clear() {
        services.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val row = LayoutInflater.from(context).inflate(R.layout.reflect_device_row, parent, false) as TextView
        val holder = DeviceViewHolder(row)
        // The position is read from the holder at click time, so a recycled row reports the
        // service it currently shows.
        row.setOnClickListener { listener.onClicked(services[holder.adapterPosition]) }
        return holder
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.name.text = services[position].serviceName
    }

    override fun getItemCount(): Int = services.size
}

/*
 * Keeps one shared ReflectRemoteControl in its companion; createInstance builds it only while none
 * is stored, so later calls keep the first activity and log tag.
 */
package com.garrinor.reflectandroidclient.control

import com.garrinor.reflectandroidclient.ReflectActivity

class ReflectRemoteControl(
        private val reflectActivity: ReflectActivity?,
        private val logTag: String?
) {

    companion object {

        var instance: ReflectRemoteControl? = null

        fun createInstance(reflectActivity: ReflectActivity?, logTag: String?) {
            if (instance == null) {
                instance = ReflectRemoteControl(reflectActivity, logTag)
            }
        }
    }
}

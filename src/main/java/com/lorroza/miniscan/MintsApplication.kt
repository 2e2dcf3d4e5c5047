/*
 * Stores the application as the process-wide context, then starts analytics with the channel read
 * from manifest meta-data.
 */
package com.lorroza.miniscan

import android.app.Application
import android.content.Context

import app.services.AnalyticsInitializer
import com.lorroza.miniscan.utils.AppConfig

class MintsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, because getContext throws until app is set.
        app = this
        val channel = AppConfig[this, "UMENG_CHANNEL"]
        AnalyticsInitializer.preInit(this, channel)
        AnalyticsInitializer.init(this, channel)
    }

    companion object {
        private lateinit var app: MintsApplication

        fun getContext(): Context = app
    }
}

package com.dalsavik.driver

import android.app.Application
import androidx.work.Configuration

/**
 * As a Configuration.Provider, the app lets WorkManager start on demand at its first
 * getInstance, with no content provider to start it.
 */
class DalsavikApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

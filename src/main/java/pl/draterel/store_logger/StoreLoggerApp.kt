/*
 * Sets up the application process: it starts Log with this application as context, then registers
 * the two notification channels the app posts on, a low-importance "general" channel named after
 * the app and a high-importance one under AlarmNotifier.CHANNEL.
 */
package pl.draterel.store_logger

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import dagger.hilt.android.HiltAndroidApp
import unnamed.AlarmNotifier
import unnamed.Log

@HiltAndroidApp(Application::class)
class StoreLoggerApp : Hilt_StoreLoggerApp() {
    override fun onCreate() {
        super.onCreate()
        Log.init(this)
        // The registration's foreground notification and the alarms are posted on these channels.
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel again with an id that already exists leaves the existing channel as
        // the user set it, so both calls can run on every launch.
        manager.createNotificationChannel(NotificationChannel("general", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(AlarmNotifier.CHANNEL, getString(R.string.menu_alarms), NotificationManager.IMPORTANCE_HIGH))
    }
}

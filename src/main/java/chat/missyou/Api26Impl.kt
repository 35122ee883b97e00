/*
 * Gathers the API 26 platform calls that the activity and the call service use into one object, so
 * NotificationChannel, startForegroundService and typed getSystemService are each reached through
 * one small wrapper.
 */
package chat.missyou

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent

/**
 * Each wrapper forwards straight to the platform call; NotificationChannel and
 * startForegroundService exist only from API 26.
 */
internal object Api26Impl {
  fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
    return NotificationChannel(id, name, importance)
  }

  fun startForegroundService(activity: MainActivity, intent: Intent): ComponentName? = activity.startForegroundService(intent)

  fun getSystemService(service: CallForegroundService, serviceClass: Class<NotificationManager>) = service.getSystemService(serviceClass)
}

/*
 * Keeps the process in the foreground for the length of a call. The activity starts this service,
 * and on each start command it creates the low-importance "call" channel, builds an ongoing
 * notification and promotes itself to a foreground service. The activity stops it again when the
 * call ends.
 */
package chat.missyou

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Keeps the app in the foreground, with a notification, while a call lasts. */
class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = Api26Impl.createNotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW)
        // Creating a channel that already exists with the same values does nothing, so repeating
        // it on each start leaves one channel.
        Api26Impl.getSystemService(this, NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Call in progress")
            .setSmallIcon(R.drawable.ic_mic)
            .setOngoing(true)
            .build()
        // From API 29 the foreground type is passed as well, which declares the microphone use of
        // a call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The system does not restart the service if it is killed; the activity starts it again
        // for the next call.
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "call"
        const val NOTIFICATION_ID = 1
    }
}

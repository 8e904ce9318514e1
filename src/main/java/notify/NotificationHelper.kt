/*
 * Posts a learning reminder under a fixed id, so each call replaces the previous one. Tapping the
 * reminder reopens MainActivity, and a separate toast points the user to the system settings.
 */
package notify

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.ixlalio.dict.MainActivity
import com.ixlalio.dict.R

/** The learning reminder, on a channel of its own. */
object NotificationHelper {
    private const val CHANNEL_ID = "com.ixlalio.dict.learn"
    /**
     * The review notification uses 0x0001 in the tests, so this reminder sits beside it instead of
     * replacing it.
     */
    private const val NOTIFICATION_ID = 0x0002

    /**
     * Posts the reminder; tapping it opens MainActivity. showWarning makes it alert with sound,
     * vibration and high priority, otherwise it is quiet.
     */
    fun show(activity: Activity, title: String, subTitle: String, content: String, showWarning: Boolean) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating one that already exists keeps the
        // importance the user has, and a later call can only rename it, here to subTitle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, subTitle, NotificationManager.IMPORTANCE_HIGH))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and newer
        // Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val intent = PendingIntent.getActivity(activity, 0, Intent(activity, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(activity, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_small_icon)
            .setContentTitle(title)
            .setSubText(subTitle)
            .setContentText(content)
            .setContentIntent(intent)
            .setAutoCancel(true)
        // Below Android O the priority set here decides how intrusive the reminder is. From O on,
        // the channel's importance governs.
        if (showWarning) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_HIGH)
        } else {
            builder.setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW)
        }
        // Posting with the same id updates the shown reminder instead of adding another.
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    /** Asks the user to allow appName's notifications in the system settings. */
    fun showSettingsHint(context: Context, appName: String) {
        Toast.makeText(context, "请在系统设置中允许“$appName”的通知", Toast.LENGTH_LONG).show()
    }
}

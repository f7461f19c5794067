package app.valnovik.gps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * One-off, heads-up notification when a recording's goal is reached. It has a
 * channel of its own so it can alert while the recording channel stays silent.
 */
public final class GoalAlert {

    public static final String CHANNEL_ID = "valnovik_goal";
    private static final int NOTIFICATION_ID = 4822;

    private GoalAlert() {}

    public static void fire(Context context, String title, String text) {
        // Same rule as the recording notification: on Android 13+ only with POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "هدف فعالیت",
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        int icon = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_menu_mylocation)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, b.build());
    }
}

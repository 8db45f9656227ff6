/*
 * Checks for a newer app release in the background and posts at most one notification for each
 * release code. schedule registers a single 12-hour periodic job that needs a network connection.
 * Each run compares the latest release with this build and with the last code already notified,
 * stored in its own preferences file. A tap on the notification opens MainActivity with a flag
 * asking it to show the update.
 */
package de.velrerix.chroniva;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class UpdateCheckWorker extends Worker {
    public UpdateCheckWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // KEEP leaves an already scheduled job untouched, so calling this on every launch does not
        // restart the 12-hour period.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UpdateCheckWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(constraints).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("chroniva_app_updates",
                ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override public Result doWork() {
        try {
            AppUpdateManager.Release release = AppUpdateManager.readLatest();
            // A missing release, or a code no newer than this build's, ends the run successfully
            // without a retry.
            if (release == null || release.code <= BuildConfig.VERSION_CODE) return Result.success();
            Context context = getApplicationContext();
            SharedPreferences state = context.getSharedPreferences("chroniva_update", Context.MODE_PRIVATE);
            // notified_code is the highest code already announced; a code equal to or below it
            // ends the run, so each release notifies once.
            if (state.getInt("notified_code", 0) >= release.code) return Result.success();
            // Without notification permission on API 33 or newer the run ends quietly and
            // notified_code stays unchanged, so a later run posts the notice once the permission
            // is granted.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return Result.success();
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("chroniva_updates",
                    "Chroniva Mitteilungen", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(context, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("chroniva_show_update", true);
            PendingIntent pending = PendingIntent.getActivity(context, 11, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(context, "chroniva_updates")
                    .setSmallIcon(R.drawable.ic_chroniva).setContentTitle("Chroniva-Update verfügbar")
                    .setContentText("Version " + release.version + " ist bereit. Zum Installieren tippen.")
                    .setAutoCancel(true).setContentIntent(pending).build();
            manager.notify(2026, notification);
            // Recorded only after notify returns; an exception before this point makes the run
            // retry.
            state.edit().putInt("notified_code", release.code).apply();
            return Result.success();
        } catch (Exception ignored) {
            // Any failure, including reading the release, asks WorkManager to retry this run
            // later.
            return Result.retry();
        }
    }
}

/*
 * A WorkManager worker whose doWork does no work and always reports success.
 */
package de.velrerix.chroniva;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ClockWorker extends Worker {
    public ClockWorker(Context context, WorkerParameters params) { super(context, params); }
    @NonNull @Override public Result doWork() { return Result.success(); }
}

/*
 * Shows a local notification through JobScheduler. schedule serializes the notification to JSON
 * with Gson and stores it in the job extras under its id. onStartJob rebuilds the notification and
 * shows it unless the Unity activity has window focus. The job is marked finished right away and
 * is not retried.
 */
package com.ea.scrabble.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

/**
 * The service that is associated with job scheduler
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NotificationJobService extends JobService {
    public static void schedule(StackableNotification notification, long delay, Context context) {
        ComponentName component = new ComponentName(context, NotificationJobService.class);
        // The job id is the notification id, so scheduling the same id again replaces the earlier
        // job, and cancelling by that id finds it.
        JobInfo.Builder builder = new JobInfo.Builder(notification.getId(), component);
        //Minimum latency is set 1 sec before the deadline.
        builder.setMinimumLatency(delay - 1000);
        // With a delay of 60000 ms the job may run between 59000 and 60000 ms from now.
        builder.setOverrideDeadline(delay);
        if(notification != null) {
            PersistableBundle hackBundle = new PersistableBundle();
            Gson gsonObject = new Gson();
            String gsonString = gsonObject.toJson(notification);
            hackBundle.putString(StackableNotification.KEY, gsonString);
            builder.setExtras(hackBundle);
        }
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle hackBundle = params.getExtras();
        Gson g = new Gson();
        StackableNotification notification = g.fromJson(hackBundle.getString(StackableNotification.KEY), StackableNotification.class);
        // isShown is set on the new copy rebuilt from JSON, not on an object held in memory
        // elsewhere.
        notification.isShown = true;
        if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.hasWindowFocus()) {
            Log.d("SynergyID", "onStartJob(): activity has focus, not showing notification");
        } else {
            Log.d("SynergyID", "onStartJob(): notification shown");
            NotificationManagerHelper.issue(this, notification);
        }
        // Passing false reports the work as done and asks for no retry.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped early is not rescheduled.
        return false;
    }
}

/*
 * Tests of local notifications. NotificationManagerHelper schedules each StackableNotification as
 * a JobScheduler job whose id comes from a counter, and caches it by that id.
 * NotificationJobService posts the notification when its job runs, unless the game has focus.
 * NotificationReceiver handles show, open and delete actions, and it saves the cache on shutdown
 * and reschedules from it on boot. The helper caches a static context, so startGame forces it to
 * the new activity and then cancels everything, which leaves each test with an empty cache, no
 * jobs and ids starting at 0.
 */
package com.ea.scrabble.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ea.scrabble.TestHost;
import com.ea.scrabble.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Activity activity;
    private JobScheduler jobs;
    private NotificationManager shown;

    /** The helper keeps the context it found when its class was loaded, by an earlier test. */
    private static void loadedWith(Context context) throws Exception {
        // Writes the helper's private static sContext by reflection, and passing null reproduces a
        // process in which no activity was created before the helper loaded.
        Field field = NotificationManagerHelper.class.getDeclaredField("sContext");
        field.setAccessible(true);
        field.set(null, context);
    }

    @Before
    public void startGame() throws Exception {
        activity = TestHost.launchGame();
        loadedWith(activity);
        NotificationManagerHelper.cancelAllNotifications();
        NotificationManagerHelper.createNotificationChannel();
        jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        shown = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Runs the main looper until idle so the receiver has handled the broadcast before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JobParameters paramsOf(JobInfo job) {
        // Fills in only the job id and its extras; the other constructor arguments are null, zero
        // or fixed flags.
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, true, false, false, null, null, null);
    }

    @Test
    public void scheduleNotificationSchedulesJobsWithCountingIds() {
        // Two calls get ids 0 and 1 in order. The delay becomes each job's maximum execution
        // delay, and the cache is looked up by job id.
        NotificationManagerHelper.scheduleNotification(60000, "Your move", "Play QUIZ");
        NotificationManagerHelper.scheduleNotification(120000, "Reminder", "Come back");

        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(2, pending.size());
        assertEquals(0, pending.get(0).getId());
        assertEquals(1, pending.get(1).getId());
        assertEquals(60000, pending.get(0).getMaxExecutionDelayMillis());
        assertEquals("Reminder", NotificationManagerHelper.getNotificationCache().get(1).getTitle());
    }

    @Test
    public void jobShowsTheNotificationOnlyWithoutGameFocus() {
        NotificationManagerHelper.scheduleNotification(60000, "Your move", "Play QUIZ");
        JobInfo job = jobs.getPendingJob(0);
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);

        // With the game as current activity and focused, onStartJob still returns true but posts
        // nothing.
        UnityPlayer.currentActivity = activity;
        TestHost.focus(activity, true);
        assertTrue(service.onStartJob(paramsOf(job)));
        assertEquals(0, shadowOf(shown).size());

        // Once focus is lost, the same job posts notification 0 with the title and message. The
        // message is also used as big text, with the custom push icon drawable and the local
        // channel.
        TestHost.focus(activity, false);
        service.onStartJob(paramsOf(job));
        Notification notification = shadowOf(shown).getNotification(0);
        assertEquals("Your move", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play QUIZ", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Play QUIZ", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("icon_pushnotification_custom", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(NotificationManagerHelper.CHANNEL_ID_LOCAL, notification.getChannelId());
    }

    @Test
    public void receiverShowsOpensAndDeletes() {
        // With no current activity the receiver always posts. SHOW posts the notification and
        // caches it under its own id 5.
        UnityPlayer.currentActivity = null;
        StackableNotification notification = new StackableNotification(5, System.currentTimeMillis())
                .setTitle("Title").setMessage("Message");

        broadcast(NotificationReceiver.Action.SHOW.newIntent(notification));
        assertEquals("Title", shadowOf(shown).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(NotificationManagerHelper.getNotificationCache().get(5));

        // OPEN starts the game activity from the application context, cancels the posted
        // notification and drops it from the cache.
        broadcast(NotificationReceiver.Action.OPEN.newIntent(notification));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, shadowOf(shown).size());
        assertNull(NotificationManagerHelper.getNotificationCache().get(5));

        broadcast(NotificationReceiver.Action.SHOW.newIntent(notification));
        // DELETE after a new SHOW clears both the posted notification and the cache entry, the
        // same as OPEN does but without starting anything.
        broadcast(NotificationReceiver.Action.DELETE.newIntent(notification));
        assertEquals(0, shadowOf(shown).size());
        assertNull(NotificationManagerHelper.getNotificationCache().get(5));
    }

    @Test
    public void receiverIgnoresIntentWithoutNotification() {
        UnityPlayer.currentActivity = null;
        // An intent carrying no notification is ignored, so nothing is posted and nothing is
        // cached.
        broadcast(NotificationReceiver.Action.SHOW.newIntent());

        assertEquals(0, shadowOf(shown).size());
        assertEquals(0, NotificationManagerHelper.getNotificationCache().size());
    }

    @Test
    public void cancelAllEmptiesCacheStopsJobsAndRestartsIds() {
        // cancelAll must empty the cache, cancel pending jobs and remove posted notifications,
        // even ones issued directly.
        NotificationManagerHelper.scheduleNotification(90000, "Your turn", "1");
        NotificationManagerHelper.scheduleNotification(300000, "Tile bag low", "2");
        NotificationManagerHelper.issue(activity, NotificationManagerHelper.getNotificationCache().get(0));

        NotificationManagerHelper.cancelAllNotifications();
        assertEquals(0, NotificationManagerHelper.getNotificationCache().size());
        assertEquals(0, jobs.getAllPendingJobs().size());
        assertEquals(0, shadowOf(shown).size());

        // The counter restarts as well, so the next schedule takes id 0 again.
        NotificationManagerHelper.scheduleNotification(60000, "Three", "3");
        assertEquals("Three", NotificationManagerHelper.getNotificationCache().get(0).getTitle());
    }

    @Test
    public void gameSchedulesInAProcessThatAndroidStartedForAJob() throws Exception {
        NotificationManagerHelper.scheduleNotification(60000, "Your move", "Play QUIZ");
        JobInfo job = jobs.getPendingJob(0);
        // Keeps the job but empties the cache, so the service below has only the job's extras to
        // build the notification from.
        NotificationManagerHelper.cancelAllNotifications();

        // Android starts the process for the job: the helper loads before the game's activity.
        loadedWith(null);
        // With no activity and a null helper context the service still posts. Launching the game
        // afterwards gives scheduling a usable context again, and the test then expects exactly
        // one pending job.
        UnityPlayer.currentActivity = null;
        Robolectric.setupService(NotificationJobService.class).onStartJob(paramsOf(job));
        assertEquals("Your move", shadowOf(shown).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        TestHost.launchGame();
        NotificationManagerHelper.scheduleNotification(60000, "Next turn", "Play");
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    /** A new process after a reboot: nothing cached, nothing scheduled. */
    private void reboot() {
        // Empties the cache and every job but leaves the saved preferences, which is what survives
        // across a reboot.
        NotificationManagerHelper.cancelAllNotifications();
        jobs.cancelAll();
    }

    @Test
    public void rebootReschedulesWhatIsStillToComeOnce() {
        // Two future notifications are scheduled, and one already in the past is put straight into
        // the cache under id 9.
        NotificationManagerHelper.scheduleNotification(60000, "Your move", "Play QUIZ");
        NotificationManagerHelper.scheduleNotification(60000, "Hi, there", "Your turn, QUIZ");
        long now = System.currentTimeMillis();
        NotificationManagerHelper.getNotificationCache().put(9, new StackableNotification(9, now - 1000).setTitle("Past").setMessage("gone"));

        // Shutdown saves the cache and boot reschedules from the save. Only the two future entries
        // come back, with ids, titles and messages intact, commas included; the past one is
        // dropped.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        reboot();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(2, pending.size());
        // Each rescheduled job waits only for the time left: 60000 ms minus what has passed since
        // scheduling, which must land in (55000, 60000].
        long delay = pending.get(0).getMaxExecutionDelayMillis();
        assertTrue(String.valueOf(delay), delay > 55000 && delay <= 60000);
        assertEquals("Your move", NotificationManagerHelper.getNotificationCache().get(0).getTitle());
        assertEquals("Play QUIZ", NotificationManagerHelper.getNotificationCache().get(0).getMessage());
        assertEquals("Hi, there", NotificationManagerHelper.getNotificationCache().get(1).getTitle());
        assertEquals("Your turn, QUIZ", NotificationManagerHelper.getNotificationCache().get(1).getMessage());

        // They fire; the next boot has nothing left to schedule.
        reboot();
        // Boot uses up the save, so a second boot without a new shutdown schedules nothing.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, jobs.getAllPendingJobs().size());
    }

    @Test
    public void cancelledNotificationsStayCancelledAfterAReboot() {
        NotificationManagerHelper.scheduleNotification(60000, "Your move", "Play QUIZ");
        // An explicit save followed by cancelAll and then shutdown must leave nothing to
        // reschedule, so the cancelled notification does not return after boot.
        NotificationManagerHelper.SaveNotificationsCache();
        NotificationManagerHelper.cancelAllNotifications();

        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        reboot();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, jobs.getAllPendingJobs().size());
    }

    @Test
    public void quickBootActionsSaveAndLoadToo() {
        NotificationManagerHelper.scheduleNotification(60000, "Your move", "Play QUIZ");

        // The quick-boot power-off action saves just as shutdown does, and the test checks the
        // "NOTIFICATIONS" preferences count 1 under "SIZE".
        broadcast(new Intent("com.htc.intent.action.QUICKBOOT_POWEROFF"));
        SharedPreferences saved = activity.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);
        assertEquals(1, saved.getInt("SIZE", 0));
        reboot();
        // The quick-boot power-on action reschedules the single saved notification and resets the
        // saved "SIZE" to 0.
        broadcast(new Intent("com.htc.intent.action.QUICKBOOT_POWERON"));

        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(0, saved.getInt("SIZE", 0));
    }
}

/*
 * Schedules, shows, cancels and persists local notifications for the app, all through static
 * state. scheduleNotification takes the next id from a counter and caches the notification under
 * that id. On Android 8.0 and newer it delivers through NotificationJobService; below that it sets
 * an AlarmManager broadcast to NotificationReceiver. issue builds and posts the visible
 * notification. Across restarts, SaveNotificationsCache and SaveNotifications turn the cache into
 * pending delays in the "NOTIFICATIONS" preferences, and LoadNotifications schedules them again.
 * The channels needed from 8.0 on are created when the class loads.
 */
package com.ea.scrabble.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.util.SparseArray;

import com.ea.scrabble.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationManagerHelper {
    /**
     * Notification icons resource names
     */
    public static final String ICON_SMALL = "icon_pushnotification_custom";
    public static final String ICON_LARGE = "app_icon";

    /**
     * Channel ids created in createNotificationChannel; issue posts only on the local one.
     */
    public static final String CHANNEL_ID_LOCAL = "com_ea_scrabble_notification_channel_local";
	public static final String CHANNEL_ID_REMOTE = "com_ea_scrabble_notification_channel_remote";

    private static final String LOG_TAG = "LocalNotes";

    /**
     * Read once from UnityPlayerNativeActivity.mActivity when the class loads, so it is null if
     * that is not set yet. LoadNotifications and issue then fill it in from the context they are
     * given, so it is set once a notification has been shown or loaded.
     */
    private static Context sContext = null;
    /**
     * Fallbacks built from the class-load context; getAlarmManager and getNotificationManager
     * return them only when they are passed a null context.
     */
    private static AlarmManager sAlarmManager = null;
    private static NotificationManagerCompat sNotificationManager = null;
    /**
     * Next notification id. It is read and then incremented for each scheduled notification, and
     * cancelAllNotifications resets it to 0.
     */
    private static int sNotificationId = 0;
    /**
     * Pending notifications keyed by id. scheduleNotification fills it, cancel removes entries one
     * at a time, and SaveNotificationsCache reads it.
     */
    private static SparseArray<StackableNotification> sNotificationCache = new SparseArray<>();

    private static AlarmManager getAlarmManager(Context context) {
        if(context == null) {
            return sAlarmManager;
        }
        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }
    private static NotificationManagerCompat getNotificationManager(Context context) {
        if(context == null) {
            return sNotificationManager;
        }
        return NotificationManagerCompat.from(context);
    }

    static {
        sContext = UnityPlayerNativeActivity.mActivity;
        sAlarmManager = (sContext == null) ? null : (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
        sNotificationManager = (sContext == null) ? null : NotificationManagerCompat.from(sContext);

        // An SDK level above N_MR1 means API 26 (Android 8.0) or newer, where notifications need a
        // channel and delivery uses JobScheduler rather than AlarmManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        {  //Device is running 8.0 or newer
        	createNotificationChannel();
        }
    }

    private NotificationManagerHelper() {
        // Static-only utility; the private constructor throws, so no instance can be made.
        throw new AssertionError();
    }

    public static SparseArray<StackableNotification> getNotificationCache() {
        return sNotificationCache;
    }

    /**
     * Overload that uses sContext. While sContext is still null, getIconId returns 0 and the null
     * context is passed on to the scheduling calls.
     */
    public static void scheduleNotification(long delayMillis, String title, String message) {
        scheduleNotification(delayMillis, title, message, sContext);
    }
    /**
     * Creates and schedules single Local Notification
     *
     * @param delayMillis   The delay in milliseconds
     * @param title         Notification title
     * @param message       Notification message
     */
    public static void scheduleNotification(long delayMillis, String title, String message, Context context) {
        // Schedule notification
        long fireTime = System.currentTimeMillis() + delayMillis;
        Log.d(LOG_TAG, String.format(Locale.ENGLISH, "scheduleNotification(): current time = %d, fire time = %d",
                System.currentTimeMillis(),
                fireTime));

        // fireTime is wall-clock time, kept in the cache only for saving; with now at 1000000 and
        // a 5000 ms delay it is 1005000. Delivery itself uses the relative delay. The id is read
        // before the counter is incremented, so the first notification gets 0.
        StackableNotification localNotification = new StackableNotification(sNotificationId++, fireTime)
                .setIconId(getIconId(context))
                .setTitle(title)
                .setMessage(message);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        {  //Device is running 8.0 or newer
            NotificationJobService.schedule(localNotification, delayMillis, context);
        }
        else
        {
	        // The alarm uses time since boot, which changes to the wall clock do not move.
	        // ELAPSED_REALTIME does not wake a sleeping device, so delivery may wait until the
	        // device wakes.
	        long fireTimeAbsolute = SystemClock.elapsedRealtime() + delayMillis;
	        AlarmManager manager = getAlarmManager(context);
	        // The request code is the notification id and FLAG_UPDATE_CURRENT is set, so
	        // scheduling the same id again updates the pending broadcast's extras, and cancel
	        // looks it up by the same id.
	        manager.set(AlarmManager.ELAPSED_REALTIME,
	                fireTimeAbsolute,
	                PendingIntent.getBroadcast(context,
	                        localNotification.getId(),
	                        NotificationReceiver.Action.SHOW.newIntent(localNotification),
	                        PendingIntent.FLAG_UPDATE_CURRENT));
        }
        
        // The notification is cached under its id on both delivery paths, so cancel and the save
        // methods can see it.
        sNotificationCache.put(localNotification.getId(), localNotification);
    }

    /**
     * Method to show notification to user
     */
    public static void issue( Context context, StackableNotification stackableNotification) {
        // If the class-load read found no context, the caller's context fills sContext in.
        if(sContext == null){
            sContext = context;
        }
        // Every notification is posted on the local channel, which is created at class load on 8.0
        // and newer.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_LOCAL);

        // Small icon. The only thing required to show the Notification.
        notificationBuilder.setSmallIcon(stackableNotification.getIconId());
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // Tapping the notification launches the app
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage( context.getPackageName() );
            // Request code 0 and flags 0 give every notification the same launch PendingIntent.
            notificationBuilder.setContentIntent( PendingIntent.getActivity(context, 0, launchIntent, 0) );
        } else {
            // Below 8.0, open and delete go back to NotificationReceiver as broadcasts keyed by
            // the notification id.
            notificationBuilder.setContentIntent( PendingIntent.getBroadcast(context,
                    stackableNotification.getId(),
                    NotificationReceiver.Action.OPEN.newIntent(stackableNotification),
                    PendingIntent.FLAG_UPDATE_CURRENT) );
            notificationBuilder.setDeleteIntent( PendingIntent.getBroadcast(context,
                    stackableNotification.getId(),
                    NotificationReceiver.Action.DELETE.newIntent(stackableNotification),
                    PendingIntent.FLAG_UPDATE_CURRENT) );
        }
        // Setting default option for LED, Vibration and Sound notification
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Title
        notificationBuilder.setContentTitle(stackableNotification.getTitle());
        // Message
        notificationBuilder.setContentText(stackableNotification.getMessage());
        // Ticker text
        notificationBuilder.setTicker(stackableNotification.getMessage());
        // Setting style for notification
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(stackableNotification.getTitle())
                .bigText(stackableNotification.getMessage()));

        // Id 0 is used for every notification, so each new one replaces the one showing before,
        // and cancel removes it with the same id.
        getNotificationManager(context).notify(0, notificationBuilder.build());
    }

    /**
     * Removes all scheduled notifications and removes them from notification list
     */
    public static void cancelAllNotifications() {
        // Each pass cancels the entry at index 0, and cancel removes it from the cache, so the
        // loop ends when the cache is empty.
        while(sNotificationCache.size() > 0) {
            cancel(sContext, sNotificationCache.valueAt(0));
        }
        // Ids restart from 0 once nothing is pending.
        sNotificationId = 0;
        getNotificationManager(sContext).cancelAll();
        // The saved cache goes too, so a later save at shutdown does not bring the entries back.
        if (sContext != null) {
            sContext.getSharedPreferences("CASHED_NOTIFICATIONS", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Cancels scheduled notification
     *
     * @param stackableNotification     The local notification
     */
    public static void cancel(Context context, StackableNotification stackableNotification) {
    	// Clears the notification that is showing, since all of them are posted with id 0, before
    	// removing the scheduled deliveries.
    	getNotificationManager(context).cancel(0);
        // We need to cancel all scheduled actions
        NotificationReceiver.Action[] actions = NotificationReceiver.Action.values();
        for (NotificationReceiver.Action action : actions) {
            // Get the broadcast placed in AlarmManager
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    stackableNotification.getId(),
                    action.newIntent(),
                    PendingIntent.FLAG_NO_CREATE);
            // If broadcast still exists, then cancel it in AlarmManager
            if (pendingIntent != null) {
                getAlarmManager(context).cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
        // From 8.0 on the notification is scheduled as a job under its id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(stackableNotification.getId());
        }
        sNotificationCache.remove(stackableNotification.getId());
    }

    /**
     * Returns notification icon
     */
    private static int getIconId(Context context) {
        // Returns 0 when the context is null or the drawable name is not found, because
        // getIdentifier gives 0 for an unknown name.
        int icon_id = 0;
        if(context == null) {
            Log.d(LOG_TAG, "getIconId() failed. context=null");
            icon_id = 0;
        }
        else {
            icon_id = context.getResources().getIdentifier(ICON_SMALL, "drawable", context.getPackageName());
            Log.d(LOG_TAG, "getIconId = " + icon_id);
        }
        return icon_id;
    }

    /**
     * Writes "CASHED_NOTIFICATIONS" as SIZE plus NOTIFICATION_i = "fireTime,title,message", with
     * fireTime as absolute wall-clock time. Title and message are URI-encoded, so a comma in them
     * does not split the entry; SaveNotifications passes them on and LoadNotifications decodes them.
     */
    public static void SaveNotificationsCache()
    {
        // Returns without writing when there is no context or nothing is pending, so an empty
        // cache leaves the entries saved earlier in place.
        if(sContext == null){
            Log.d(LOG_TAG, "Cant save NotificationCache! Context is null");
            return;
        }
        if(sNotificationCache.size() < 1){
            Log.d(LOG_TAG, "Nothing to save NotificationCache! sNotificationCache.size() = "+String.valueOf(sNotificationCache.size()));
            return;
        }

        SharedPreferences settings = sContext.getSharedPreferences("CASHED_NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Old entries are cleared first, so a smaller cache leaves no stale NOTIFICATION_i keys
        // behind.
        editor.clear();
        editor.putInt("SIZE", sNotificationCache.size());

        // Entries are numbered by cache position from 0 to size-1, not by notification id, which
        // matches how the readers loop up to SIZE.
        for(int i =0; i < sNotificationCache.size(); i++) {
            StackableNotification item = sNotificationCache.valueAt(i);
            // A notification firing at 1005000 and titled "Hi, you" is stored as
            // 1005000,Hi%2C%20you, followed by a comma and the encoded message.
            String localNotificationDescription = String.valueOf(item.getFireTime()) + "," + Uri.encode(item.getTitle()) + "," + Uri.encode(item.getMessage());
            editor.putString("NOTIFICATION_" + String.valueOf(i), localNotificationDescription);
        }
        editor.commit();
        Log.d(LOG_TAG, "TrySaveNotificationCache comlited");
    }
    /**
     * Reads the "NOTIFICATIONS" store written by SaveNotifications, where the first field is a
     * delay taken at save time, schedules each entry again with that delay, then empties the store.
     */
    public static void LoadNotifications(Context context)
    {
        if(sContext == null){
            sContext = context;
            Log.d(LOG_TAG, "sContext is null");
        }
        if(sNotificationCache == null){
            Log.d(LOG_TAG, "Cant load NotificationCache! sNotificationCache is null");
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A missing store reads as size 0, and the method returns before anything is scheduled or
        // cleared.
        int cash_size = settings.getInt("SIZE", 0);
        if(cash_size == 0){
            Log.d(LOG_TAG, "Nothing to load ! cash_size = 0");
            return;
        }
        for(int i=0;i < cash_size; i++){
            String localNotificationDescription = settings.getString("NOTIFICATION_" + String.valueOf(i), null);
            // Missing keys, and entries that do not split into exactly three fields, are skipped.
            if (localNotificationDescription == null) continue;
            String[] LocalNotificationParameters = localNotificationDescription.split(",");
            if (LocalNotificationParameters.length != 3) continue;
            // The stored delay becomes delayMillis, so an entry of 4000 fires about four seconds
            // after loading. Long.parseLong throws if the first field is not a number.
            scheduleNotification(Long.parseLong(LocalNotificationParameters[0]),
                    Uri.decode(LocalNotificationParameters[1]), Uri.decode(LocalNotificationParameters[2]), context);
        }
        // Clearing the store afterwards keeps a second load from scheduling the same entries
        // again.
        editor.clear().commit();
        Log.d(LOG_TAG, "TryLoadNotificationCache comlited");
    }

    /**
     * Refreshes the wall-clock cache from memory when anything is pending, then turns each saved
     * fire time that is still ahead into a delay from now and writes those delays to
     * "NOTIFICATIONS" for LoadNotifications.
     */
    public static void SaveNotifications(Context context)
    {
        if(sNotificationCache.size() != 0) SaveNotificationsCache();

        SharedPreferences settings = context.getSharedPreferences("CASHED_NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int cash_size = settings.getInt("SIZE", 0);
        // With no saved cache it returns without touching "NOTIFICATIONS", so any earlier delay
        // list stays.
        if(cash_size == 0){
            Log.d(LOG_TAG, "Nothing to clear ! cash_size = 0");
            return;
        }
        List<Long> delayMillisArray = new ArrayList<Long>();
        List<String> titleArray = new ArrayList<String>();
        List<String> messageArray = new ArrayList<String>();

        for(int i=0;i < cash_size; i++){
            String localNotificationDescription = settings.getString("NOTIFICATION_" + String.valueOf(i), null);
            if (localNotificationDescription == null) continue;
            String[] LocalNotificationParameters = localNotificationDescription.split(",");
            if (LocalNotificationParameters.length != 3) continue;
            // Times already past are dropped: a fire time 3000 ms ago gives -3000 and is skipped,
            // while one 5000 ms ahead is kept as a delay of about 5000.
            if(Long.parseLong(LocalNotificationParameters[0]) - System.currentTimeMillis() < 0) continue;

            delayMillisArray.add(Long.parseLong(LocalNotificationParameters[0]) - System.currentTimeMillis());
            titleArray.add(LocalNotificationParameters[1]);
            messageArray.add(LocalNotificationParameters[2]);
        }

        SharedPreferences settings_not = context.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_not = settings_not.edit();

        // When every saved time has passed, it returns before clearing, so "NOTIFICATIONS" keeps
        // whatever it already held.
        if(delayMillisArray.size() <= 0){
            Log.d(LOG_TAG, "All notifications was showed! Nothing to save");
            return;
        }

        editor_not.clear();
        editor_not.putInt("SIZE", delayMillisArray.size());

        for(int i=0;i<delayMillisArray.size(); i++){
            // Entries are renumbered from 0 over the kept ones, so the skipped past entries leave
            // no gaps.
            String localNotificationDescription = String.valueOf(delayMillisArray.get(i)) + "," + titleArray.get(i) + "," + messageArray.get(i);
            editor_not.putString("NOTIFICATION_" + String.valueOf(i), localNotificationDescription);
        }

        editor_not.commit();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel() {
    	// Each channel is created in its own try block, so a failure on the first does not stop
    	// the second. If sContext is null, the service lookup throws and the error is printed.
    	try
    	{
	        String channelID = CHANNEL_ID_LOCAL;
	        CharSequence channelName = "Scrabble events";
	        String description = "Scrabble local notifications";
	        int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
	
	        NotificationChannel mChannel = new NotificationChannel(channelID, channelName, importance);
	        mChannel.setDescription(description);
	        mChannel.enableLights(true);
	        mChannel.setLightColor(Color.RED);
	        mChannel.enableVibration(true);
	        // The pattern is in milliseconds and alternates off and on, starting with a 100 ms
	        // wait before the first vibration.
	        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
	
	        NotificationManager notificationManager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.createNotificationChannel(mChannel);
	    }
        catch ( Exception e)
        {
        	System.out.println(e.toString());
        }
    	
    	try
    	{
	        String channelID = CHANNEL_ID_REMOTE;
	        CharSequence channelName = "Scrabble notifications";
	        String description = "Scrabble remote notifications";
	        int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
	
	        NotificationChannel mChannel = new NotificationChannel(channelID, channelName, importance);
	        mChannel.setDescription(description);
	        mChannel.enableLights(true);
	        mChannel.setLightColor(Color.RED);
	        mChannel.enableVibration(true);
	        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
	
	        NotificationManager notificationManager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.createNotificationChannel(mChannel);
	    }
        catch ( Exception e)
        {
        	System.out.println(e.toString());
        }
    }
}

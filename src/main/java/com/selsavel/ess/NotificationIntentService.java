/*
 * Builds and posts the system notifications that NotificationEventReceiver requests.
 * createIntentStartNotificationService stores the title, text and record id in static fields and
 * in intent extras. onHandleIntent runs one intent at a time on the IntentService worker thread.
 * It reloads the fields from the extras, then dispatches on the action to an employee builder that
 * opens DetailActivity or a manager builder that opens ApproveActivity. Each notification gets a
 * random id and a delete intent back to the receiver, and the wake lock taken by
 * startWakefulService is released whatever the outcome.
 */
package com.selsavel.ess;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import java.util.Random;

public class NotificationIntentService extends IntentService
{
    /**
     * The two start actions must equal NotificationEventReceiver's strings. EXTRA_MESSAGE carries
     * the record id into this service and on into the opened activity, and EXTRA_TYPE tells that
     * activity E or M.
     */
    private static final String
            ACTION_START_Employee = "ACTION_START_Employee",
            ACTION_START_Manager = "ACTION_START_Manager",
            ACTION_DELETE = "ACTION_DELETE",
            EXTRA_TYPE = "TYPE",
            EXTRA_MESSAGE = "Message",
            EXTRA_TITLE = "TITLE",
            EXTRA_CONTENT = "CONTENT";

    private static final int
            NOTIFICATION_ID = 1;

    /**
     * These are static, so they hold the values from the latest
     * createIntentStartNotificationService call. mContext stays set across intents and is the
     * context used for PendingIntents and for NotificationManager.
     */
    private static Context mContext;
    private static String mTitle, mContent,mRID;
    private static String mgroup;

    public NotificationIntentService()
    {
        // The name passed to IntentService labels its worker thread.
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * Copies the values into the static fields and into extras; rid fills both mgroup and mRID.
     * The action passed in picks the builder in onHandleIntent.
     */
    public static Intent createIntentStartNotificationService(Context context,String title ,String content,String actionmanager, String rid)
    {
        mContext = context;
        mTitle = title;
        mContent = content;
        mgroup = rid;
        mRID = rid;
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(actionmanager);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_MESSAGE, rid);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            String action = intent.getAction();
            // A poll can bring both lists before the first intent is handled: each keeps its own values.
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                mTitle = intent.getStringExtra(EXTRA_TITLE);
                mContent = intent.getStringExtra(EXTRA_CONTENT);
                mRID = intent.getStringExtra(EXTRA_MESSAGE);
            }
            if (ACTION_START_Employee.equals(action))
            {
                processStartNotificationEmployee();
            }
            // This is not chained to the employee test. An employee action still reaches this
            // test, matches neither manager nor delete, and so each action runs exactly one
            // builder.
            if (ACTION_START_Manager.equals(action))
            {
                processStartNotificationManager();
            }
            else if (ACTION_DELETE.equals(action))
            {
                processDeleteNotification(intent);
            }
        }
        finally
        {
            // Runs even when building throws, so the wake lock taken by startWakefulService is
            // released.
            NotificationEventReceiver.completeWakefulIntent(intent);
        }
    }


    /**
     * Returns 1000 to 9998, since nextInt(8999) yields 0 to 8998. The result serves as both
     * notification id and request code, so two equal draws would replace the earlier notification.
     */
    private static int getRandomNumber() {

        Random r = new Random( );
      return r.nextInt(8999) + 1000;

    }

    /**
     * Carries only ACTION_DELETE and no extras, so onHandleIntent leaves the static fields as they
     * are and routes it to processDeleteNotification.
     */
    public static Intent createIntentDeleteNotification(Context context)
    {
        Intent	 intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);

        return intent;
    }




    private void processDeleteNotification(Intent intent)
    {
    }

    /**
     * Tapping the notification opens DetailActivity with the record id and type E.
     */
    private void processStartNotificationEmployee()
    {


        // build notification
        int randNum=getRandomNumber();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent resultIntent = new Intent(mContext, DetailActivity.class);
        resultIntent.putExtra(EXTRA_MESSAGE, mRID);
        resultIntent.putExtra(EXTRA_TYPE, "E");

        // The random request code keeps each contentIntent separate. With a fixed code,
        // FLAG_UPDATE_CURRENT would rewrite the extras of one shared PendingIntent, and every
        // notification would open the latest record.
        PendingIntent contentIntent = PendingIntent
                .getActivity(mContext, randNum, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

         // Auto-cancel removes it on tap. It uses a blue light 500 ms on and 500 ms off, the
         // default vibration and the default notification sound.
         android.support.v4.app.NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.alert)
                .setContentTitle(mTitle)
                .setContentText(mContent)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setLights(Color.BLUE, 500, 500)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSound(soundUri);

        // Swiping it away broadcasts ACTION_DELETE_NOTIFICATION to NotificationEventReceiver.
        notification.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(mContext));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        // The same random number serves as the notification id, so each poll result shows as its
        // own entry.
        notificationManager.notify(randNum, notification.build());
    }


    /**
     * Works like the employee builder, except that a tap opens ApproveActivity with type M.
     */
    private void processStartNotificationManager()
    {


        // build notification
        int randNum=getRandomNumber();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent resultIntent = new Intent(mContext, ApproveActivity.class);
        resultIntent.putExtra(EXTRA_MESSAGE, mRID);
        resultIntent.putExtra(EXTRA_TYPE, "M");

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, randNum, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.support.v4.app.NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.alert)
                .setContentTitle(mTitle)
                .setContentText(mContent)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setLights(Color.BLUE, 500, 500)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSound(soundUri);

        notification.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(mContext));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(randNum, notification.build());
    }

    /**
     * Alternate employee builder: the text joins content and record id with no separator. A tap
     * opens ActivityStart through a TaskStackBuilder with request code 0, and the notification id
     * is a separate random draw.
     */
    private void processStartNotificationEmployee1()
    {
        NotificationCount.setPendingNotificationsCount( NotificationCount.getPendingNotificationsCount());

        NotificationCompat.Builder notification = new android.support.v4.app.NotificationCompat.Builder(this);


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap b = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


        notification.setContentTitle(mTitle)
                .setAutoCancel(true)
                .setContentText(mContent+""+mRID)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLights(Color.BLUE, 500, 500)

                .setSmallIcon(R.drawable.alert)
                .setLargeIcon(b)
                .setSound(soundUri);


        Intent notifyIntent = new Intent(mContext, ActivityStart.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntent(notifyIntent);

        notification.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));



        notification.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        NotificationManager  notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(getRandomNumber(), notification.build());
    }



    /**
     * Alternate manager builder with an expanded inbox view. With a pending count of 3 the big
     * title reads "You have 3 request", followed by the title and content lines. The count is also
     * set as the badge number, and notifications with the same record id share a group through
     * mgroup.
     */
    private void processStartNotificationManager1()
    {
        int randNum = getRandomNumber();
        int nc=NotificationCount.getPendingNotificationsCount();
        NotificationCount.setPendingNotificationsCount(nc);


        NotificationCompat.Builder notification = new android.support.v4.app.NotificationCompat.Builder(this);

        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();


        // Sets a title for the Inbox style big view
        inboxStyle.setBigContentTitle("You have " +  nc + " request");
inboxStyle.addLine(mTitle);
inboxStyle.addLine(mContent);


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        Bitmap b = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


        int color = getColor(mContext, R.color.colorAccent);


        notification.setContentTitle(mTitle)
                .setAutoCancel(true)
                .setContentText(mContent)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setStyle(inboxStyle)
                .setNumber( NotificationCount.getPendingNotificationsCount())
                .setLights(Color.BLUE, 500, 500)

                .setSmallIcon(R.drawable.alert)
                .setGroup(mgroup)
                .setLargeIcon(b)
                .setSound(soundUri);


        Intent notifyIntent = new Intent(mContext, DetailActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntent(notifyIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this builder
        // shares one content PendingIntent.
        notification.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));




        notification.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        NotificationManager  notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id is a new random draw, not randNum.
        notificationManager.notify(getRandomNumber(), notification.build());
    }
    /**
     * From API 23 (M) this uses ContextCompat.getColor; below that it uses the single-argument
     * Resources.getColor.
     */
    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }



}

/*
 * Polls an HTTP service on a repeating wake-up alarm and turns its answer into system
 * notifications. setupAlarm schedules a broadcast back to this receiver. On that start action,
 * onReceive builds the poll address from stored credentials and runs GetUpdatesAsyncTask. Its
 * onPostExecute hands the first employee row and the first manager row to
 * NotificationIntentService through startWakefulService, then asks the server to mark each row
 * read with DeleteNotificationAsyncTask. The delete action, fired when a notification is
 * dismissed, forwards a delete intent to the same service. Both tasks read the connectionClass
 * field, which checkData and deleteNotification set before starting them.
 */
package com.selsavel.ess;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    /**
     * The first two strings tag this receiver's own broadcasts. The last two tell
     * NotificationIntentService which kind of notification to build, and must equal its constants
     * of the same names.
     */
    private static final String
            ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE",
            ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION",
            ACTION_START_Employee = "ACTION_START_Employee",
            ACTION_START_Manager = "ACTION_START_Manager";
    /**
     * AlarmManager.setRepeating reads this value as milliseconds, so the alarm is asked to repeat
     * every 2000 ms. On newer platform levels repeating alarms are inexact and may arrive later.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_SECONDS =2000;

    /**
     * onReceive starts whatever this holds once its action branch has run. In the start branch the
     * async task assigns it only later, in onPostExecute, after that check has passed.
     */
    Intent serviceIntent = null;

    /**
     * Schedules an RTC_WAKEUP alarm that first fires now and broadcasts the start action to this
     * receiver. The PendingIntent has the same request code and action each time, so calling this
     * again replaces the earlier alarm instead of adding a second one.
     */
    public static void setupAlarm(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()), NOTIFICATIONS_INTERVAL_IN_SECONDS, alarmIntent);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // An alarm tick only starts a poll; the notification itself is started later from
        // GetUpdatesAsyncTask.onPostExecute.
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action))
        {
            Log.i(getClass().getSimpleName(), "onReceive from alarm, starting notification service");
            checkData(context);
        }
        else if (ACTION_DELETE_NOTIFICATION.equals(action))
        {
            Log.i(getClass().getSimpleName(), "onReceive delete notification action, starting notification service to handle delete");

            // A dismissed notification built with getDeleteIntent arrives here, and the service
            // receives this intent with ACTION_DELETE.
            serviceIntent = NotificationIntentService.createIntentDeleteNotification(context);
        }
        if (serviceIntent != null)
        {
            // startWakefulService holds a wake lock until the service calls completeWakefulIntent,
            // so the device stays awake while the intent is handled.
            startWakefulService(context, serviceIntent);
        }
    }

    /**
     * Returns the given instant in epoch milliseconds; the Calendar round trip adds no offset, so
     * the first trigger is the moment setupAlarm runs.
     */
    private static long getTriggerAt(Date now)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);

        return calendar.getTimeInMillis();
    }

    private static PendingIntent getStartPendingIntent(Context context)
    {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // Request code 0 is shared with getDeleteIntent, but the actions differ, so the two
        // PendingIntents stay distinct.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Both notification builders in NotificationIntentService attach this broadcast as the intent
     * fired when the user dismisses a notification.
     */
    public static PendingIntent getDeleteIntent(Context context)
    {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void checkData(Context c) {
        // These assignments must come before execute, because GetUpdatesAsyncTask reads
        // connectionClass from the enclosing receiver.
        sharedData = new SharedClass(MyApplicationContext.getAppContext());
        connectionClass = new ConnectionClass(MyApplicationContext.getAppContext());

        // The password is percent-encoded by Uri.encode so characters such as & or = stay inside
        // the ICNUM value; the login is appended unchanged.
        String NOTIFY_URL = "https://hr-service.example/EssService.asmx/ZHR_ESS_SEND_NOTIF_MOB?PERNR=" + sharedData.getUserLogin() + "&ICNUM=" + Uri.encode(sharedData.getPassword());

        new GetUpdatesAsyncTask(c).execute(NOTIFY_URL);
    }


    ConnectionClass connectionClass;
    SharedClass sharedData;

    /**
     * Fetches the poll response in the background, then on the main thread turns at most one row
     * from each list into a notification.
     */
    private class GetUpdatesAsyncTask extends AsyncTask<Object, Void, Object> {
        private ProgressDialog mDialog;
        private Context mContext;
        private HttpURLConnection urlConnection;


        public GetUpdatesAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(Object... URL) {

            StringBuilder data = new StringBuilder();
            LoginClass  loginClass = new LoginClass();
            try {
                String yourURL = URL[0].toString();

                // validates the address before requesting it
                URL url = new URL(yourURL);
                StringBuilder r = connectionClass.getResult(yourURL);

                if (r != null) {
                    return r.toString();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {

                try {
                    JSONObject obj = new JSONObject(result.toString());

                    // Both arrays are required: getJSONArray throws JSONException when either key
                    // is missing or not an array, so a response lacking LIST_M shows no employee
                    // notification either.
                    JSONArray LIST_E = obj.getJSONArray("LIST_E");
                    JSONArray LIST_M = obj.getJSONArray("LIST_M");

                    if(LIST_E!=null && LIST_E.length() > 0)
                    {
                        // Only index 0 is used. The title becomes ABS_TYPE_S, a space and BEGDA,
                        // and the text becomes M_ACTION_S; a missing field throws and skips the
                        // rest.
                        JSONObject row = LIST_E.getJSONObject(0);
                        String ZID = row.getString("ZID");
                        String ABS_TYPE_S = row.getString("ABS_TYPE_S");
                        String M_ACTION_S = row.getString("M_ACTION_S");
                        String BEGDA = row.getString("BEGDA");
                        String fullDesc=ABS_TYPE_S +" " + BEGDA;
                        serviceIntent = NotificationIntentService.createIntentStartNotificationService(mContext,fullDesc,M_ACTION_S,ACTION_START_Employee,ZID);
                        startWakefulService(mContext, serviceIntent);
                        // Sends this row's ZID with tag E to the read endpoint straight after the
                        // service is started, without waiting for the notification to appear.
                        deleteNotification(ZID,"E");
                    }



                    if(LIST_M!=null && LIST_M.length() > 0) {
                        JSONObject row = LIST_M.getJSONObject(0);
                        String ZID = row.getString("ZID");
                        String ABS_TYPE_S = row.getString("ABS_TYPE_S");
                        String ENAME = row.getString("ENAME");
                        // For a manager row the employee name is the title and the absence type is
                        // the text; the service opens ApproveActivity for it.
                        serviceIntent = NotificationIntentService.createIntentStartNotificationService(mContext, ENAME, ABS_TYPE_S, ACTION_START_Manager, ZID);
                        startWakefulService(MyApplicationContext.getAppContext(), serviceIntent);
                        deleteNotification(ZID,"M");
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

        }


    }
    /**
     * Sends ZID and the list tag, E or M, to the read endpoint. It also reassigns sharedData and
     * connectionClass, which any task still running reads as well.
     */
    private void deleteNotification(String ZID,String WHO) {

        sharedData = new SharedClass(MyApplicationContext.getAppContext());
        connectionClass = new ConnectionClass(MyApplicationContext.getAppContext());

        String NOTIFY_URL = "https://hr-service.example/EssService.asmx/ZHR_ESS_SET_NOTIF_READ?ZID=" + ZID + "&WHO=" + WHO;

        new DeleteNotificationAsyncTask(this).execute(NOTIFY_URL);
    }

    /**
     * Fetches the same way as GetUpdatesAsyncTask. The response only decides whether DONE contains
     * x, and neither outcome leads to further work.
     */
    private class DeleteNotificationAsyncTask extends AsyncTask<Object, Void, Object> {
        private ProgressDialog mDialog;

        private HttpURLConnection urlConnection;
        private NotificationEventReceiver mContext;


        public DeleteNotificationAsyncTask(NotificationEventReceiver context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(Object... URL) {

            StringBuilder data = new StringBuilder();
            LoginClass  loginClass = new LoginClass();
            try {
                String yourURL = URL[0].toString();
                // validates the address before requesting it
                URL url = new URL(yourURL);
                StringBuilder r = connectionClass.getResult(yourURL);

                if (r != null) {
                    return r.toString();
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {

                try {
                    JSONObject obj = new JSONObject(result.toString());

                    // A missing DONE key raises JSONException, which is only logged.
                    String DONE = obj.getString("DONE").toLowerCase();
                    if (DONE.contains("x")) {
                        // nothing to do on success
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

        }


    }
}

/*
 * Drives the notification path end to end: the boot broadcast or opening ActivityStart schedules a
 * repeating alarm, its broadcast reaches NotificationEventReceiver, which starts
 * NotificationIntentService, and the service fetches the signed-in user's unread items from the
 * server and posts notifications. The tests seed requests on the HrServer through the same calls
 * the app makes, sign in as the manager, run one poll by hand, and inspect the posted
 * notifications, their texts and the intents behind tapping and dismissing them. AsyncTasks are
 * made synchronous before each test, so one idle of the main looper ends a poll.
 */
package com.selsavel.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends JobTest {

    /** The receiver's tasks run at once, so that a poll is over when the main looper is idle. */
    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Each call takes the next started-service intent off the application's record, giving null
     * once none are left, which ends poll's loop.
     */
    private Intent nextService() {
        return shadowOf((Application) context).getNextStartedService();
    }

    /** The broadcast that the polling alarm sends. */
    private Intent alarmBroadcast() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The repeat interval is checked too: the poll alarm must fire every 2000 ms.
        assertEquals(2000, alarm.getIntervalMs());
        // The alarm's PendingIntent keeps the broadcast intent it will send; its action and target
        // receiver are what the tests compare.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void pollingStartsAtBootAndWhenTheAppOpens() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run and schedule the alarm before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent poll = alarmBroadcast();
        assertEquals("ACTION_START_NOTIFICATION_SERVICE", poll.getAction());
        assertEquals(NotificationEventReceiver.class.getName(), poll.getComponent().getClassName());

        // Clearing the recorded alarms makes the next check prove that opening the start screen
        // schedules the alarm again by itself.
        alarms().getScheduledAlarms().clear();
        Robolectric.buildActivity(ActivityStart.class).setup();
        assertEquals("ACTION_START_NOTIFICATION_SERVICE", alarmBroadcast().getAction());
    }

    /**
     * Delivers the alarm's broadcast to a new receiver, as a device does for each broadcast (Robolectric
     * keeps one), and hands every service intent that it starts to the service.
     */
    private void poll() {
        new NotificationEventReceiver().onReceive(context,
                new Intent(context, NotificationEventReceiver.class).setAction("ACTION_START_NOTIFICATION_SERVICE"));
        // Runs what the receiver posted to the main thread, so its service starts are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService without running the service, so the service is built
        // here and handed each started intent.
        NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class).create().get();
        for (Intent started = nextService(); started != null; started = nextService()) {
            service.onHandleIntent(started);
        }
    }

    /** A request of the manager's, decided by their own manager, and the employee's, waiting for the manager. */
    private String[] decidedAndWaiting() throws Exception {
        // The manager files a type 0300 request, and OTHER, the manager's own manager, approves it
        // with action 01.
        String own = createRequest(MANAGER, MANAGER_ICNUM, "0300", "20261201", "20261202");
        call("ZHR_ESS_APPROVE_REQUEST?PERNR=" + OTHER + "&ICNUM=" + OTHER_ICNUM + "&ZID=" + own + "&M_ACTION=01&M_NOTE=");
        // The employee's type 0100 request goes to MANAGER from the seed data, so it waits for the
        // manager.
        String waiting = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0100", "20261220", "20261222");
        // Signed in as the manager, a poll sees both the manager's decided request and the one
        // awaiting the manager's decision.
        signIn(MANAGER, MANAGER_ICNUM, OTHER);
        return new String[]{own, waiting};
    }

    /**
     * Finding by content title makes the checks independent of the order the notifications were
     * posted in.
     */
    private static Notification titled(List<Notification> shown, String title) {
        for (Notification notification : shown) {
            if (title.equals(shadowOf(notification).getContentTitle())) {
                return notification;
            }
        }
        throw new AssertionError("no notification titled " + title);
    }

    @Test
    public void pollPostsTheEmployeesAndTheManagersNotificationOnce() throws Exception {
        String[] ids = decidedAndWaiting();
        poll();
        List<Notification> shown = posted();
        // The decided request shows under its type and start date with the decision as text; the
        // waiting one under the employee's name with the leave type.
        assertEquals(2, shown.size());
        Notification employee = titled(shown, "Sick leave 2026-12-01");
        assertEquals("Approved", shadowOf(employee).getContentText());
        // Tapping opens the manager's own request as type E and the employee's request as type M.
        Intent opensOwn = shadowOf(employee.contentIntent).getSavedIntent();
        assertEquals(ids[0], opensOwn.getStringExtra(DetailActivity.EXTRA_MESSAGE));
        assertEquals("E", opensOwn.getStringExtra(DetailActivity.EXTRA_TYPE));
        Notification manager = titled(shown, "Ahmed Saleh");
        assertEquals("Annual leave", shadowOf(manager).getContentText());
        Intent opensWaiting = shadowOf(manager.contentIntent).getSavedIntent();
        assertEquals(ids[1], opensWaiting.getStringExtra(DetailActivity.EXTRA_MESSAGE));
        assertEquals("M", opensWaiting.getStringExtra(DetailActivity.EXTRA_TYPE));

        // The poll must have marked both items as sent, so the server lists none unread and a
        // second poll leaves the count at two.
        JSONObject unread = call("ZHR_ESS_SEND_NOTIF_MOB?PERNR=" + MANAGER + "&ICNUM=" + MANAGER_ICNUM);
        assertEquals(0, unread.getJSONArray("LIST_E").length() + unread.getJSONArray("LIST_M").length());
        poll();
        assertEquals(2, posted().size());
    }

    @Test
    public void tappingTheManagersNotificationOpensTheApprovalAndSaveRecordsTheDecision() throws Exception {
        String waiting = decidedAndWaiting()[1];
        poll();
        // The manager's notification must open ApproveActivity with the waiting request.
        Intent tapped = shadowOf(titled(posted(), "Ahmed Saleh").contentIntent).getSavedIntent();
        assertEquals(ApproveActivity.class.getName(), tapped.getComponent().getClassName());
        ApproveActivity approve = Robolectric.buildActivity(ApproveActivity.class, tapped).setup().get();
        // With tasks running at once, one idle finishes the approval screen's detail load.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ahmed Saleh", text(approve, R.id.txtEmpName));
        assertEquals("Annual leave", text(approve, R.id.txtActionType));
        assertEquals("2026-12-20", text(approve, R.id.txtFromDate));
        assertEquals("Family visit", text(approve, R.id.txtNotes));
        assertEquals("21.50", text(approve, R.id.txtTotal));

        ((RadioButton) approve.findViewById(R.id.btnNotAgree)).setChecked(true);
        ((TextView) approve.findViewById(R.id.txtMNotes)).setText("Busy week");
        // Saving with Not agree and a note must finish the screen and record Declined, read back
        // through the employee's request details.
        approve.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(approve.isFinishing());
        assertEquals("Declined", call("ZHR_ESS_REQUEST_DETAILS?PERNR=" + EMPLOYEE + "&ICNUM=" + EMPLOYEE_ICNUM
                + "&ZID=" + waiting).getJSONArray("LIST").getJSONObject(0).getString("M_ACTION_S"));
    }

    @Test
    public void dismissingHandsDeleteToTheService() throws Exception {
        decidedAndWaiting();
        poll();
        // Broadcasting a notification's delete intent, as the system does on dismiss, must start
        // the service with ACTION_DELETE.
        Intent dismissed = shadowOf(posted().get(0).deleteIntent).getSavedIntent();
        context.sendBroadcast(dismissed);
        // Lets the receiver handle the broadcast and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_DELETE", started.getAction());
    }
}

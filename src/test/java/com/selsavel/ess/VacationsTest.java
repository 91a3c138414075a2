/*
 * Robolectric tests drive the app's vacation screens against the HR service reached through
 * JobTest's helpers. The screens covered are the launcher's list of the user's own requests, the
 * detail screen with its cancel button, the new-request form and the manager's approval screen.
 * Each test seeds requests with createRequest or direct call(...) requests, builds the activities,
 * clicks as a user would, and checks the views and toasts. Where a test saves or removes
 * something, it also asks the service what it now answers. Results arrive later, so tests wait
 * with waitFor, and they reset ShadowToast where only a fresh toast tells two outcomes apart.
 */
package com.selsavel.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VacationsTest extends JobTest {

    /**
     * The launcher's first fragment is taken to be the list. A non-null adapter marks the end of
     * its first load, so callers can read rows straight away.
     */
    private VacationsListFragment openList(ActivityStart activity) throws Exception {
        final VacationsListFragment list = (VacationsListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> list.getListAdapter() != null);
        return list;
    }

    /**
     * Adapter items are expected to be Maps keyed by column name, and the request id sits under
     * "ID". A row of any other type would fail the cast.
     */
    private static Object id(ListAdapter rows, int position) {
        return ((Map<?, ?>) rows.getItem(position)).get("ID");
    }

    @Test
    public void launcherListsMyRequestsWithoutHourlyTypesOrderedById() throws Exception {
        // Four requests are seeded, but only two rows are expected further down: the ones made
        // with the 0410 and 0510 codes must not appear in the list.
        String annual = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0100", "20261220", "20261222");
        createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0410", "20261223", "20261223");
        String sick = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0300", "20261201", "20261202");
        createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0510", "20261224", "20261224");

        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        assertEquals("Vacations", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The launcher is expected to offer exactly one tab.
        assertEquals(1, tabs.getTabCount());
        assertEquals("My requests", tabs.getTabAt(0).getText());

        final VacationsListFragment list = openList(activity);
        ListAdapter rows = list.getListAdapter();
        // Row order follows creation, not dates. The sick request starts on 2026-12-01, before the
        // annual one's 2026-12-20, yet it is asserted second.
        assertEquals(2, rows.getCount());
        assertEquals(annual, id(rows, 0));
        assertEquals(sick, id(rows, 1));
        // Building row 0's view checks the adapter's binding: service dates shown as yyyy-MM-dd
        // and the pending status text.
        View row = rows.getView(0, null, list.getListView());
        assertEquals("Annual leave", ((TextView) row.findViewById(R.id.txtActionType)).getText().toString());
        assertEquals("2026-12-20", ((TextView) row.findViewById(R.id.txtFromDate)).getText().toString());
        assertEquals("2026-12-22", ((TextView) row.findViewById(R.id.txtToDate)).getText().toString());
        assertEquals("Awaiting the manager", ((TextView) row.findViewById(R.id.txtManagerApproval)).getText().toString());

        // The request is created after the first load, so only a refresh can make it show up.
        String casual = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0200", "20270105", "20270106");
        list.onRefresh();
        // Advancing the paused main looper's clock by two seconds lets delayed work queued by
        // onRefresh run before waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Refresh is detected by a new adapter instance, not by a change in the old one. The
        // reference comparison with rows depends on that.
        waitFor(() -> list.getListAdapter() != rows);
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals(casual, id(list.getListAdapter(), 2));
    }

    @Test
    public void noAnswerShowsServerErrorOrCheckInternet() throws Exception {
        serverDoesNotAnswer();
        Robolectric.buildActivity(ActivityStart.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.Msg_server_error), ShadowToast.getTextOfLatestToast());

        // Without the reset, the earlier server-error toast would satisfy the next waitFor at
        // once.
        ShadowToast.reset();
        // The server still does not answer here, so the check-internet message proves that a
        // missing network is reported ahead of the server error.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ActivityStart.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.Msg_check_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOpensDetailsAndCancelRemovesTheRequest() throws Exception {
        createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0300", "20261201", "20261202");
        String annual = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0100", "20261220", "20261222");
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        VacationsListFragment list = openList(start);
        ListView listView = list.getListView();
        // Position 1 is the annual request, because the sick one was created first and takes
        // position 0.
        listView.performItemClick(listView, 1, 1);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        // EXTRA_TYPE "E" opens the details in the employee's own view. The tests that build
        // DetailActivity directly pass the same value.
        assertEquals("E", opened.getStringExtra(DetailActivity.EXTRA_TYPE));

        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, opened).setup().get();
        waitFor(() -> text(detail, R.id.txtActionType).length() > 0);
        assertEquals("Annual leave", text(detail, R.id.txtActionType));
        assertEquals("2026-12-20", text(detail, R.id.txtFromDate));
        assertEquals("2026-12-22", text(detail, R.id.txtToDate));
        assertEquals("00:00", text(detail, R.id.txtFromTime));
        assertEquals("Family visit", text(detail, R.id.txtNotes));
        // The owner's own request is shown with the employee-name field hidden.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.txtEmpName).getVisibility());

        detail.findViewById(R.id.btnCancel).performClick();
        waitFor(detail::isFinishing);
        // Waiting for the activity to finish is what shows the cancel succeeded. The toast only
        // confirms which message was shown.
        assertEquals(context.getString(R.string.MsgRequestCanceled), ShadowToast.getTextOfLatestToast());
        // The service is asked directly: one request must remain, and it must not be the cancelled
        // annual one.
        JSONArray mine = call("ZHR_ESS_MYREQUESTS?PERNR=" + EMPLOYEE + "&ICNUM=" + EMPLOYEE_ICNUM).getJSONArray("LIST");
        assertEquals(1, mine.length());
        assertFalse(annual.equals(mine.getJSONObject(0).getString("ZID")));
    }

    @Test
    public void leavingTheListWhileItLoadsDoesNotCrash() {
        // The whole check is delegated to JobTest's leaveWhileLoading helper, run with the
        // launcher activity.
        leaveWhileLoading(ActivityStart.class);
    }

    @Test
    public void turningTheDetailsWhileTheyLoadClosesTheOldDialogAndLoadsAgain() throws Exception {
        String zid = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0100", "20261220", "20261222");
        List<Runnable> loads = new ArrayList<>();
        // Robolectric's overrideExecutor makes AsyncTask background work go into the list instead
        // of running. The loading dialog therefore stays up while recreate() happens.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent intent = new Intent(context, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_MESSAGE, zid).putExtra(DetailActivity.EXTRA_TYPE, "E");
        ActivityController<DetailActivity> details = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The activity is recreated the way a screen rotation would. The dialog owned by the old
        // instance must be dismissed, which the next line checks.
        details.recreate();
        assertFalse(loading.isShowing());
        // Each captured background task is run by hand. The main looper is then idled so results
        // reach the UI of the instance that details.get() now returns.
        for (Runnable load : loads) {
            load.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Annual leave", text(details.get(), R.id.txtActionType));
    }

    @Test
    public void cancelOfADecidedRequestShowsTheServersMessage() throws Exception {
        String zid = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0100", "20261220", "20261222");
        // The manager decides first (M_ACTION=01), so the following cancel must be refused.
        call("ZHR_ESS_APPROVE_REQUEST?PERNR=" + MANAGER + "&ICNUM=" + MANAGER_ICNUM + "&ZID=" + zid + "&M_ACTION=01&M_NOTE=");
        Intent intent = new Intent(context, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_MESSAGE, zid).putExtra(DetailActivity.EXTRA_TYPE, "E");
        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.btnCancel).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the service's MSG text word for word, not a string from the app's
        // resources.
        assertEquals("The manager has already decided on this request", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
    }

    /** Opens OrderActivity from the launcher's button and fills it as a user would. */
    private OrderActivity fillOrder(int typePosition, int[] from, int[] to) throws Exception {
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        start.findViewById(R.id.fab).performClick();
        Intent opened = shadowOf(start).getNextStartedActivity();
        final OrderActivity order = Robolectric.buildActivity(OrderActivity.class, opened).setup().get();
        final Spinner types = order.findViewById(R.id.drpActionType);
        // The type spinner gets its adapter only once the vacation types have loaded. Choosing a
        // position earlier would have nothing to select.
        waitFor(() -> types.getAdapter() != null);
        types.setSelection(typePosition);
        pickDate(order, R.id.txtFromDate, from);
        pickDate(order, R.id.txtToDate, to);
        // The time pickers give 09:05 for the start and 17:30 for the end. The service-side checks
        // in the tests below expect exactly these values.
        order.findViewById(R.id.txtFromTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        order.findViewById(R.id.txtToTime).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((TextView) order.findViewById(R.id.txtENotes)).setText("Wedding & travel");
        // Idling runs pending main-looper work, so the form is settled before the caller saves or
        // saves its state.
        shadowOf(Looper.getMainLooper()).idle();
        return order;
    }

    /**
     * DatePickerDialog months are zero-based, so {2026, 11, 20} picks 20 December 2026.
     */
    private static void pickDate(OrderActivity order, int field, int[] date) {
        order.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date[0], date[1], date[2]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newRequestCarriesPickedDatesAndTimes() throws Exception {
        // Position 1 is saved as "Casual leave". Through pickDate, {2027, 0, 3} becomes 3 January
        // 2027, shown as "03-01-2027".
        final OrderActivity order = fillOrder(1, new int[]{2026, 11, 20}, new int[]{2027, 0, 3});
        assertEquals("20-12-2026", text(order, R.id.txtFromDate));
        assertEquals("03-01-2027", text(order, R.id.txtToDate));
        // The form shows times with seconds: updateTime(9, 5) appears as "09:05:00".
        assertEquals("09:05:00", text(order, R.id.txtFromTime));
        assertEquals("17:30:00", text(order, R.id.txtToTime));

        shadowOf(order).clickMenuItem(R.id.action_save);
        waitFor(order::isFinishing);
        assertEquals(context.getString(R.string.MsgDataSaved), ShadowToast.getTextOfLatestToast());

        // A fresh launcher is built so its list loads after the save. Exactly one row is expected.
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        ListAdapter rows = openList(start).getListAdapter();
        assertEquals(1, rows.getCount());
        JSONObject saved = call("ZHR_ESS_REQUEST_DETAILS?PERNR=" + EMPLOYEE + "&ICNUM=" + EMPLOYEE_ICNUM
                + "&ZID=" + id(rows, 0)).getJSONArray("LIST").getJSONObject(0);
        assertEquals("Casual leave", saved.getString("ABS_TYPE_S"));
        assertEquals("2026-12-20", saved.getString("BEGDA"));
        assertEquals("2027-01-03", saved.getString("ENDDA"));
        assertEquals("09:05:00", saved.getString("BEGUZ"));
        assertEquals("17:30:00", saved.getString("ENDUZ"));
        // The note contains '&', which would split an unencoded form or query string. Getting it
        // back whole shows that the app encodes the value.
        assertEquals("Wedding & travel", saved.getString("E_NOTE"));
    }

    @Test
    public void newRequestKeepsItsDatesAndTimesWhenTheScreenTurns() throws Exception {
        OrderActivity before = fillOrder(1, new int[]{2026, 11, 20}, new int[]{2027, 0, 3});
        Bundle state = new Bundle();
        // Saving instance state and passing it to a new activity's setup(state) stands in for a
        // rotation. Only what the form writes into the Bundle survives.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(before, state);
        final OrderActivity order = Robolectric.buildActivity(OrderActivity.class, before.getIntent()).setup(state).get();
        assertEquals("09:05:00", text(order, R.id.txtFromTime));
        shadowOf(order).clickMenuItem(R.id.action_save);
        waitFor(order::isFinishing);
        // Only one request exists, so the first entry of the list is the one just saved.
        String zid = call("ZHR_ESS_MYREQUESTS?PERNR=" + EMPLOYEE + "&ICNUM=" + EMPLOYEE_ICNUM).getJSONArray("LIST").getJSONObject(0).getString("ZID");
        JSONObject saved = call("ZHR_ESS_REQUEST_DETAILS?PERNR=" + EMPLOYEE + "&ICNUM=" + EMPLOYEE_ICNUM
                + "&ZID=" + zid).getJSONArray("LIST").getJSONObject(0);
        assertEquals("2026-12-20", saved.getString("BEGDA"));
        assertEquals("2027-01-03", saved.getString("ENDDA"));
        assertEquals("09:05:00", saved.getString("BEGUZ"));
        assertEquals("17:30:00", saved.getString("ENDUZ"));
    }

    @Test
    public void createAnswersSavedBeforeOrNotSaved() throws Exception {
        // This direct call matches everything fillOrder(1, ...) will send: type 0200, 20–21
        // December 2026, 09:05 to 17:30. The form's save is therefore a duplicate.
        call("ZHR_ESS_CREATE_REQUEST?PERNR=" + EMPLOYEE + "&ICNUM=" + EMPLOYEE_ICNUM
                + "&BEGDA=20261220&ENDDA=20261221&START=090500&END=173000&ABSENCETYPE=0200&NOTE=x&M_PERNR=" + MANAGER);
        final OrderActivity again = fillOrder(1, new int[]{2026, 11, 20}, new int[]{2026, 11, 21});
        shadowOf(again).clickMenuItem(R.id.action_save);
        // A duplicate still closes the form. Only the toast tells it apart from a new save.
        waitFor(again::isFinishing);
        assertEquals(context.getString(R.string.MsgDataSavedBefore), ShadowToast.getTextOfLatestToast());

        // After signing in as OTHER with an empty third argument, the save below is expected to
        // fail.
        signIn(OTHER, OTHER_ICNUM, "");
        ShadowToast.reset();
        final OrderActivity noManager = fillOrder(0, new int[]{2026, 11, 20}, new int[]{2026, 11, 21});
        shadowOf(noManager).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.MsgDataNotSaved), ShadowToast.getTextOfLatestToast());
        // On failure the form stays open, so the user can change and retry.
        assertFalse(noManager.isFinishing());
    }

    @Test
    public void refusedSimulationShowsItsMessageAndCreatesNothing() throws Exception {
        // The start, 22 December, is after the end, 20 December. The service's refusal text must
        // reach a toast, and nothing may be created.
        final OrderActivity order = fillOrder(0, new int[]{2026, 11, 22}, new int[]{2026, 11, 20});
        shadowOf(order).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The start date is after the end date", ShadowToast.getTextOfLatestToast());
        assertFalse(order.isFinishing());
        assertEquals(0, call("ZHR_ESS_MYREQUESTS?PERNR=" + EMPLOYEE + "&ICNUM=" + EMPLOYEE_ICNUM).getJSONArray("LIST").length());
    }

    private ApproveActivity openApproval(String zid) {
        // The request id is passed under the literal extra key "Message".
        Intent intent = new Intent(context, ApproveActivity.class).putExtra("Message", zid);
        return Robolectric.buildActivity(ApproveActivity.class, intent).setup().get();
    }

    @Test
    public void balanceShowsTwoDecimalsWithTrailingMinus() throws Exception {
        // The request goes to MANAGER, who signs in next so the approval screen may load it.
        String zid = createRequest(OTHER, OTHER_ICNUM, "0100", "20261220", "20261222", MANAGER);
        signIn(MANAGER, MANAGER_ICNUM, "1003");
        final ApproveActivity approve = openApproval(zid);
        waitFor(() -> text(approve, R.id.txtTotal).length() > 0);
        // The balance is shown with two decimals and the minus sign after the number, as in
        // "3.00-".
        assertEquals("3.00-", text(approve, R.id.txtTotal));
    }

    @Test
    public void someoneNotTheManagerGetsTheServersMessage() throws Exception {
        String zid = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0100", "20261220", "20261222");
        signIn(OTHER, OTHER_ICNUM, "");
        final ApproveActivity approve = openApproval(zid);
        // Saving as someone other than the request's manager must show the service's refusal and
        // leave the screen open.
        approve.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "You are not the manager of this request".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(approve.isFinishing());
    }
}

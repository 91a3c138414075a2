/*
 * Tests the help-desk ticket screens with the HrServer: the list opened from the launcher entry
 * Tickets, its refresh, its empty state and leaving it mid-load, the new-ticket form with its
 * chained spinners, and editing an existing ticket. Screens load on background tasks, so each
 * helper waits on the main looper until the adapters are set before asserting. What a save wrote
 * is read back from the server with the same calls the app makes, such as the employee's full
 * ticket list.
 */
package com.selsavel.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends JobTest {

    /**
     * Set by openList and read by the helpers that click the button or a row and then fetch the
     * started activity.
     */
    private TicketsListActivity listActivity;

    /**
     * Returns once the fragment's list adapter exists, that is, once the first load is done.
     */
    private TicketsListFragment openList() throws Exception {
        listActivity = (TicketsListActivity) launch("Tickets");
        final TicketsListFragment list = (TicketsListFragment) listActivity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> list.getListAdapter() != null);
        return list;
    }

    /**
     * Rows are maps from field name to value; this reads one field of the row at a position.
     */
    private static Object field(ListAdapter rows, int position, String key) {
        return ((Map<?, ?>) rows.getItem(position)).get(key);
    }

    private JSONArray myTickets() throws Exception {
        return call("ZFM_HR_GETALL_TICKET?PERNR=" + EMPLOYEE + "&PASS=" + EMPLOYEE_ICNUM).getJSONArray("IT_TICKET");
    }

    @Test
    public void listShowsTicketsByDateWithStatusTitles() throws Exception {
        TicketsListFragment list = openList();
        assertEquals("Tickets", ((Toolbar) listActivity.findViewById(R.id.toolbar)).getTitle());
        ListAdapter rows = list.getListAdapter();
        // Four seed tickets; the expected order by ZDATE is also plain text order, since the dates
        // are yyyy-MM-dd, and each row carries a status title.
        assertEquals(4, rows.getCount());
        String[] dates = {"2026-09-14", "2026-10-20", "2026-11-02", "2026-11-10"};
        String[] titles = {"مغلق بواسطه العميل", "مغلق", "جديد", "جاري العمل"};
        for (int i = 0; i < 4; i++) {
            assertEquals(dates[i], field(rows, i, "ZDATE"));
            assertEquals(titles[i], field(rows, i, "StatusTitle"));
        }
        // getView builds the third row's view, to check which fields fill the subject, department,
        // time and status texts.
        View row = rows.getView(2, null, list.getListView());
        assertEquals("Salary certificate", ((TextView) row.findViewById(R.id.txtSubject)).getText().toString());
        assertEquals("Human resources", ((TextView) row.findViewById(R.id.txtDepartment)).getText().toString());
        assertEquals("09:15:00", ((TextView) row.findViewById(R.id.txtTime)).getText().toString());
        assertEquals("جديد", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());

        // Creates a fifth ticket on the server, which the list must show after onRefresh.
        call("ZFM_HR_CREATE_TICKET?REQUESTER=" + EMPLOYEE + "&PASS=" + EMPLOYEE_ICNUM
                + "&BRANCH=Cairo&DEPART_ID=30&TICKET_TYPE=02&REQ_ID=301&SUBJECT=Slip&BODY=Why");
        list.onRefresh();
        // Moves the main looper's clock two seconds ahead so that work the refresh posts with a
        // delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> list.getListAdapter().getCount() == 5);
    }

    @Test
    public void leavingTheListWhileItLoadsDoesNotCrash() {
        // Opens, refreshes and destroys the list with its loads held back, then runs them; the
        // test passes if nothing throws.
        leaveWhileLoading(TicketsListActivity.class);
    }

    @Test
    public void emptyListShowsTheServersMessage() throws Exception {
        // MANAGER has no tickets, so the list stays empty and its empty view shows the server's
        // message.
        signIn(MANAGER, MANAGER_ICNUM, "1003");
        final TicketsListFragment list = openList();
        assertEquals(0, list.getListAdapter().getCount());
        TextView empty = listActivity.findViewById(android.R.id.empty);
        assertEquals("You have no tickets", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    private TicketActivity openNewTicket() throws Exception {
        openList();
        // The floating button starts TicketActivity; Robolectric only records that, so the screen
        // is built from the recorded intent.
        listActivity.findViewById(R.id.fab).performClick();
        Intent opened = shadowOf(listActivity).getNextStartedActivity();
        final TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class, opened).setup().get();
        final Spinner departments = ticket.findViewById(R.id.drpDepartments);
        // Both spinners need adapters before any choice, or the selections would land on a form
        // still loading.
        waitFor(() -> departments.getAdapter() != null && ((Spinner) ticket.findViewById(R.id.drpOrder)).getAdapter() != null);
        return ticket;
    }

    /**
     * Sets a spinner's position and idles, so the selection listener runs after layout, as on a
     * device.
     */
    private static void choose(TicketActivity ticket, int spinner, int position) {
        ((Spinner) ticket.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTicketIsSavedOpenWithItsDepartmentsRequest() throws Exception {
        TicketActivity ticket = openNewTicket();
        assertEquals(3, ((Spinner) ticket.findViewById(R.id.drpBranches)).getAdapter().getCount());
        assertEquals(4, ((Spinner) ticket.findViewById(R.id.drpOrdersTypes)).getAdapter().getCount());
        choose(ticket, R.id.drpBranches, 1);
        choose(ticket, R.id.drpOrdersTypes, 3);
        // Choosing the second department reloads the requests spinner with only department 20's
        // three requests.
        choose(ticket, R.id.drpDepartments, 1);
        Spinner requests = ticket.findViewById(R.id.drpOrder);
        assertEquals(3, requests.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("20", ((OrderRequest) requests.getAdapter().getItem(i)).getDepartmentId());
        }
        // The third request hides the subject box and the second shows it again, so the box
        // follows the chosen request.
        choose(ticket, R.id.drpOrder, 2);
        assertEquals(View.GONE, ticket.findViewById(R.id.boxSubject).getVisibility());
        choose(ticket, R.id.drpOrder, 1);
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.boxSubject).getVisibility());
        ((TextView) ticket.findViewById(R.id.txtDetails)).setText("My account needs a mailbox");

        shadowOf(ticket).clickMenuItem(R.id.action_save);
        waitFor(ticket::isFinishing);
        assertEquals(context.getString(R.string.MsgDataSaved), ShadowToast.getTextOfLatestToast());
        // The new ticket is the employee's fifth on the server; branch, type 04 and request 202
        // come from the choices above.
        JSONObject saved = myTickets().getJSONObject(4);
        assertEquals("Ticket", saved.getString("SUBJECT"));
        assertEquals("O", saved.getString("STATUS"));
        assertEquals("Alexandria", saved.getString("BRANCH"));
        assertEquals("04", saved.getString("TICKET_TYPE"));
        assertEquals("202", saved.getString("DP_REQID"));
        assertEquals("My account needs a mailbox", saved.getString("BODY"));
    }

    @Test
    public void refusedTicketShowsTheServersMessage() throws Exception {
        TicketActivity ticket = openNewTicket();
        // Saving the empty form brings the server's refusal as a toast and leaves the screen open.
        shadowOf(ticket).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Write the ticket's details", ShadowToast.getTextOfLatestToast());
        assertFalse(ticket.isFinishing());
    }

    /**
     * Clicks the row, builds EditTicketActivity from the intent the list started, and waits for
     * its requests spinner.
     */
    private EditTicketActivity openRow(int position) throws Exception {
        ListView rows = openList().getListView();
        rows.performItemClick(rows, position, position);
        Intent opened = shadowOf(listActivity).getNextStartedActivity();
        final EditTicketActivity edit = Robolectric.buildActivity(EditTicketActivity.class, opened).setup().get();
        final Spinner requests = edit.findViewById(R.id.drpOrder);
        waitFor(() -> requests.getAdapter() != null);
        return edit;
    }

    private static String chosen(EditTicketActivity edit, int spinner) {
        return ((Spinner) edit.findViewById(spinner)).getSelectedItem().toString();
    }

    @Test
    public void openTicketIsPreselectedAndSaved() throws Exception {
        // Row 3 opens read-only: spinners preselected from the ticket, the reply shown, no save
        // item and details disabled.
        EditTicketActivity edit = openRow(3);
        assertEquals("Cairo", chosen(edit, R.id.drpBranches));
        assertEquals("شكوى", chosen(edit, R.id.drpOrdersTypes));
        assertEquals("Finance", chosen(edit, R.id.drpDepartments));
        assertEquals("أخرى", chosen(edit, R.id.drpOrder));
        assertEquals(View.GONE, edit.findViewById(R.id.boxSubject).getVisibility());
        assertEquals("We are checking it with payroll.", text(edit, R.id.txtReply1));
        assertNull(((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save));
        assertFalse(edit.findViewById(R.id.txtDetails).isEnabled());

        // Row 2 stays editable and offers save.
        edit = openRow(2);
        assertEquals("Salary certificate", chosen(edit, R.id.drpOrder));
        assertEquals("Salary certificate", text(edit, R.id.txtSubject));
        assertEquals("For the embassy, in English please.", text(edit, R.id.txtDetails));
        assertNotNull(((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save));
        ((Spinner) edit.findViewById(R.id.drpOrder)).setSelection(1);
        // A new request and new details, then save, must finish with the data-saved toast.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) edit.findViewById(R.id.txtDetails)).setText("Two copies, in Arabic and English.");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        final EditTicketActivity saving = edit;
        waitFor(saving::isFinishing);
        assertEquals(context.getString(R.string.MsgDataSaved), ShadowToast.getTextOfLatestToast());

        // Reopening the list must show row 2 with the new body and the chosen request's text.
        ListAdapter rows = openList().getListAdapter();
        assertEquals("Two copies, in Arabic and English.", field(rows, 2, "BODY"));
        assertEquals("Insurance card", field(rows, 2, "DP_REQTXT"));
    }
}

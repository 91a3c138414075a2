/*
 * Shows the signed-in user's tickets in a pull-to-refresh list and opens the tapped ticket in
 * EditTicketActivity. getData builds the request address from the login and the URL-encoded
 * password held by SharedClass, then starts a GetTicketsAsyncTask. That task fetches the reply
 * through ConnectionClass off the main thread, parses it into ticketsList and installs a fresh
 * SimpleAdapter. Loads start from onActivityCreated, from onResume and from the delayed refresh
 * callback. Each task registers its ProgressDialog in progressDialogs and removes it once its
 * result arrives, and onDetach dismisses any dialog still registered.
 */
package com.selsavel.ess;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavel.ess.Helpers.Helper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsListFragment extends ListFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {


    // Ticket link variables
    public static final String TICKET_ID = "TICKET_ID";
    public static final String BRANCH = "BRANCH";
    public static final String DEPART_ID = "DEPART_ID";
    public static final String DEPART_TXT = "DEPART_TXT";
    public static final String TICKET_TYPE = "TICKET_TYPE";
    public static final String DP_REQID = "DP_REQID";
    public static final String DP_REQTXT = "DP_REQTXT";
    public static final String SUBJECT = "SUBJECT";
    public static final String BODY = "BODY";
    /**
     * Carries the raw one-letter code read from the map's STATUS key, not the display label stored
     * under StatusTitle.
     */
    public static final String TICKET_STATUS = "TICKET_STATUS";
    public static final String REPLAY1 = "REPLAY1";
    public static final String REPLAY2 = "REPLAY2";

    //List adapter
    ListAdapter adapter;

    //(New Fragmetn) تحديث الشاشة
    SwipeRefreshLayout swipeLayout;

    //Shared class
    SharedClass sharedData;

    /**
     * Rebuilt on every getData call, so it holds the address of the most recent request.
     */
    String baseUrl;
    //Connection class to get the response from server
    ConnectionClass connectionClass;
    // The dialogs of the running tasks: dismissed with the screen, so that none outlives its window
    private final List<ProgressDialog> progressDialogs = new ArrayList<>();


    //Tickets list
    ArrayList<HashMap<String, String>> ticketsList;
    /**
     * The ListView shows this view whenever the adapter has no rows, and onPostExecute fills it
     * with the server's MSG text, so an empty reply still displays a message.
     */
    TextView emptyText;


    /**
     * The helpers and the list are created here because every later path into getData and
     * onPostExecute reads sharedData, connectionClass and ticketsList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize Shared class
        sharedData = new SharedClass(getActivity());

        //initialize ConnectionClass
        connectionClass = new ConnectionClass(getActivity());

        //Initialize ticket list
        ticketsList = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tickets_list, container, false);
    }

    /**
     * Runs after the layout from onCreateView is attached, so the list, the empty view and the
     * refresh layout can all be found among the activity's views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        //The empty view to display the message when there is no data
        ListView lv = getActivity().findViewById(android.R.id.list);
        emptyText = getActivity().findViewById(android.R.id.empty);
        // With the empty view set, a reply that holds no tickets shows emptyText instead of a
        // blank list.
        lv.setEmptyView(emptyText);



        //(New Fragmetn) تحديث الشاشة
        swipeLayout = getActivity().findViewById(R.id.swiperefresh);

        // Taps on rows are routed to onItemClick below.
        getListView().setOnItemClickListener(this);

        //(New Fragmetn) تحديث الشاشة
        swipeLayout.setOnRefreshListener(this);

        // Loading the tickets from the server
        getData();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Dismisses the dialogs of tasks still running, because once the fragment is no longer added
     * their onPostExecute returns early and never closes its own dialog.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        for (ProgressDialog dialog : progressDialogs) {
            dialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        HashMap<String, String> ticketMap = new HashMap<>();
        // The adapter returns the same HashMap that onPostExecute stored in ticketsList, so every
        // key read below was put there for each ticket.
        ticketMap = (HashMap<String, String>) adapter.getItem(position);
        startActivity(new Intent(getActivity(), EditTicketActivity.class)
                .putExtra(TICKET_ID, ticketMap.get("TICKET_ID").toString())
                .putExtra(BRANCH, ticketMap.get("BRANCH").toString())
                .putExtra(DEPART_ID, ticketMap.get("DEPART_ID").toString())
                .putExtra(DEPART_TXT, ticketMap.get("DEPART_TXT").toString())
                .putExtra(TICKET_TYPE, ticketMap.get("TICKET_TYPE").toString())
                .putExtra(TICKET_STATUS, ticketMap.get("STATUS").toString())
                .putExtra(DP_REQID, ticketMap.get("DP_REQID").toString())
                .putExtra(DP_REQTXT, ticketMap.get("DP_REQTXT").toString())
                .putExtra(SUBJECT, ticketMap.get("SUBJECT").toString())
                .putExtra(BODY, ticketMap.get("BODY").toString())
                .putExtra(REPLAY1, ticketMap.get("REPLAY1").toString())
                .putExtra(REPLAY2, ticketMap.get("REPLAY2").toString())
        );

    }

    //(New Fragmetn) تحديث الشاشة
    @Override
    public void onRefresh() {
        // The list reloads 2000 ms after the pull. The spinner stops at that point even when
        // getData is skipped because the fragment is no longer added.
        swipeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) getData();
                swipeLayout.setRefreshing(false);
            }
        }, 2000);
    }

    //إستقبال البيانات من السيرفر
    private void getData() {

        // The login goes in as PERNR and the password as PASS, passed through Uri.encode so that
        // characters such as & or = cannot split the query string.
        baseUrl = "https://portal.example/EssService.asmx/ZFM_HR_GETALL_TICKET?NEW=V4&PERNR=" + sharedData.getUserLogin() + "&PASS=" + Uri.encode(sharedData.getPassword());
        // Each call starts a separate task with its own dialog. Earlier tasks are not cancelled,
        // so calls that overlap each replace the adapter when they finish.
        new TicketsListFragment.GetTicketsAsyncTask(getActivity()).execute(baseUrl);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onActivityCreated and again on every return to this screen, so the list is
        // fetched anew each time the user comes back from EditTicketActivity.
        getData();

    }


    //Get data
    private class GetTicketsAsyncTask extends AsyncTask<Object, Void, Object> {

        private Context mContext;
        private HttpURLConnection urlConnection;
        private ProgressDialog mDialog;

        public GetTicketsAsyncTask(Context mContext) {
            this.mContext = mContext;
            mDialog = new ProgressDialog(this.mContext);
            // The dialog is registered as soon as the task is built, so onDetach can reach it even
            // if the task never completes onPostExecute.
            progressDialogs.add(mDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //إظهار شريط التحميل مع إسم التطيبق
            mDialog.setTitle(R.string.app_name);

            //إظهار شريط تحميل مع رسالة
            String msg = getString(R.string.retrieving_data);
            mDialog.setMessage(msg);
            // Back can close a cancelable dialog, but the task keeps running and still applies its
            // result.
            mDialog.setCancelable(true);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... urls) {
            StringBuilder xmlContent = new StringBuilder();
            String jsonString = null;
            try {

                // The single argument is the baseUrl string that getData passed to execute.
                String reqUrl = urls[0].toString();

                // Validates the address before requesting it
                URL url = new URL(reqUrl);
                // When ConnectionClass returns null, jsonString stays null. That is the same
                // result as a thrown exception, and onPostExecute treats both as a failed request.
                xmlContent = connectionClass.getResult(reqUrl);

                if (xmlContent != null) {

                    jsonString = xmlContent.toString();
                }


            } catch (Exception e) {
                e.printStackTrace();
                return jsonString;
            }
            return jsonString;

        }

        @Override
        protected void onPostExecute(Object jsonString) {
            // Returns before touching the dialog or the views when the fragment is no longer
            // added, because getActivity, getResources and the list need an attached host.
            if (!isAdded()) return;

            try {
                mDialog.dismiss();
                progressDialogs.remove(mDialog);
                if (jsonString != null) {
                    // The list is cleared only after a reply has arrived, so a failed request
                    // keeps the previous tickets on screen.
                    ticketsList.clear();
                    JSONObject root = new JSONObject(jsonString.toString());

                    //Get the Message
                    String msg = root.getString("MSG");
                    // The server's message goes into the empty view, so it is visible only when
                    // the reply holds no tickets.
                    emptyText.setText(msg);


                    // A missing key here or in any entry throws JSONException, which ends the
                    // whole parse in the catch below without installing a new adapter.
                    JSONArray ticketsArray = root.getJSONArray("IT_TICKET");

                    for (int i = 0; i < ticketsArray.length(); i++) {

                        // Only statusTitle starts as an empty string, so a status outside O, P, C
                        // and D leaves the row's status label blank.
                        String ticketType, branch, ticketId, requester, departId, departTxt, dpReqId, dpReqTxt, status, subject, body, date, time, replay1, replay2, statusTitle = "";

                        JSONObject c = ticketsArray.getJSONObject(i);

                        ticketId = c.getString("TICKET_ID");
                        requester = c.getString("REQUESTER");
                        departId = c.getString("DEPART_ID");
                        departTxt = c.getString("DEPART_TXT");
                        branch = c.getString("BRANCH");
                        ticketType = c.getString("TICKET_TYPE");
                        dpReqId = c.getString("DP_REQID");
                        dpReqTxt = c.getString("DP_REQTXT");

                        status = c.getString("STATUS");

                        // Turns the one-letter status code into the Arabic label shown in the row,
                        // while the code itself is stored under STATUS for the edit screen.
                        switch (status) {
                            case "O":
                                statusTitle = "جديد";
                                break;
                            case "P":
                                statusTitle = "جاري العمل";
                                break;
                            case "C":
                                statusTitle = "مغلق";
                                break;
                            case "D":
                                statusTitle = "مغلق بواسطه العميل";
                                break;
                        }

                        subject = c.getString("SUBJECT");
                        body = c.getString("BODY");
                        date = c.getString("ZDATE");
                        time = c.getString("ZTIME");

                        replay1 = c.getString("REPLAY1");
                        replay2 = c.getString("REPLAY2");

                        // tmp hash map for single ticket
                        HashMap<String, String> ticket = new HashMap<>();

                        // adding each child node to HashMap key => value
                        ticket.put("REPLAY1", replay1);
                        ticket.put("REPLAY2", replay2);
                        ticket.put("TICKET_ID", ticketId);
                        ticket.put("REQUESTER", requester);
                        ticket.put("DEPART_ID", departId);
                        ticket.put("BRANCH", branch);
                        ticket.put("TICKET_TYPE", ticketType);
                        ticket.put("DP_REQID", dpReqId);
                        ticket.put("SUBJECT", subject);
                        ticket.put("BODY", body);
                        ticket.put("DP_REQTXT", dpReqTxt);
                        ticket.put("STATUS", status);
                        ticket.put("StatusTitle", statusTitle);
                        ticket.put("DEPART_TXT", departTxt);
                        ticket.put("ZDATE", date);
                        ticket.put("ZTIME", time);


                        // adding ticket to tickets list
                        ticketsList.add(ticket);
                    }

                    //Sorting list using comparator depending on date
                    Collections.sort(ticketsList, new MapComparator("ZDATE"));

                    // The two arrays pair by position: SUBJECT fills txtSubject, DEPART_TXT
                    // txtDepartment, ZDATE txtDate, ZTIME txtTime and StatusTitle txtStatus. The
                    // other keys stay in the map but are not shown.
                    adapter = new SimpleAdapter(getActivity(),
                            ticketsList, R.layout.list_item_ticket,
                            new String[]{"SUBJECT", "DEPART_TXT", "ZDATE", "ZTIME", "StatusTitle"}, new int[]{R.id.txtSubject,
                            R.id.txtDepartment, R.id.txtDate, R.id.txtTime, R.id.txtStatus});

                    setListAdapter(adapter);


                } else {

                    // The server-error text is the default, so a null reply while the device is
                    // online reads as a server fault.
                    String Msg_error = getResources().getString(R.string.Msg_server_error);

                    // The check-internet text replaces it only when Helper reports that no network
                    // is connected.
                    if (!Helper.isNetworkConnected(mContext)) {
                        Msg_error = getResources().getString(R.string.Msg_check_internet);
                    }

                    Toast.makeText(mContext, Msg_error, Toast.LENGTH_LONG).show();


                }


            } catch (JSONException e) {
                // A malformed reply is only logged, and because the dialog was already dismissed
                // above, nothing else is shown to the user.
                e.printStackTrace();
            }


        }


    }


}

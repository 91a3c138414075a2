/*
 * Lists the user's own requests in a pull-to-refresh list and opens DetailActivity for the tapped
 * one. getData builds the request address from SharedClass's login and URL-encoded password, then
 * starts a GetVacationsAsyncTask. That task fetches the reply through ConnectionClass off the main
 * thread and keeps the entries that pass the ABS_TYPE filter. It then orders them with
 * MapComparator on ID and installs a new SimpleAdapter. Loading starts in onActivityCreated and on
 * each pull to refresh, and onDetach closes any ProgressDialog still tracked in progressDialogs.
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
import android.widget.SimpleAdapter;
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

public class VacationsListFragment extends ListFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Extra names read by DetailActivity. EXTRA_MESSAGE carries the tapped request's ID, taken
     * from ZID, and EXTRA_TYPE always carries the fixed value E.
     */
    public static final String EXTRA_MESSAGE = "Message";
    public static final String EXTRA_TYPE = "TYPE";
    //List adapter
    ListAdapter adapter;
    //Vications list
    ArrayList<HashMap<String, String>> vicationsList;

    //(New Fragmetn) تحديث الشاشة
    SwipeRefreshLayout swipeLayout;

    //Shared class
    SharedClass sharedData;

    String baseUrl;
    //Connection class to get the response from server
    ConnectionClass connectionClass;
    // The dialogs of the running tasks: dismissed with the screen, so that none outlives its window
    private final List<ProgressDialog> progressDialogs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize Shared class
        sharedData = new SharedClass(getActivity());

        //initialize ConnectionClass
        connectionClass = new ConnectionClass(getActivity());

        //Initialize vacations list
        vicationsList = new ArrayList<>();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vacations_list, container, false);
    }

    /**
     * The task started by getData shows its dialog at once but touches the list only in
     * onPostExecute. That method runs on the main thread after this one returns, by which time the
     * listeners below are set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Get data
        getData();

        //(New Fragmetn) تحديث الشاشة
        swipeLayout = getActivity().findViewById(R.id.swiperefresh);

        getListView().setOnItemClickListener(this);

        //(New Fragmetn) تحديث الشاشة
        swipeLayout.setOnRefreshListener(this);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Closes the dialogs of unfinished tasks, since their onPostExecute returns early once the
        // fragment is no longer added.
        super.onDetach();
        for (ProgressDialog dialog : progressDialogs) {
            dialog.dismiss();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        HashMap<String, String> vicationMap = new HashMap<>();
        // The map comes from vicationsList, where onPostExecute stores ID for every kept entry, so
        // the lookup below always finds a value.
        vicationMap = (HashMap<String, String>) adapter.getItem(position);
        startActivity(new Intent(getActivity(), DetailActivity.class).putExtra(EXTRA_MESSAGE, vicationMap.get("ID").toString()).putExtra(EXTRA_TYPE, "E"));

    }

    //(New Fragmetn) تحديث الشاشة
    @Override
    public void onRefresh() {
        // The list reloads 2000 ms after the pull, and the spinner stops then even if the fragment
        // has gone and getData is skipped.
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

        // PERNR carries the login and ICNUM the password, and Uri.encode keeps characters such as
        // & or = from breaking the query.
        baseUrl = "https://portal.example/EssService.asmx/ZHR_ESS_MYREQUESTS?NEW=V4&PERNR=" + sharedData.getUserLogin() + "&ICNUM=" + Uri.encode(sharedData.getPassword());

        // Every call builds a new task, so several pulls in a row can run several requests, each
        // with its own dialog.
        new VacationsListFragment.GetVacationsAsyncTask(getActivity()).execute(baseUrl);

    }

    //Get data
    private class GetVacationsAsyncTask extends AsyncTask<Object, Void, Object> {

        private Context mContext;
        private HttpURLConnection urlConnection;
        private ProgressDialog mDialog;

        public GetVacationsAsyncTask(Context mContext) {
            this.mContext = mContext;
            mDialog = new ProgressDialog(this.mContext);
            // The dialog is registered when the task is built, so onDetach can reach it even if
            // onPostExecute never gets past its early return.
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
            mDialog.setCancelable(true);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... urls) {
            StringBuilder xmlContent = new StringBuilder();
            String jsonString = null;
            try {

                String reqUrl = urls[0].toString();

                // Validates the address before requesting it
                URL url = new URL(reqUrl);
                // A null StringBuilder leaves jsonString null, the same outcome as an exception,
                // and onPostExecute reports both as a failed request.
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
            // Stops before using getActivity or getResources once the fragment is no longer added,
            // because both need an attached host.
            if (!isAdded()) return;

            try {
                mDialog.dismiss();
                progressDialogs.remove(mDialog);
                if (jsonString != null) {
                    // The list is cleared only once a reply has arrived, so a failed request
                    // leaves the previous rows visible.
                    vicationsList.clear();
                    JSONObject root = new JSONObject(jsonString.toString());

                    JSONArray listArray = root.getJSONArray("LIST");

                    for (int i = 0; i < listArray.length(); i++) {

                        String ID, actionType, manager, from, to;


                        JSONObject c = listArray.getJSONObject(i);

                        // Requests of types 0410 and 0510 are not listed
                        String type = c.getString("ABS_TYPE");
                        // The check uses contains, a substring test, so any ABS_TYPE that holds
                        // either code anywhere inside a longer value is skipped as well.
                        if (type.contains("0410") || type.contains("0510")) {
                            continue;
                        }
                        ID = c.getString("ZID");

                        // tmp hash map for single vacation
                        HashMap<String, String> vicationMap = new HashMap<>();


                        // A missing key in any kept entry throws JSONException, which stops the
                        // whole parse in the catch below without a new adapter.
                        actionType = c.getString("ABS_TYPE_S");
                        from = c.getString("BEGDA");
                        to = c.getString("ENDDA");
                        manager = c.getString("M_ACTION_S");


                        // adding each child node to HashMap key => value
                        vicationMap.put("ID", ID);
                        vicationMap.put("vicationType", actionType);
                        vicationMap.put("dateStart", from);
                        vicationMap.put("dateEnd", to);
                        vicationMap.put("managerApproval", manager);


                        // adding vacation to vacations list
                        vicationsList.add(vicationMap);
                    }

                    //Sorting list using comparator
                    Collections.sort(vicationsList, new MapComparator("ID"));

                    // The two arrays pair by position: vicationType fills txtActionType, dateStart
                    // txtFromDate, dateEnd txtToDate and managerApproval txtManagerApproval, while
                    // ID is used only on click.
                    adapter = new SimpleAdapter(getActivity(),
                            vicationsList, R.layout.list_item_vication,
                            new String[]{"vicationType", "dateStart", "dateEnd", "managerApproval"}, new int[]{R.id.txtActionType,
                            R.id.txtFromDate, R.id.txtToDate, R.id.txtManagerApproval});

                    setListAdapter(adapter);


                } else {

                    // The server-error text is used unless Helper reports no connected network, in
                    // which case the check-internet text is shown instead.
                    String Msg_error = getResources().getString(R.string.Msg_server_error);

                    if (!Helper.isNetworkConnected(mContext)) {
                        Msg_error = getResources().getString(R.string.Msg_check_internet);
                    }

                    Toast.makeText(mContext, Msg_error, Toast.LENGTH_LONG).show();


                }


            } catch (JSONException e) {
                // A malformed reply is only logged, the dialog is already closed, and the previous
                // rows stay cleared but are not redrawn.
                e.printStackTrace();
            }


        }


    }

}

/*
 * Edits an existing ticket. It reads the ticket's current fields from the launching Intent and
 * fetches master data from a web service: branches, request types, departments and requests. It
 * fills four spinners from that data and preselects the ticket's current values. The spinner
 * listeners keep a set of selection fields up to date, and save() reads those fields to build the
 * modify request, finishing the screen on success. Only a ticket whose status is "o" (any case)
 * gets the save menu; for any other status every input is disabled. The fetch starts in onCreate
 * before getValues runs, but its onPostExecute runs on the UI thread only after onCreate returns,
 * so the Intent values are already set when preselection happens.
 */
package com.selsavel.ess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavel.ess.Helpers.Helper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTicketActivity extends AppCompatActivity {
    /**
     * Keys of the Intent extras the launcher supplies; getValues reads them all, and TICKET_STATUS
     * must be present because onCreateOptionsMenu lowercases it.
     */
    public static final String TICKET_ID = "TICKET_ID";
    public static final String TICKET_STATUS = "TICKET_STATUS";
    public static final String BRANCH = "BRANCH";
    public static final String DEPART_ID = "DEPART_ID";
    public static final String DEPART_TXT = "DEPART_TXT";
    public static final String TICKET_TYPE = "TICKET_TYPE";
    public static final String DP_REQID = "DP_REQID";
    public static final String DP_REQTXT = "DP_REQTXT";
    public static final String SUBJECT = "SUBJECT";
    public static final String BODY = "BODY";
    public static final String REPLAY1 = "REPLAY1";
    public static final String REPLAY2 = "REPLAY2";

    /**
     * Identity of the ticket being edited, sent back unchanged in the modify request.
     */
    private String ticket_Id, ticket_Status;

    private EditText txtSubject,txtDetails;
    private TextView txtReply1, txtReply2;
    private LinearLayout boxSubject;

    private Spinner drpBranches, drpOrdersTypes, drpDepartments, drpOrder;
    /**
     * Shared by both tasks' doInBackground to run the request and return the response body, or
     * null.
     */
    ConnectionClass connectionClass;
    // The dialogs of the running tasks: dismissed with the screen, so that none outlives its window
    private final List<ProgressDialog> progressDialogs = new ArrayList<>();
    /**
     * Current selection values, seeded from the Intent, overwritten by the spinner listeners and
     * read by save(); orderTypeText and departmentTextVal serve only to find the initial spinner
     * positions.
     */
    private String branchVal, departmentIdVal, departmentTextVal, orderTypeVal, orderTypeText, orderVal, orderText;

    private ArrayList<String> branchesList;
    ArrayAdapter<String> branchesAdapter;

    private ArrayList<String> ordersTypesList;
    ArrayAdapter<String> orderTypeAdapter;

    /**
     * Full lists, each filled once from the master data, while filteredOrdersList is rebuilt on
     * every department selection.
     */
    private ArrayList<Department> departmentsList;
    ArrayAdapter<Department> departmentsAdapter;

    private ArrayList<OrderRequest> ordersList,filteredOrdersList;
    ArrayAdapter<OrderRequest> ordersAdapter;

    private String baseUrl;
    SharedClass sharedData;
    /**
     * Set after the first department selection, so the ticket's original request is preselected
     * only once and later department changes keep the first matching request.
     */
    boolean selected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ticket);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.edit_ticket);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        branchesList = new ArrayList<>();
        ordersTypesList = new ArrayList<>();
        departmentsList = new ArrayList<>();
        ordersList = new ArrayList<>();

        sharedData = new SharedClass(this);
        connectionClass = new ConnectionClass(EditTicketActivity.this);

        txtSubject = findViewById(R.id.txtSubject);
        txtDetails = findViewById(R.id.txtDetails);
        txtReply1 = findViewById(R.id.txtReply1);
        txtReply2 = findViewById(R.id.txtReply2);

        drpBranches = findViewById(R.id.drpBranches) ;
        drpOrdersTypes = findViewById(R.id.drpOrdersTypes);
        drpDepartments = findViewById(R.id.drpDepartments);
        drpOrder = findViewById(R.id.drpOrder);
        boxSubject =  findViewById(R.id.boxSubject);

        getActions();
        getValues();


    }

    /**
     * Copies the ticket's fields out of the Intent into the selection fields and text views.
     */
    private void getValues(){
        Intent intent = getIntent();
        ticket_Id = intent.getStringExtra(TICKET_ID);
        ticket_Status = intent.getStringExtra(TICKET_STATUS);
        branchVal = intent.getStringExtra(BRANCH);
        departmentIdVal = intent.getStringExtra(DEPART_ID);
        departmentTextVal = intent.getStringExtra(DEPART_TXT);

        orderTypeVal = intent.getStringExtra(TICKET_TYPE);
        // Turns the two-digit type code into the spinner label used for preselection, the inverse
        // of the mapping in the type spinner's listener; any other code leaves orderTypeText
        // unset.
        switch (orderTypeVal) {
            case "01":
                orderTypeText = "طلب";
                break;
            case "02":
                orderTypeText = "استفسار";
                break;
            case "03":
                orderTypeText = "اقتراح";
                break;
            case "04":
                orderTypeText = "شكوى";
                break;
            default:
                break;
        }

        orderVal = intent.getStringExtra(DP_REQID);
        orderText = intent.getStringExtra(DP_REQTXT);

        txtSubject.setText(intent.getStringExtra(SUBJECT));
        txtDetails.setText(intent.getStringExtra(BODY));
        // The reply views only display text; save() never reads them.
        txtReply1.setText(intent.getStringExtra(REPLAY1));
        txtReply2.setText(intent.getStringExtra(REPLAY2));

    }


    /**
     * Starts the master-data fetch and registers the listeners; the listeners first fire once
     * onPostExecute has given the spinners their adapters and selections.
     */
    private void getActions() {
        baseUrl = "https://ticket-service.example/EssService.asmx/ZFM_HR_TICKET_MASTER_DATA?NEW=V4";
        new GetActionsTypesAsyncTask(this).execute(baseUrl);

        drpBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The branch value is the displayed name itself, which save() URL-encodes.
                String item = (String) parent.getSelectedItem();
                branchVal = item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        drpOrdersTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getSelectedItem();
                // Maps the chosen label back to its code, for example the third label gives "03";
                // any label outside the four leaves orderTypeVal at its previous value.
                switch (item) {
                    case "طلب":
                        orderTypeVal = "01";
                        break;
                    case "استفسار":
                        orderTypeVal = "02";
                        break;
                    case "اقتراح":
                        orderTypeVal = "03";
                        break;
                    case "شكوى":
                        orderTypeVal = "04";
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        drpDepartments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int selectedDepartment, long id) {
                // Rebuilds the request spinner with only the requests whose department id equals
                // the chosen one. For example, with requests in departments 10, 10 and 20,
                // choosing department 10 gives a two-item list. It relies on ordersList being
                // filled by the time this listener runs.
                Department item = (Department) parent.getSelectedItem();
                departmentIdVal = item.getId();
                filteredOrdersList = new ArrayList<>();
                for (OrderRequest order: ordersList) {
                    if (order.getDepartmentId().equals(departmentIdVal))
                        filteredOrdersList.add(order);
                }
                // A new adapter is created on each department change, so the request spinner's
                // selection, and with it orderVal, follows the new list.
                ordersAdapter = new ArrayAdapter<OrderRequest>(EditTicketActivity.this, android.R.layout.simple_spinner_dropdown_item, filteredOrdersList);
                ordersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                drpOrder.setAdapter(ordersAdapter);

                // Preselect the ticket's original order only on the first department selection
                if (!selected){
                    // The original request is matched by its display name from the Intent, not by
                    // id; only the name of this temporary object is compared.
                    OrderRequest order = new OrderRequest(orderVal, orderText, departmentIdVal);
                    for (int orderPosition = 0; orderPosition< ordersAdapter.getCount(); orderPosition++){
                        if (ordersAdapter.getItem(orderPosition).getName().equals(order.getName())){
                            drpOrder.setSelection(orderPosition);
                            break;
                        }
                    }
                    // Set even when no name matched, so the preselection attempt happens exactly
                    // once.
                    selected = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                //Another interface callback
            }
        });

        drpOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // orderVal follows the chosen request. The request with the fixed name checked
                // below hides the subject box, but hiding it does not clear txtSubject, so save()
                // still sends whatever text it holds.
                OrderRequest item = (OrderRequest) parent.getSelectedItem();
                orderVal = item.getId();
                if (item.getName().equals("أخرى")) {
                    boxSubject.setVisibility(View.GONE);
                } else {
                    boxSubject.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }



    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Builds and submits the modify request from the current selection fields and text. Subject
     * and body are form-encoded as UTF-8, so "a b" becomes "a+b". The password and branch go
     * through Uri.encode, while the ids and codes are appended as they are.
     */
    private void save() {
            String body = null , subject = null;
            try {
                body = URLEncoder.encode(txtDetails.getText().toString(), "UTF-8");
                subject =  URLEncoder.encode(txtSubject.getText().toString(),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Encoding an empty string gives an empty string, so an empty subject is sent as
            // "Ticket".
            if (subject.length() == 0) {
                subject = "Ticket";
            }
            // Carries the ticket id and status unchanged, the login and password kept by
            // SharedClass, and the values the spinners last set.
            baseUrl = "https://ticket-service.example/EssService.asmx/ZFM_HR_MODIFY_TICKET?NEW=V4&TICKET_ID=" +
                    ticket_Id + "&TICKET_STATUS=" + ticket_Status + "&PERNR=" + sharedData.getUserLogin() + "&PASS=" + Uri.encode(sharedData.getPassword())
                    + "&BRANCH=" + Uri.encode(branchVal) + "&DEPART_ID=" + departmentIdVal + "&TICKET_TYPE=" + orderTypeVal + "&REQ_ID=" + orderVal +
                    "&SUBJECT=" + subject + "&BODY=" + body ;
            // The task shows the outcome and closes the screen only when the server reports
            // success.
            new SubmetOrderAsyncTask(EditTicketActivity.this).execute(baseUrl);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(ticket_Status.toLowerCase().equals("o")){
            getMenuInflater().inflate(R.menu.menu_activity_order, menu);
        }else{
            drpOrdersTypes.setEnabled(false);
            drpOrder.setEnabled(false);
            drpDepartments.setEnabled(false);
            drpBranches.setEnabled(false);
            txtDetails.setEnabled(false);
            txtSubject.setEnabled(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("txtSubject", txtSubject.getText().toString());
        outState.putString("txtDetails", txtDetails.getText().toString());
        outState.putString("txtReply1", txtReply1.getText().toString());
        outState.putString("txtReply2", txtReply2.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has refilled the texts from the Intent, so the restored texts
        // replace them.
        super.onRestoreInstanceState(savedInstanceState);
        txtSubject.setText(savedInstanceState.getString("txtSubject"));
        txtDetails.setText(savedInstanceState.getString("txtDetails"));

        txtReply1.setText(savedInstanceState.getString("txtReply1"));
        txtReply2.setText(savedInstanceState.getString("txtReply2"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ProgressDialog dialog : progressDialogs) {
            dialog.dismiss();
        }
    }

    /**
     * Sends the modify request in the background behind a non-cancelable dialog, then reads the
     * DONE and MSG fields of the JSON reply.
     */
    private class SubmetOrderAsyncTask extends AsyncTask<Object, Void, Object> {
        private Context mContext;
        private ProgressDialog mDialog;
        private HttpURLConnection urlConnection;

        /**
         * The dialog is registered at construction, so onDestroy can dismiss it from then on.
         */
        public SubmetOrderAsyncTask(Context context) {
            this.mContext = context;
            mDialog = new ProgressDialog(mContext);
            progressDialogs.add(mDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog.setTitle(R.string.app_name);
            String retrievingText = getString(R.string.retrieving_data);
            mDialog.setMessage(retrievingText);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            StringBuilder stringBuilder = new StringBuilder();
            LoginClass loginClass = new LoginClass();
            String result = null;
            try {
                String baseUrl = params[0].toString();
                URL url = new URL(baseUrl);
                stringBuilder = connectionClass.getResult(baseUrl);
                if (stringBuilder!= null) {
                    result = stringBuilder.toString();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,"You are not connected to the internet", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            progressDialogs.remove(mDialog);
            try {
                if (result != null) {
                    JSONObject object = new JSONObject(result.toString());
                    String done = object.getString("DONE");
                    String msg = object.getString("MSG");
                    if (done.toLowerCase().equals("x")) {
                        String savedMessage = getResources().getString(R.string.MsgDataSaved);
                        Toast.makeText(mContext, savedMessage, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String txtMessage = Helper.isNetworkConnected(mContext)? getResources().getString(R.string.Msg_server_error):getResources().getString(R.string.Msg_check_internet) ;
                    Toast.makeText(mContext, txtMessage, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the master data behind a non-cancelable dialog, then fills the spinners and the
     * request list and preselects the ticket's values.
     */
    private class GetActionsTypesAsyncTask extends AsyncTask<Object, Void, Object> {
        private Context mContext;
        private ProgressDialog mDialog;
        private HttpURLConnection urlConnection;

        public GetActionsTypesAsyncTask(Context context) {
            this.mContext = context;
            mDialog = new ProgressDialog(mContext);
            progressDialogs.add(mDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog.setTitle(R.string.app_name);
            mDialog.setMessage("Retrieving data...");
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            StringBuilder stringBuilder = new StringBuilder();
            String result = null;
            try {
                String baseUrl = params[0].toString();
                URL url = new URL(baseUrl);
                stringBuilder = connectionClass.getResult(baseUrl);
                if (stringBuilder!= null) {
                    result = stringBuilder.toString();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,"You are not connected to the internet", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            progressDialogs.remove(mDialog);
            try {
                if (result != null) {
                    JSONObject object = new JSONObject(result.toString());
                    JSONArray branchesJsonArray = object.getJSONArray("GT_BRANCH");
                    JSONArray departmentsJsonArray = object.getJSONArray("GT_DEPART");
                    JSONArray ordersRequestJsonArray = object.getJSONArray("GT_REQ");
                    JSONArray ordersTypesJsonArray = object.getJSONArray("GT_REQ_TYPE");
                    // Branches
                    for (int i = 0; i < branchesJsonArray.length(); i++) {
                        JSONObject jsonObject = branchesJsonArray.getJSONObject(i);
                        String branchName = jsonObject.getString("BRANCH");
                        branchesList.add(branchName);
                    }
                    branchesAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, branchesList);
                    drpBranches.setAdapter(branchesAdapter);
                    // The branch is found by an equal string in the list of names.
                    int branchPosition = branchesAdapter.getPosition(branchVal);
                    drpBranches.setSelection(branchPosition);

                    // Orders Types
                    for (int i = 0; i < ordersTypesJsonArray.length(); i++) {
                        JSONObject jsonObject = ordersTypesJsonArray.getJSONObject(i);
                        String orderTypeName = jsonObject.getString("REQ_TYPE");
                        ordersTypesList.add(orderTypeName);
                    }
                    orderTypeAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, ordersTypesList);
                    drpOrdersTypes.setAdapter(orderTypeAdapter);
                    // The type label comes from the code mapping in getValues.
                    int orderTypePosition = orderTypeAdapter.getPosition(orderTypeText);
                    drpOrdersTypes.setSelection(orderTypePosition);

                    // Departments
                    for (int i = 0; i < departmentsJsonArray.length(); i++) {
                        JSONObject jsonObject = departmentsJsonArray.getJSONObject(i);
                        String departmentId = jsonObject.getString("DEPART_ID");
                        String departmentName = jsonObject.getString("DEPART_TXT");
                        Department department = new Department(departmentId, departmentName);
                        departmentsList.add(department);
                    }
                    departmentsAdapter = new ArrayAdapter<Department>(mContext, android.R.layout.simple_spinner_dropdown_item, departmentsList);
                    drpDepartments.setAdapter(departmentsAdapter);
                    // The department is matched by its display text from the Intent, not by id.
                    // The department listener then resets departmentIdVal to the matched item's
                    // id.
                    Department department = new Department(departmentIdVal, departmentTextVal);
                    for (int departmentPosition = 0; departmentPosition< departmentsAdapter.getCount(); departmentPosition++){
                        if (departmentsAdapter.getItem(departmentPosition).getName().equals(department.getName())){
                            drpDepartments.setSelection(departmentPosition);
                            break;
                        }
                    }
                    // Orders Requests
                    for (int i = 0; i < ordersRequestJsonArray.length(); i++) {
                        JSONObject jsonObject = ordersRequestJsonArray.getJSONObject(i);
                        String requestId = jsonObject.getString("DP_REQID");
                        String requestName = jsonObject.getString("DP_REQTXT");
                        String requestDepartmentId = jsonObject.getString("DEPART_ID");
                        OrderRequest request = new OrderRequest(requestId, requestName, requestDepartmentId);
                        ordersList.add(request);
                    }
                } else {
                    String txtMessage = getResources().getString(R.string.MsgErrorNetworkConnection);
                    Toast.makeText(mContext, txtMessage, Toast.LENGTH_SHORT).show();
                    ((Activity) mContext).finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

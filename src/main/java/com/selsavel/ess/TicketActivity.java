/*
 * Builds the ticket-creation screen. On start it fetches master data from a web service and fills
 * four spinners with branches, ticket types, departments and requests, and each spinner's listener
 * stores its selection in a field. Choosing a department rebuilds drpOrder from ordersList,
 * keeping only that department's requests. The save menu item reads those fields and the two text
 * boxes into a query string and sends it through SubmetOrderAsyncTask, whose JSON reply either
 * closes the screen or shows the server's message. Both tasks fetch through ConnectionClass off
 * the main thread and register their dialogs in progressDialogs, so onDestroy can dismiss any
 * still open.
 */
package com.selsavel.ess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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

public class TicketActivity extends AppCompatActivity {
    /**
     * Holds the most recent request URL; getActions and save overwrite it before each task starts.
     */
    private String baseUrl;
    SharedClass sharedData;
    ConnectionClass connectionClass;
    // The dialogs of the running tasks: dismissed with the screen, so that none outlives its window
    private final List<ProgressDialog> progressDialogs = new ArrayList<>();
    private EditText txtSubject, txtDetails;
    /**
     * Values sent with a ticket: branchVal is the branch label, departmentVal and orderVal are ids
     * of the selected items, and orderTypeVal is a two-digit code; each stays null until its
     * spinner first reports a selection.
     */
    private String branchVal, orderVal, departmentVal, orderTypeVal;
    private Spinner drpBranches, drpOrdersTypes, drpDepartments, drpOrder;
    private ArrayList<String> branchesList, ordersTypesList;
    private ArrayList<Department> departmentsList;
    /**
     * ordersList holds every request from the master data, while filteredOrdersList is rebuilt on
     * each department selection and backs drpOrder.
     */
    private ArrayList<OrderRequest> ordersList, filteredOrdersList;
    /**
     * Container of the subject field, hidden or shown by drpOrder's listener.
     */
    private LinearLayout boxSubject;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);


        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_ticket);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        // The up arrow leads to onSupportNavigateUp, which behaves like Back.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // The lists must exist before the fetch starts, because the task's onPostExecute appends
        // to them and hands them to adapters.
        branchesList = new ArrayList<>();
        ordersTypesList = new ArrayList<>();
        departmentsList = new ArrayList<>();
        ordersList = new ArrayList<>();

        sharedData = new SharedClass(this);
        connectionClass = new ConnectionClass(this);
        txtSubject = findViewById(R.id.txtSubject);
        txtDetails = findViewById(R.id.txtDetails);
        drpBranches = findViewById(R.id.drpBranches);
        drpOrdersTypes = findViewById(R.id.drpOrdersTypes);
        drpDepartments = findViewById(R.id.drpDepartments);
        drpOrder = findViewById(R.id.drpOrder);
        boxSubject=findViewById(R.id.boxSubject);
        // Runs last because the listeners and the task both use the views found above.
        getActions();

    }

    /**
     * Starts the fetch before wiring the listeners; this order holds because onPostExecute runs
     * later on the main thread, after getActions has returned.
     */
    private void getActions() {
        baseUrl = "https://essservice.example/EssService.asmx/ZFM_HR_TICKET_MASTER_DATA?NEW=V4";
        new GetActionsTypesAsyncTask(this).execute(baseUrl);

        drpBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getSelectedItem();
                branchVal = selectedItem;

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        drpOrdersTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getSelectedItem();
//                ،طلب، استفسار، اقتراح، شكوى
//                01، 02، 03، 04
                switch (selectedItem) {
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
                }


            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        drpDepartments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Department selectedDepartment = (Department) parent.getSelectedItem();
                departmentVal = selectedDepartment.getId();


                // A fresh list on each selection. For example, with requests (1, A), (2, B) and
                // (3, A), choosing department A gives [1, 3]; before the master data arrives,
                // ordersList is empty and drpOrder gets an empty adapter.
                filteredOrdersList = new ArrayList<>();

                for (OrderRequest item : ordersList) {
                    if (item.getDepartmentId().equals(departmentVal)) {
                        filteredOrdersList.add(item);
                    }
                }
                ArrayAdapter<OrderRequest> adapterType = new ArrayAdapter<>(TicketActivity.this, android.R.layout.simple_spinner_dropdown_item, filteredOrdersList);
                adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Replaces the request choices; orderVal changes only when drpOrder itself reports
                // a selection.
                drpOrder.setAdapter(adapterType);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        drpOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                OrderRequest selectedItem = (OrderRequest) parent.getSelectedItem();
                orderVal = selectedItem.getId();
                // A request whose name equals this fixed label hides the subject box, and any
                // other request shows it again, so the box always follows the current request.
                if (selectedItem.getName().equals("أخرى")){
                    boxSubject.setVisibility(View.GONE);
                }else{
                    boxSubject.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    @Override
    public boolean onSupportNavigateUp() {
        //This method is called when the up button is pressed. Just the pop back stack.
        onBackPressed();
        return true;
    }

    /**
     * Builds the create-ticket URL from the stored selections and the two text boxes, then starts
     * the submit task; the reply is handled in SubmetOrderAsyncTask.onPostExecute.
     */
    private void save() {
        String details, subject;
        details = null;
        subject = null;
        try {
            details = URLEncoder.encode(txtDetails.getText().toString(), "UTF-8");
            subject = URLEncoder.encode(txtSubject.getText().toString(), "UTF-8");


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty subject field, for example when the box was hidden and left blank, is sent as
        // the word Ticket.
        if (subject.length() == 0) {
            subject = "Ticket";
        }
        // Subject and details were URL-encoded above, and branch, password and phone number are
        // encoded here with Uri.encode; the login, ids, type code and SIM serial are appended as
        // they are. For example, the branch Main Office becomes Main%20Office.
        baseUrl = "https://essservice.example/EssService.asmx/ZFM_HR_CREATE_TICKET" +
                "?NEW=V4" +
                "&REQUESTER=" + sharedData.getUserLogin() +
                "&PASS=" + Uri.encode(sharedData.getPassword()) +
                "&BRANCH=" + Uri.encode(branchVal) +
                "&DEPART_ID=" + departmentVal +
                "&TICKET_TYPE=" + orderTypeVal +
                "&REQ_ID=" + orderVal +
                "&SUBJECT=" + subject +
                "&BODY=" + details +
                "&SIM_NUM=" + sharedData.getSIMSerialNumber() +
                "&TELE_NUM=" + Uri.encode(sharedData.getSIMPhoneNumber());

        new SubmetOrderAsyncTask(this).execute(baseUrl);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            // Save is the only item handled here; every other item goes to the superclass.
            case R.id.action_save:
                save();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two text boxes are kept; after recreation the spinners and lists are filled
        // again by the new fetch that onCreate starts.
        outState.putString("txtSubject", txtSubject.getText().toString());
        outState.putString("txtDetails", txtDetails.getText().toString());

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these texts replace the empty boxes of the new layout.
        txtSubject.setText(savedInstanceState.getString("txtSubject"));
        txtDetails.setText(savedInstanceState.getString("txtDetails"));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog of any task that has not finished; finished tasks have already
        // removed theirs in onPostExecute.
        for (ProgressDialog dialog : progressDialogs) {
            dialog.dismiss();
        }
    }

    /**
     * Sends the ticket URL in the background behind a non-cancelable dialog; the reply's DONE and
     * MSG fields decide what the user sees.
     */
    private class SubmetOrderAsyncTask extends AsyncTask<Object, Void, Object> {
        private HttpURLConnection urlConnection;
        private Context mContext;
        private ProgressDialog mDialog;

        public SubmetOrderAsyncTask(Context context) {
            this.mContext = context;
            mDialog = new ProgressDialog(mContext);
            // Registered at construction, so onDestroy can dismiss it even if the task has not yet
            // shown it.
            progressDialogs.add(mDialog);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.setTitle(R.string.app_name);
            mDialog.setMessage(getString(R.string.retrieving_data));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        /**
         * Returns the reply text, or null when ConnectionClass gives no data or an exception is
         * thrown. The no-data toast is posted through runOnUiThread because this method runs on a
         * worker thread.
         */
        protected String doInBackground(Object... urls) {
            StringBuilder result = new StringBuilder();
            LoginClass loginData = new LoginClass();
            try {
                String urlString = urls[0].toString();

                URL url = new URL(urlString);
                StringBuilder data = connectionClass.getResult(urlString);
                if (data != null) {
                    return data.toString();

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "You are not connected to the internet", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Object s) {
            // The dialog is closed and unregistered before parsing, so it goes away whatever the
            // reply holds.
            mDialog.dismiss();
            progressDialogs.remove(mDialog);
            try {
                if (s != null) {
                    JSONObject object = new JSONObject(s.toString());
                    String done = object.getString("DONE");
                    String message = object.getString("MSG");
                    // Success is any DONE value containing x or X. For example, DONE = X shows the
                    // saved message and closes the screen, while an empty DONE shows the server's
                    // MSG and keeps the form open for another try.
                    if (done.toLowerCase().contains("x")) {
                        message = getResources().getString(R.string.MsgDataSaved);
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null reply is explained by checking connectivity now: with no network the
                    // user sees the internet message, otherwise a server error.
                    String message;
                    if (!Helper.isNetworkConnected(mContext)) {
                        message = getResources().getString(R.string.Msg_check_internet);
                    } else {
                        message = getResources().getString(R.string.Msg_server_error);
                    }
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON, or that lacks DONE or MSG, ends here with no message
                // to the user.
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches the master data once at start. On success it fills the branch, type and department
     * spinners and the full request list; on a null reply it shows an error and closes the screen.
     */
    private class GetActionsTypesAsyncTask extends AsyncTask<Object, Void, Object> {
        private HttpURLConnection urlConnection;
        private Context mContext;
        private ProgressDialog mDialog;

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

        protected String doInBackground(Object... urls) {
            StringBuilder result = new StringBuilder();
            try {
                String urlString = urls[0].toString();
                URL url = new URL(urlString);
                StringBuilder data = connectionClass.getResult(urlString);
                if (data != null) {
                    return data.toString();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "You are not connected to the internet", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Object s) {
            mDialog.dismiss();
            progressDialogs.remove(mDialog);
            if (s != null) {
                try {
                    JSONObject object = new JSONObject(s.toString());

                    // All four arrays are read before any list is filled, so a missing key throws
                    // before any spinner changes.
                    JSONArray jsonBranches = object.getJSONArray("GT_BRANCH");
                    JSONArray jsonDepartments = object.getJSONArray("GT_DEPART");
                    JSONArray jsonTypes = object.getJSONArray("GT_REQ");
                    JSONArray jsonOrderRequestsTypes = object.getJSONArray("GT_REQ_TYPE");

                    for (int j = 0; j < jsonBranches.length(); j++) {
                        JSONObject jsonBranchObj = jsonBranches.getJSONObject(j);
                        String branch = jsonBranchObj.getString("BRANCH");
                        branchesList.add(branch);
                    }


                    ArrayAdapter<String> adapterBranch = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, branchesList);
                    adapterBranch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    drpBranches.setAdapter(adapterBranch);

                    for (int j = 0; j < jsonOrderRequestsTypes.length(); j++) {
                        JSONObject jsonObj = jsonOrderRequestsTypes.getJSONObject(j);
                        String type = jsonObj.getString("REQ_TYPE");
                        ordersTypesList.add(type);
                    }


                    // A type code is set only if these labels match the four in the drpOrdersTypes
                    // switch.
                    ArrayAdapter<String> adapterType = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, ordersTypesList);
                    adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    drpOrdersTypes.setAdapter(adapterType);

                    for (int j = 0; j < jsonDepartments.length(); j++) {


                        JSONObject jsonObj = jsonDepartments.getJSONObject(j);
                        String departId = jsonObj.getString("DEPART_ID");
                        String departName = jsonObj.getString("DEPART_TXT");
                        Department newDepartment = new Department(departId, departName);
                        departmentsList.add(newDepartment);
                    }


                    ArrayAdapter<Department> adapterDepartments = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, departmentsList);
                    adapterDepartments.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // ordersList is filled only after this adapter is set; the drpDepartments
                    // listener reads it whenever a department selection is reported.
                    drpDepartments.setAdapter(adapterDepartments);

                    // Each request keeps its department id, which the drpDepartments listener
                    // compares when filtering.
                    for (int j = 0; j < jsonTypes.length(); j++) {


                        JSONObject jsonObj = jsonTypes.getJSONObject(j);
                        String orderId = jsonObj.getString("DP_REQID");
                        String orderName = jsonObj.getString("DP_REQTXT");
                        String departId = jsonObj.getString("DEPART_ID");
                        OrderRequest newType = new OrderRequest(orderId, orderName, departId);
                        ordersList.add(newType);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without master data the form cannot be filled, so the screen shows an error and
                // closes.
                String message = getResources().getString(R.string.MsgErrorNetworkConnection);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                ((Activity) mContext).finish();
            }
        }
    }
}

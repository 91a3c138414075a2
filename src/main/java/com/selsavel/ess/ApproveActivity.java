/*
 * Manager screen for deciding on one employee request. The request id arrives as the "Message"
 * intent extra. A detail task fetches the request from the web service and fills the text views,
 * and the save button sends the chosen decision with the manager's note. Each network call runs in
 * its own AsyncTask, and its non-cancelable progress dialog stays in progressDialogs until the
 * task finishes or the screen is destroyed. Requests carry the stored login and password from
 * SharedClass as query parameters, and replies are parsed as JSON on the main thread in
 * onPostExecute.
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
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Switch;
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

public class ApproveActivity extends AppCompatActivity {
    Switch switchAction;
    SharedClass sharedData;
    ConnectionClass connectionClass;
    // The dialogs of the running tasks: dismissed with the screen, so that none outlives its window
    private final List<ProgressDialog> progressDialogs = new ArrayList<>();

    TextView txtActionType, txtFromDate, txtToDate, txtFromTime, txtToTime, txtNotes, txtEmpName, txtMNotes, txtTotal;
    /**
     * Id is the request id taken from the intent; approveVal is the decision code sent as
     * M_ACTION, "01" for agree and "02" for not agree.
     */
    String Id, approveVal;
    Button btnSave;

    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        setSupportActionBar(toolbar);

        sharedData = new SharedClass(this);
        connectionClass = new ConnectionClass(this);

        Intent intent = getIntent();
        Id = intent.getStringExtra("Message");

        txtActionType = findViewById(R.id.txtActionType);
        txtFromDate = findViewById(R.id.txtFromDate);
        txtToDate = findViewById(R.id.txtToDate);
        txtFromTime = findViewById(R.id.txtFromTime);
        txtToTime = findViewById(R.id.txtToTime);
        txtNotes = findViewById(R.id.txtNotes);
        txtEmpName = findViewById(R.id.txtEmpName);
        txtMNotes = findViewById(R.id.txtMNotes);
        txtTotal = findViewById(R.id.txtTotal);

        // Defaults to agree, so a save without touching the radio group sends "01".
        approveVal = "01";
        radioGroup = findViewById(R.id.actionRadioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id leaves the previous code in place.
                if (checkedId == R.id.btnAgree) {
                    approveVal = "01";
                } else if (checkedId == R.id.btnNotAgree) {
                    approveVal = "02";
                }
            }
        });

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // URLEncoder applies form encoding, so a note of "ok now" becomes "ok+now".
                    // The password goes through Uri.encode instead, and the login and Id are
                    // appended as they are. UnsupportedEncodingException cannot occur for UTF-8,
                    // which every Java platform supports.
                    String text = URLEncoder.encode(txtMNotes.getText().toString(), "UTF-8");
                    final String URL = "https://ess.example/EssService.asmx/ZHR_ESS_APPROVE_REQUEST?NEW=V4&PERNR=" +
                            sharedData.getUserLogin().toString() + "&ICNUM=" +
                            Uri.encode(sharedData.getPassword().toString()) + "&ZID=" + Id + "&M_ACTION=" + approveVal + "&M_NOTE=" + text;
                    // A new task and dialog are created on every tap; the result handler closes
                    // this screen when the server reports success.
                    new ActionAsyncTask(ApproveActivity.this).execute(URL);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });


        // Detail request built from the same credentials and request id; it starts as soon as the
        // screen is created, before any user input.
        final String URL = "https://ess.example/EssService.asmx/ZHR_ESS_REQ_DETAILS_MANAGER?NEW=V4&PERNR=" +
                sharedData.getUserLogin().toString() + "&ICNUM=" +
                Uri.encode(sharedData.getPassword().toString()) + "&ZID=" + Id;

        new VicationDetailAsyncTask(ApproveActivity.this).execute(URL);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialogs of tasks still running, since each task removes its own dialog
        // only in onPostExecute.
        for (ProgressDialog dialog : progressDialogs) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Formats a number string to two decimals and puts any minus sign at the end. For "12.5-", the
     * '-' becomes a space, the string is trimmed and parsed as 12.5, and the result is "12.50-".
     * "-4" gives "4.00-" and "3" gives "3.00". String.format uses the default locale, so the
     * decimal separator can differ, and a non-numeric value throws NumberFormatException.
     */
    private String getFloatAsString(String value) {
        String res;
        if (value.contains("-")) {
            res = String.format("%.2f", Float.parseFloat(value.replace('-', ' ').trim())) + "-";
        } else {
            res = String.format("%.2f", Float.parseFloat(value.trim()));
        }

        return res;
    }

    /**
     * Sends the decision request and closes the screen when the reply's DONE field contains an x
     * in either case; otherwise it shows the reply's MSG.
     */
    private class ActionAsyncTask extends AsyncTask<Object, Void, Object> {

        private HttpURLConnection urlConnection;
        private ProgressDialog mDialog;
        private Context mContext;


        /**
         * The dialog is registered in progressDialogs at construction, before execute, so
         * onDestroy can reach it even if the task has not started.
         */
        public ActionAsyncTask(Context context) {
            mContext = context;
            mDialog = new ProgressDialog(mContext);
            progressDialogs.add(mDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String progressDialogMessage = getString(R.string.retrieving_data);
            mDialog.setMessage(progressDialogMessage);
            // Not cancelable, so the user cannot dismiss it while the request is in flight; only
            // onPostExecute or onDestroy closes it.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... objects) {
            StringBuilder stringBuilder = new StringBuilder();
            LoginClass logInClass = new LoginClass();
            try {
                String stringURL = objects[0].toString();
                URL url = new URL(stringURL);

                // A null result from getResult is treated as no connection, and the toast goes
                // through runOnUiThread because doInBackground runs on a worker thread.
                stringBuilder = connectionClass.getResult(stringURL);
                if (stringBuilder != null) {
                    return stringBuilder.toString();
                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "You are not connected to the internet", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a null builder or any exception; onPostExecute then picks its message by
            // checking the network again.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            progressDialogs.remove(mDialog);

            try {
                if (result != null) {

                    JSONObject jsonObject = new JSONObject(result.toString());
                    String isDone = jsonObject.getString("DONE");
                    String isMSG = jsonObject.getString("MSG");
                    // A DONE of "X" or "x" counts as success. A missing DONE or MSG key throws
                    // JSONException, which is only printed and leaves the screen open.
                    if (isDone.toLowerCase().contains("x")) {
                        finish();

                    } else {
                        Toast.makeText(mContext, isMSG, Toast.LENGTH_LONG).show();
                    }

                } else {
                    // The network is checked again after the call, so the toast can tell a lost
                    // connection from a server failure.
                    String error = "";
                    boolean con = Helper.isNetworkConnected(mContext);
                    if (!con) {
                        error = getResources().getString(R.string.Msg_check_internet);
                    } else {
                        error = getResources().getString(R.string.Msg_server_error);
                    }
                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the request details and shows the first entry of the reply's LIST array; a null
     * reply closes the screen after a toast.
     */
    private class VicationDetailAsyncTask extends AsyncTask<Object, Void, Object> {

        private HttpURLConnection urlConnection;
        private ProgressDialog mDialog;
        private Context mContext;


        public VicationDetailAsyncTask(Context context) {
            mContext = context;
            mDialog = new ProgressDialog(mContext);
            progressDialogs.add(mDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String progressDialogMessage = getString(R.string.retrieving_data);
            mDialog.setMessage(progressDialogMessage);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... objects) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                String stringURL = objects[0].toString();
                URL url = new URL(stringURL);

                stringBuilder = connectionClass.getResult(stringURL);
                if (stringBuilder != null) {
                    return stringBuilder.toString();
                } else {

                    runOnUiThread(new Runnable() {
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

        @Override
        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            progressDialogs.remove(mDialog);

            try {
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result.toString());

                    JSONArray jsonArray = jsonObject.getJSONArray("LIST");
                    // Only the first element is used. An empty LIST or a missing key throws
                    // JSONException, which is printed, and filling the views stops at that point.
                    JSONObject actionObject = jsonArray.getJSONObject(0);

                    if (actionObject != null) {
                        txtActionType.setText(actionObject.getString("ABS_TYPE_S"));
                        txtEmpName.setText(actionObject.getString("E_NAME"));
                        txtFromDate.setText(actionObject.getString("BEGDA"));
                        txtToDate.setText(actionObject.getString("ENDDA"));
                        txtFromTime.setText(actionObject.getString("BEGUZ"));
                        txtToTime.setText(actionObject.getString("ENDUZ"));
                        txtNotes.setText(actionObject.getString("E_NOTE"));
                        String Account = actionObject.getString("VAC_BAL");
                        // VAC_BAL is shown with two decimals and any minus sign moved to the end,
                        // so "-4" is shown as "4.00-".
                        Account = getFloatAsString(Account);
                        txtTotal.setText(Account);
                    }

                } else {
                    String msg = getResources().getString(R.string.MsgErrorNetworkConnection);
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    ((Activity) mContext).finish();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

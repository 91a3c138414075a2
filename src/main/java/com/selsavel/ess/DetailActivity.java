/*
 * Shows the details of one request, chosen by the intent extras, and lets the user cancel it.
 * onCreate reads the request id and a type flag and builds a details URL from the stored login and
 * password. It then starts VicationDetailAsyncTask, which fetches JSON through ConnectionClass off
 * the UI thread and fills the text views. The cancel button sends a cancel URL through
 * CancelRequestAsyncTask, which closes the screen when the response's DONE value contains an x.
 * Each task registers its progress dialog in a shared list that onDestroy dismisses, and the save
 * and restore callbacks copy the text views' contents by key.
 */
package com.selsavel.ess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

public class DetailActivity extends AppCompatActivity {
    /**
     * Intent key for the request id, which is sent as the ZID query parameter of both the details
     * and the cancel URLs.
     */
    public static final String EXTRA_MESSAGE = "Message";
    public static final String EXTRA_TYPE = "TYPE";

    TextView txtActionType, txtFromDate, txtToDate, txtFromTime, txtToTime, txtNotes, txtEmpName, txtSapNo;

    /**
     * Read from the intent; if the extra is absent this is null, and encodeParam then sends the
     * literal text "null".
     */
    String Id;
    /**
     * Picks the details endpoint in the switch below; a null value makes that switch throw
     * NullPointerException.
     */
    String type;
    SharedClass sharedData;
    ConnectionClass connectionClass;
    // The dialogs of the running tasks: dismissed with the screen, so that none outlives its window
    private final List<ProgressDialog> progressDialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        setSupportActionBar(toolbar);

        sharedData = new SharedClass(this);
        connectionClass = new ConnectionClass(this);

        Intent intent = getIntent();
        Id = intent.getStringExtra(EXTRA_MESSAGE);
        type = intent.getStringExtra(EXTRA_TYPE);

        // Stays null when type is neither "E" nor "M". The detail task's params[0].toString() then
        // throws inside its try, doInBackground returns null, and onPostExecute shows the network
        // error and finishes the screen.
        String URL = null;

        txtActionType = findViewById(R.id.txtActionType);
        txtFromDate = findViewById(R.id.txtFromDate);
        txtToDate = findViewById(R.id.txtToDate);
        txtFromTime = findViewById(R.id.txtFromTime);
        txtToTime = findViewById(R.id.txtToTime);
        txtNotes = findViewById(R.id.txtNotes);
        txtEmpName = findViewById(R.id.txtEmpName);

        FloatingActionButton btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built at click time, so it uses the login and password stored at that moment,
                // each URL-encoded like the details URL.
                final String _URL = "https://essservice.example/EssService.asmx/ZHR_ESS_CANCEL_MYREQUESTS?NEW=V4&PERNR=" + encodeParam(sharedData.getUserLogin().toString())
                        + "&ICNUM=" + encodeParam(sharedData.getPassword().toString()) + "&ZID=" + encodeParam(Id);
                // An AsyncTask runs only once, so each click makes a new task, and each task adds
                // its own dialog to progressDialogs.
                new CancelRequestAsyncTask(DetailActivity.this).execute(_URL);
            }
        });

        switch (type) {
            case "E":
                // Type "E" uses this endpoint and hides the employee name view; INVISIBLE keeps
                // its space in the layout.
                URL = "https://essservice.example/EssService.asmx/ZHR_ESS_REQUEST_DETAILS?NEW=V4&PERNR=" + encodeParam(sharedData.getUserLogin().toString())
                        + "&ICNUM=" + encodeParam(sharedData.getPassword().toString()) + "&ZID=" + encodeParam(Id);
                txtEmpName.setVisibility(View.INVISIBLE);
                break;
            case "M":
                // Type "M" uses the manager endpoint and leaves the name view shown.
                URL = "https://essservice.example/EssService.asmx/ZHR_ESS_REQ_DETAILS_MANAGER?NEW=V4&PERNR=" + encodeParam(sharedData.getUserLogin().toString())
                        + "&ICNUM=" + encodeParam(sharedData.getPassword().toString()) + "&ZID=" + encodeParam(Id);
                break;
        }

        new VicationDetailAsyncTask(DetailActivity.this).execute(URL);
    }

    /**
     * String.valueOf turns null into "null" before encoding; UTF-8 is always supported in Java, so
     * the checked exception is only rethrown unchecked. Example: "a b&c" becomes "a+b%26c".
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        // Dismisses the dialogs of tasks still running when the screen goes; tasks that already
        // finished removed theirs in onPostExecute.
        super.onDestroy();
        for (ProgressDialog dialog : progressDialogs) {
            dialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys here must match the ones read back in onRestoreInstanceState.
        super.onSaveInstanceState(savedInstanceState);

        // save states here
        savedInstanceState.putString("txtActionType", txtActionType.getText().toString());
        savedInstanceState.putString("txtFromDate", txtFromDate.getText().toString());
        savedInstanceState.putString("txtToDate", txtToDate.getText().toString());
        savedInstanceState.putString("txtFromTime", txtFromTime.getText().toString());
        savedInstanceState.putString("txtToTime", txtToTime.getText().toString());
        savedInstanceState.putString("txtNotes", txtNotes.getText().toString());
        savedInstanceState.putString("txtEmpName", txtEmpName.getText().toString());
        // txtSapNo is never bound to a view
        if (txtSapNo != null)
            savedInstanceState.putString("txtSapNo", txtSapNo.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restore states here
        txtActionType.setText(savedInstanceState.getString("txtActionType"));
        txtFromDate.setText(savedInstanceState.getString("txtFromDate"));
        txtToDate.setText(savedInstanceState.getString("txtToDate"));
        txtFromTime.setText(savedInstanceState.getString("txtFromTime"));
        txtToTime.setText(savedInstanceState.getString("txtToTime"));
        txtNotes.setText(savedInstanceState.getString("txtNotes"));
        txtEmpName.setText(savedInstanceState.getString("txtEmpName"));
        if (txtSapNo != null)
            txtSapNo.setText(savedInstanceState.getString("txtSapNo"));
    }

    /**
     * Sends the cancel request and reports the result. The dialog is shown in onPreExecute, the
     * network call runs in doInBackground, and the JSON reply is parsed on the UI thread in
     * onPostExecute.
     */
    private class CancelRequestAsyncTask extends AsyncTask<Object, Void, Object>

    {
        private Context mContext;
        private HttpURLConnection urlConnection;
        private ProgressDialog mDialog;

        public CancelRequestAsyncTask(Context context) {
            this.mContext = context;
            // Created and registered in the constructor, so onDestroy can dismiss it even if the
            // screen closes before the task finishes.
            mDialog = new ProgressDialog(mContext);
            progressDialogs.add(mDialog);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.setTitle(R.string.app_name);
            String msg = getString(R.string.retrieving_data);
            mDialog.setMessage(msg);
            // Not cancelable, so the user cannot dismiss it while the request is in flight.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            StringBuilder result = new StringBuilder();
            LoginClass loginClass = new LoginClass();
            try {
                String urlString = params[0].toString(); // URL to call
                URL url = new URL(urlString);

                result = connectionClass.getResult(urlString);

                if (result != null)
                    return result.toString();

                else

                {
                    // A Toast must be made on the UI thread, hence runOnUiThread; onPostExecute
                    // then shows a second message for the same null result.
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
        protected void onPostExecute(Object result)

        {
            // Closes and unregisters the dialog first, so it goes away whatever the outcome below.
            mDialog.dismiss();
            progressDialogs.remove(mDialog);
            try {
                if (result != null) {
                    JSONObject jsonRootObject;
                    jsonRootObject = new JSONObject(result.toString());
                    // getString throws JSONException if DONE or MSG is missing; the catch below
                    // only logs it, so no message is shown.
                    String done = jsonRootObject.getString("DONE");
                    String msg = jsonRootObject.getString("MSG");

                    // Case-insensitive: "X" or "x" anywhere in DONE means success, which shows the
                    // cancelled message and closes the screen; any other value, even "", shows the
                    // server's MSG instead.
                    if (done.toLowerCase().contains("x")) {
                        String message = getResources().getString(R.string.MsgRequestCanceled);
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        finish();
                    } else
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
                else {
                    String Msg = "";
                    // With no response, the current connectivity decides whether the user sees the
                    // internet message or the server error.
                    if (Helper.isNetworkConnected(mContext) == false)
                        Msg = getResources().getString(R.string.Msg_check_internet);
                    else
                        Msg = getResources().getString(R.string.Msg_server_error);
                    Toast.makeText(mContext, Msg, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one request's details with the same dialog and background path as the cancel task,
     * then copies fields of the first LIST record into the views.
     */
    private class VicationDetailAsyncTask extends AsyncTask<Object, Void, Object> {
        private Context mContext;
        private HttpURLConnection urlConnection;
        private ProgressDialog mDialog;

        public VicationDetailAsyncTask(Context context) {
            this.mContext = context;
            mDialog = new ProgressDialog(mContext);
            // Registered like the cancel task's dialog, so onDestroy can dismiss it if the screen
            // closes first.
            progressDialogs.add(mDialog);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String msg = getString(R.string.retrieving_data);
            mDialog.setCancelable(false);
            mDialog.setMessage(msg);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            StringBuilder result = new StringBuilder();
            LoginClass loginClass = new LoginClass();
            try {
                String urlString = params[0].toString(); // URL to call
                URL url = new URL(urlString);
                // Null here means no response; the Toast below is posted to the UI thread and null
                // is returned.
                result = connectionClass.getResult(urlString);

                if (result != null)
                    return result.toString();

                else

                {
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
            // Dismissed and removed from the list before parsing, so a parse failure cannot leave
            // it on screen.
            mDialog.dismiss();
            progressDialogs.remove(mDialog);
            try {

                JSONObject jsonRootObject;
                if (result != null) {
                    jsonRootObject = new JSONObject(result.toString());

                    // A missing LIST or an empty array makes getJSONArray or getJSONObject(0)
                    // throw JSONException. It is caught below, and the views keep their previous
                    // text.
                    JSONArray jsonVacArray = jsonRootObject.getJSONArray("LIST"); // to get records array

                    // Only the first record is shown; any further entries in LIST are ignored.
                    JSONObject jsonVacObject = jsonVacArray.getJSONObject(0);// to get single record

                    if (jsonVacObject == null)
                        return;

                    // Each key must be present, or getString throws and the fields not yet set
                    // keep their old text.
                    txtActionType.setText(jsonVacObject.getString("ABS_TYPE_S"));
                    txtEmpName.setText(jsonVacObject.getString("E_NAME"));
                    txtFromDate.setText(jsonVacObject.getString("BEGDA"));
                    txtToDate.setText(jsonVacObject.getString("ENDDA"));
                    txtFromTime.setText(jsonVacObject.getString("BEGUZ"));
                    txtToTime.setText(jsonVacObject.getString("ENDUZ"));
                    txtNotes.setText(jsonVacObject.getString("E_NOTE"));
                } else {
                    // Unlike the cancel task, a failed details fetch also closes the screen, since
                    // there is nothing to show.
                    String message = getResources().getString(R.string.MsgErrorNetworkConnection);
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    ((Activity)mContext).finish();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

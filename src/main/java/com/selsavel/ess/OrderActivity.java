/*
 * Lets an employee build a leave request from an absence type, two dates, two times and a note,
 * and send it to a web service in two steps. onCreate sets up pickers that write readable text
 * into the fields and compact strings into startDate, endDate, startTime and endTime, then starts
 * a task that loads the absence types into the spinner. The save menu item runs save(), which
 * sends these values for a simulation; only when the simulation's OK field contains an x does
 * CheckOrderAsyncTask start SubmetOrderAsyncTask to create the request, with manager and SIM data
 * added. Each task adds its progress dialog to progressDialogs in its constructor and removes it
 * in onPostExecute; onDestroy dismisses any still listed.
 */
package com.selsavel.ess;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selsavel.ess.Helpers.Helper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used only for the text shown in the date fields; the server gets the separate yyyyMMdd
     * strings built in the date listeners.
     */
    private final String FORMAT_DATE = "dd-MM-yyyy";
    /**
     * Supplies the login, password, manager id and SIM values that go into the request URLs.
     */
    SharedClass sharedData;
    /**
     * Each task fetches its URL through getResult and treats a null result as a failed connection.
     */
    ConnectionClass connectionClass;
    // The dialogs of the running tasks: dismissed with the screen, so that none outlives its window
    private final List<ProgressDialog> progressDialogs = new ArrayList<>();
    private Button btnSaveOrder;
    private EditText txtToDate;
    private EditText txtFromDate;
    private EditText txtENotes;
    private EditText txtToTime;
    private EditText txtFromTime;
    private Spinner drpActionType;
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;
    private TimePickerDialog fromTimePickerDialog;
    private TimePickerDialog toTimePickerDialog;
    /**
     * Set from the selected spinner item's id and sent as ABSENCETYPE; it stays null until the
     * spinner reports a selection.
     */
    private String actionTypeVal;
    /**
     * Filled by GetActionsTypesAsyncTask and used as the backing list of the spinner adapter.
     */
    private ArrayList<ActionsTypes> actionTypeList;
    /**
     * Reused for every request: onCreate, save() and CheckOrderAsyncTask each overwrite it just
     * before starting a task.
     */
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        actionTypeList = new ArrayList<>();

        sharedData = new SharedClass(OrderActivity.this);
        connectionClass = new ConnectionClass(OrderActivity.this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_order);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        txtFromDate = findViewById(R.id.txtFromDate);
        // TYPE_NULL keeps the soft keyboard from opening, so these four fields are filled only
        // through the pickers that onClick opens.
        txtFromDate.setInputType(InputType.TYPE_NULL);
        txtToDate = findViewById(R.id.txtToDate);
        txtToDate.setInputType(InputType.TYPE_NULL);

        drpActionType = findViewById(R.id.drpActionType);

        txtFromTime = findViewById(R.id.txtFromTime);
        txtFromTime.setInputType(InputType.TYPE_NULL);
        txtToTime = findViewById(R.id.txtToTime);
        txtToTime.setInputType(InputType.TYPE_NULL);

        txtENotes = findViewById(R.id.txtENotes);

        txtFromDate.setOnClickListener(this);
        txtToDate.setOnClickListener(this);
        txtFromTime.setOnClickListener(this);
        txtToTime.setOnClickListener(this);


        // The pickers open at the current date and time; the time pickers use a 12-hour dial
        // because is24HourView is false.
        Calendar newCalendar = Calendar.getInstance();
        int hour = newCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = newCalendar.get(Calendar.MINUTE);

        fromDatePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();

                // Calendar months are zero-based, so the display text goes through
                // SimpleDateFormat while the compact string below adds 1 itself. Example: year Y,
                // monthOfYear 2, day 5 shows 05-03-Y and yields startDate Y0305.
                newDate.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE, Locale.getDefault());
                String finalDate = sdf.format(newDate.getTime());

                txtFromDate.setText(finalDate);
                String monthVal, dayVal;
                // monthOfYear below 9 means a month number of 1 to 9 that needs a leading zero: 8
                // gives 09, 9 gives 10.
                if (monthOfYear < 9) {
                    monthVal = "0" + String.valueOf(monthOfYear + 1);
                } else {
                    monthVal = String.valueOf(monthOfYear + 1);

                }
                if (dayOfMonth < 10) {
                    dayVal = "0" + String.valueOf(dayOfMonth);
                } else {
                    dayVal = String.valueOf(dayOfMonth);

                }
                // Sent as BEGDA in both the simulate and create URLs.
                startDate = String.valueOf(year) + monthVal + dayVal;


            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Same steps as the start date, filling txtToDate and endDate, which is sent as ENDDA.
        toDatePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();

                newDate.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE, Locale.getDefault());
                String finalDate = sdf.format(newDate.getTime());

                txtToDate.setText(finalDate);
                String monthVal, dayVal;
                if (monthOfYear < 9) {
                    monthVal = "0" + String.valueOf(monthOfYear + 1);
                } else {
                    monthVal = String.valueOf(monthOfYear + 1);

                }
                if (dayOfMonth < 10) {
                    dayVal = "0" + String.valueOf(dayOfMonth);
                } else {
                    dayVal = String.valueOf(dayOfMonth);

                }
                endDate = String.valueOf(year) + monthVal + dayVal;
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));


        // Builds HHmmss for the server and HH:mm:ss for display, with seconds fixed at 00. The
        // hour arrives as 0 to 23 whatever the dial shows, and values under 10 are padded: 9:05
        // shows 09:05:00 and sets startTime to 090500.
        fromTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                startTime = "00:00";
                String minVal;
                if (selectedMinute != 0 && selectedMinute >= 10) {
                    minVal = String.valueOf(selectedMinute);
                } else {
                    minVal = "0" + String.valueOf(selectedMinute);

                }
                String hoVal;
                if (selectedHour < 10) {
                    hoVal = "0" + String.valueOf(selectedHour);
                } else {
                    hoVal = String.valueOf(selectedHour);
                }
                txtFromTime.setText(hoVal + ":" + minVal + ":" + "00");
                startTime = hoVal + minVal + "00";

            }
        }, hour, minute, false);
        fromTimePickerDialog.setTitle("Select start Time");
        // Same steps as the start time, filling txtToTime and endTime, which is sent as END.
        toTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                endTime = "00:00";
                String minVal;
                if (selectedMinute != 0 && selectedMinute >= 10) {
                    minVal = String.valueOf(selectedMinute);
                } else {
                    minVal = "0" + String.valueOf(selectedMinute);

                }
                String hoVal;
                if (selectedHour < 10) {
                    hoVal = "0" + String.valueOf(selectedHour);
                } else {
                    hoVal = String.valueOf(selectedHour);
                }
                txtToTime.setText(hoVal + ":" + minVal + ":" + "00");
                endTime = hoVal + minVal + "00";
            }
        }, hour, minute, false);
        toTimePickerDialog.setTitle("Select end Time");

        // The types load as soon as the screen opens; if that fails, the task closes the screen.
        baseUrl = "https://service.example/EssService.asmx/ZHR_ESS_VAC_TYPES?NEW=V4";
        new GetActionsTypesAsyncTask(OrderActivity.this).execute(baseUrl);
        drpActionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter is built from ActionsTypes objects; the
                // chosen item's id replaces actionTypeVal each time the selection changes.
                ActionsTypes actionTPItem = (ActionsTypes) parent.getSelectedItem();
                actionTypeVal = actionTPItem.getId();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as the back button.
        onBackPressed();
        return true;
    }

    /**
     * Null until the matching date is picked; kept across recreation by onSaveInstanceState and
     * onRestoreInstanceState.
     */
    String startDate, endDate;

    /**
     * The note is form-encoded as UTF-8, so spaces become plus signs, and the password goes
     * through Uri.encode; the other values go into the URL as they are. UTF-8 is always supported
     * in Java, so the catch branch does not run in practice. The reply is handled in
     * CheckOrderAsyncTask.onPostExecute.
     */
    private void save() {
        String encodedNotes = null;
        try {
            encodedNotes = URLEncoder.encode(txtENotes.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
            baseUrl = "https://service.example/EssService.asmx/ZHR_ESS_SIMULATE_LEAVE?NEW=V4&PERNR=" + sharedData.getUserLogin() + "&ICNUM=" + Uri.encode(sharedData.getPassword()) + "&BEGDA=" + startDate + "&ENDDA=" + endDate + "&START=" + startTime + "&END=" + endTime + "&ABSENCETYPE=" + actionTypeVal + "&NOTE=" + encodedNotes;
            new CheckOrderAsyncTask(OrderActivity.this).execute(baseUrl);

    }

    /**
     * If no time is picked, these defaults are sent unchanged as START and END.
     */
    String startTime = "00:00", endTime = "00:00";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_activity_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_save is handled here; any other item goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("txtFromDate", txtFromDate.getText().toString());
        savedInstanceState.putString("txtToDate", txtToDate.getText().toString());
        savedInstanceState.putString("txtFromTime", txtFromTime.getText().toString());
        savedInstanceState.putString("txtToTime", txtToTime.getText().toString());
        savedInstanceState.putString("txtENotes", txtENotes.getText().toString());
        savedInstanceState.putString("startDate", startDate);
        savedInstanceState.putString("endDate", endDate);
        savedInstanceState.putString("startTime", startTime);
        savedInstanceState.putString("endTime", endTime);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        txtFromDate.setText(savedInstanceState.getString("txtFromDate"));
        txtToDate.setText(savedInstanceState.getString("txtToDate"));
        txtFromTime.setText(savedInstanceState.getString("txtFromTime"));
        txtToTime.setText(savedInstanceState.getString("txtToTime"));
        txtENotes.setText(savedInstanceState.getString("txtENotes"));
        startDate = savedInstanceState.getString("startDate");
        endDate = savedInstanceState.getString("endDate");
        startTime = savedInstanceState.getString("startTime");
        endTime = savedInstanceState.getString("endTime");
    }

    @Override
    public void onClick(View view) {
        if (view == txtFromDate) {
            fromDatePickerDialog.show();
        } else if (view == txtToDate) {
            toDatePickerDialog.show();
        } else if (view == txtFromTime) {
            fromTimePickerDialog.show();
        } else if (view == txtToTime) {
            toTimePickerDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ProgressDialog dialog : progressDialogs) {
            dialog.dismiss();
        }
    }

    /**
     * Sends the simulation request built by save(). Its dialog stays cancelable, unlike those of
     * the other two tasks.
     */
    private class CheckOrderAsyncTask extends AsyncTask<Object, Void, Object> {
        private Context mContext;
        private ProgressDialog mDialog;
        private HttpURLConnection urlConnection;

        /**
         * Runs on the calling thread, so the dialog is created and registered before the task
         * starts.
         */
        public CheckOrderAsyncTask(Context context) {
            mContext = context;
            mDialog = new ProgressDialog(mContext);
            progressDialogs.add(mDialog);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.setTitle(R.string.app_name);
            mDialog.setMessage(getString(R.string.retrieving_data));
            mDialog.show();
        }


        @Override
        protected String doInBackground(Object... params) {
            StringBuilder stringUrl = new StringBuilder();
            LoginClass login = new LoginClass();
            try {
                String data;
                stringUrl.append(params[0].toString());
                data = stringUrl.toString();
                stringUrl = connectionClass.getResult(data);

                if (stringUrl != null) {

                    return stringUrl.toString();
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


        @Override
        protected void onPostExecute(Object result) {
            // The dialog is dismissed and removed first, so it closes even if parsing below
            // throws.
            mDialog.dismiss();
            progressDialogs.remove(mDialog);

            try {
                if (result != null) {

                    JSONObject objMain = new JSONObject(result.toString());

                    // A reply missing OK or MSG makes getString throw JSONException; the catch
                    // only prints it and nothing is shown to the user.
                    String ok = objMain.getString("OK");
                    String MSG = objMain.getString("MSG");

                    // The test ignores case and accepts any OK value containing an x; any other
                    // value shows the server's MSG instead.
                    if (ok.toLowerCase().contains("x")) {
                        // The note is encoded again from the current field text, so edits made
                        // while the simulation ran are included.
                        String encodedNotes = URLEncoder.encode(txtENotes.getText().toString(), "UTF-8");
                        String mngId = sharedData.getManagerId().toString();
                        // Carries the same values as the simulation, plus M_PERNR for the manager,
                        // SIM_NUM, and the phone number passed through Uri.encode.
                        baseUrl = "https://service.example/EssService.asmx/ZHR_ESS_CREATE_REQUEST?NEW=V4&PERNR=" + sharedData.getUserLogin() + "&ICNUM=" + Uri.encode(sharedData.getPassword()) + "&BEGDA=" + startDate + "&ENDDA=" + endDate + "&START=" +
                                startTime + "&END=" + endTime + "&ABSENCETYPE=" + actionTypeVal + "&NOTE=" + encodedNotes + "&M_PERNR=" +
                                mngId + "&SIM_NUM=" + sharedData.getSIMSerialNumber() + "&TELE_NUM=" + Uri.encode(sharedData.getSIMPhoneNumber());
                        new SubmetOrderAsyncTask(OrderActivity.this).execute(baseUrl);
                    } else {

                        Toast.makeText(mContext, MSG, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message;
                    // On a null result, the current network state decides whether the message
                    // points to the connection or to the server.
                    if (!Helper.isNetworkConnected(mContext)) {
                        message = getResources().getString(R.string.Msg_check_internet);
                    } else {
                        message = getResources().getString(R.string.Msg_server_error);

                    }
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the create request built in CheckOrderAsyncTask. Its dialog cannot be cancelled, so
     * the screen stays blocked until the reply arrives.
     */
    private class SubmetOrderAsyncTask extends AsyncTask<Object, Void, Object> {
        private Context mContext;
        private ProgressDialog mDialog;
        private HttpURLConnection urlConnection;

        public SubmetOrderAsyncTask(Context context) {
            mContext = context;
            mDialog = new ProgressDialog(mContext);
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


        @Override
        protected String doInBackground(Object... params) {
            StringBuilder stringUrl = new StringBuilder();
            LoginClass login = new LoginClass();
            try {
                String data;
                stringUrl.append(params[0].toString());
                data = stringUrl.toString();
                // A malformed URL throws here and reaches the generic catch, so the task returns
                // null.
                URL url = new URL(data);
                stringUrl = connectionClass.getResult(data);
                if (stringUrl != null) {
                    return stringUrl.toString();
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


        @Override
        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            progressDialogs.remove(mDialog);
            String XFLAG;
            try {
                if (result != null) {
                    JSONObject objMain = new JSONObject(result.toString());
                    // The checks run in order and ignore case: a flag containing x counts as
                    // saved, then one containing e counts as saved before, and both close the
                    // screen. Any other flag, including an empty one, shows the not-saved message
                    // and keeps the form open for another try.
                    XFLAG = objMain.getString("XFLAG");

                    if (XFLAG.toLowerCase().contains("x")) {
                        String message = getResources().getString(R.string.MsgDataSaved);
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                        finish();
                    } else if (XFLAG.toLowerCase().contains("e")) {
                        String message = getResources().getString(R.string.MsgDataSavedBefore);
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        String message = getResources().getString(R.string.MsgDataNotSaved);
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Same fallback as the simulation task: the network state chooses between the
                    // two messages.
                    String message;
                    if (!Helper.isNetworkConnected(mContext)) {
                        message = getResources().getString(R.string.Msg_check_internet);
                    } else {
                        message = getResources().getString(R.string.Msg_server_error);

                    }
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Loads the absence types. Its dialog message is a fixed English string rather than a
     * resource, and the dialog cannot be cancelled.
     */
    private class GetActionsTypesAsyncTask extends AsyncTask<Object, Void, Object> {
        private Context mContext;
        private ProgressDialog mDialog;
        private HttpURLConnection urlConnection;

        public GetActionsTypesAsyncTask(Context context) {
            mContext = context;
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
            StringBuilder stringUrl = new StringBuilder();
            try {
                String data;
                stringUrl.append(params[0].toString());
                data = stringUrl.toString();
                URL url = new URL(data);
                stringUrl = connectionClass.getResult(data);
                if (stringUrl != null) {
                    return stringUrl.toString();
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


        @Override
        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            progressDialogs.remove(mDialog);

            try {
                if (result != null) {

                    JSONObject objMain = new JSONObject(result.toString());
                    // Each LIST entry must have ABSTYPE, TEXT and FULLDAY. A missing key throws,
                    // which stops the loop before the adapter is set, leaving earlier entries in
                    // actionTypeList only.
                    JSONArray arrayResult = objMain.getJSONArray("LIST");
                    for (int i = 0; i < arrayResult.length(); i++) {
                        JSONObject json = arrayResult.getJSONObject(i);

                        String ABSTYPE, TEXT, FULLDAY;
                        ABSTYPE = json.getString("ABSTYPE");
                        TEXT = json.getString("TEXT");
                        FULLDAY = json.getString("FULLDAY");
                        ActionsTypes actionsTypes = new ActionsTypes(ABSTYPE, TEXT, FULLDAY);
                        actionTypeList.add(actionsTypes);
                    }
                    // ArrayAdapter shows each item through its toString, and the same layout is
                    // used for both the closed spinner and its dropdown.
                    ArrayAdapter<ActionsTypes> dataAdapter = new ArrayAdapter<ActionsTypes>(mContext, android.R.layout.simple_spinner_dropdown_item, actionTypeList);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    drpActionType.setAdapter(dataAdapter);

                } else {
                    // Without types no request can be built, so after the toast the screen closes.
                    // The cast to Activity holds because the task is created with
                    // OrderActivity.this.
                    String message;
                    if (!Helper.isNetworkConnected(mContext)) {
                        message = getResources().getString(R.string.Msg_check_internet);
                    } else {
                        message = getResources().getString(R.string.Msg_server_error);

                    }
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    ((Activity) mContext).finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}

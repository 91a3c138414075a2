/*
 * Shows an employee's bonus figures, fetched from the web service and laid out as cards in the In,
 * Out, Net and Bank sections. onCreate shows the progress view and starts GetBonusTask. Its
 * onPostExecute hides the progress view and, for each entry of the OUT_2017, OUT_2018 and
 * OUT_FINAL arrays, calls addLayOut. addLayOut builds a white card of three text views (label,
 * green value, yellow hint) and appends it to the section chosen by a numeric code. The counters
 * textId, valueId and HintId give each card's views their ids and advance by one per card. A
 * failed fetch shows a toast and closes the screen.
 */
package com.selsavel.ess;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavel.ess.Helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ConnectionClass connectionClass;

    SharedClass sharedData;


    LinearLayout layout_Bank;
    ScrollView scrollview;


    /**
     * Non-null once a fetch exists. getBonus returns early while it is set, and only onCancelled
     * clears it, so after a finished fetch no further one starts in this activity.
     */
    private GetBonusTask mGetBonusTask = null;


    private View mProgressView;
    private View mOrderFormView;

    /**
     * Id counters used by addLayOut: the first card gets 1, 100 and 1000, the second 2, 101 and
     * 1001, and so on.
     */
    Integer textId = 1, valueId = 100, HintId = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.bonus);
        toolbar.setLogo(R.mipmap.ic_bonus_icon);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        sharedData = new SharedClass(this);
        connectionClass = new ConnectionClass(this);

        mProgressView = findViewById(R.id.result_progress);
        mOrderFormView = findViewById(R.id.order_form);


        layout_Bank = findViewById(R.id.layout_Bank);


        scrollview = findViewById(R.id.productScroll);


        // Shows the progress view first, then starts the fetch.
        loadData();


        // Hides the bank section; GetBonusTask still adds its OUT_FINAL row there, and nothing in
        // this class makes the section visible again.
        layout_Bank.setVisibility(View.GONE);
    }

    private void loadData() {
        showProgress(true);
        getBonus();
    }

    /**
     * The password is encoded with Uri.encode while the login is appended as it is; the URL is
     * built even when an earlier task makes the method return.
     */
    private void getBonus() {
        final String URL = "https://ess.example/EssService.asmx/ZHR_DISPLAY_3LAWA?" +
                "SAPNUMBER=" + sharedData.getUserLogin() + "&ICNUM=" + Uri.encode(sharedData.getPassword()) + "&NEW=V4";
        if (mGetBonusTask != null) {
            return;
        }
        mGetBonusTask = new GetBonusTask(BonusActivity.this);
        mGetBonusTask.execute(URL);

    }

    /**
     * Builds one card for a label, value and hint and adds it to the section picked by view: 1 In,
     * 2 Out, 3 Net, 4 Profit, 5 Bank. Only these codes select a container, and GetBonusTask passes
     * 1, 2, 3 and 5.
     */
    private void addLayOut(int view, String text1, String value, String hint) {
        TextView textView = new TextView(BonusActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setId(textId);
        textView.setText(text1);

        TextView textValue = new TextView(BonusActivity.this); // value
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        textValue.setLayoutParams(layoutParams2);
        textValue.setId(valueId);
        textValue.setTextColor(getResources().getColor(R.color.colorGreen));
        textValue.setText(value);

        TextView textHint = new TextView(BonusActivity.this); // hint
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        textHint.setLayoutParams(layoutParams3);
        textHint.setId(HintId);
        textHint.setTextColor(getResources().getColor(R.color.colorYellow));
        textHint.setText(hint);


        LinearLayout intLinear = null;

        switch (view) {
            case 1:  //IN
                intLinear = findViewById(R.id.layout_In);
                break;
            case 2:  // OUT
                intLinear = findViewById(R.id.layout_Out);
                break;
            case 3:
                intLinear = findViewById(R.id.layout_Net);
                break;
            case 4: // Profit
                intLinear = findViewById(R.id.layout_Profit);
                break;
            case 5: // Bank
                intLinear = findViewById(R.id.layout_Bank);
                break;
        }

        // createLinearLayout reads the counters for the card's own id, so they are advanced only
        // after it returns.
        createLinearLayout(intLinear, textView, textValue, textHint);

        // Advancing all three counters keeps each card's ids apart from the previous card's.
        textId++;
        valueId++;
        HintId++;

    }


    /**
     * Wraps the three text views in a vertical, end-aligned white card with a 5dp top margin, 16dp
     * side padding and 5dp vertical padding, then appends it to linear, which must not be null.
     */
    private void createLinearLayout(LinearLayout linear, TextView text1, TextView text2, TextView text3) {
        Resources r = getResources();

        LinearLayout linearLayout = new LinearLayout(BonusActivity.this);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setGravity(Gravity.END);


        // applyDimension converts dp to pixels for the screen density; for example, 5dp at density
        // 2.0 gives 10.0, which rounds to 10 px.
        float pixel_left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        float pixel_top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        float pixel_right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        float pixel_bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());

        layoutParams.setMargins(Math.round(pixel_left), Math.round(pixel_top), Math.round(pixel_right), Math.round(pixel_bottom));


        pixel_left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
        pixel_top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        pixel_right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
        pixel_bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());

        linearLayout.setPadding(Math.round(pixel_left), Math.round(pixel_top), Math.round(pixel_right), Math.round(pixel_bottom));
        linearLayout.setLayoutParams(layoutParams);
        // The card's id is the sum of the three counters, for example 1 + 100 + 1000 = 1101 for
        // the first card.
        linearLayout.setId(textId + valueId + HintId);
        linearLayout.addView(text1);
        linearLayout.addView(text2);
        linearLayout.addView(text3);


        linear.addView(linearLayout);


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Swaps the form and the progress view. On API 13 and up each view fades over the system's
     * short animation time, with visibility set before the fade and again at its end so the final
     * state holds. Older versions just switch visibility.
     */
    private void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);


            mOrderFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mOrderFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mOrderFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mOrderFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Downloads the bonus JSON on a worker thread and builds the cards on the main thread; it has
     * no progress dialog of its own and relies on showProgress being called before execute.
     */
    public class GetBonusTask extends AsyncTask<Object, Void, Object> {
        private Context mContext;

        GetBonusTask(Context context) {
            mContext = context;
        }


        @Override
        protected String doInBackground(Object... objects) {
            try {
                String stringURL = objects[0].toString();

                StringBuilder stringBuilder = connectionClass.getResult(stringURL);
                if (stringBuilder != null) {
                    return stringBuilder.toString();
                } else {

                    // A null result from getResult is treated as no connection; the toast is
                    // posted to the main thread because this method runs on a worker thread.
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
            // Hides progress first, so the form reappears even if parsing fails below.
            showProgress(false);
            try {
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // Each array entry needs TEXT, VALUE and HINT. A missing array or key throws
                    // JSONException, which is only printed, so cards added before it stay on
                    // screen.
                    JSONArray jIn = jsonObject.getJSONArray("OUT_2017");
                    for (int i = 0; i < jIn.length(); i++) {
                        final JSONObject objectIN = jIn.getJSONObject(i);
                        String text = objectIN.getString("TEXT");
                        String value = objectIN.getString("VALUE");
                        String hint = objectIN.getString("HINT");
                        addLayOut(1, text, value, hint);
                    }


                    JSONArray jOUT = jsonObject.getJSONArray("OUT_2018");
                    for (int o = 0; o < jOUT.length(); o++) {
                        final JSONObject objectOUT = jOUT.getJSONObject(o);
                        String text = objectOUT.getString("TEXT");
                        String value = objectOUT.getString("VALUE");
                        String hint = objectOUT.getString("HINT");
                        addLayOut(2, text, value, hint);
                    }

                    JSONArray jNet = jsonObject.getJSONArray("OUT_FINAL");
                    for (int n = 0; n < jNet.length(); n++) {
                        final JSONObject objectNet = jNet.getJSONObject(n);
                        String text = objectNet.getString("TEXT");
                        String value = objectNet.getString("VALUE");
                        String hint = objectNet.getString("HINT");
                        // the third entry is not shown
                        if (n != 2) {
                            // Index 3 goes to the hidden bank section, and every other index
                            // except 2 goes to Net; with five entries, indexes 0, 1 and 4 appear
                            // under Net.
                            if (n == 3) {
                                addLayOut(5, text, value, hint); // Bank
                            } else {
                                addLayOut(3, text, value, hint); // Net
                            }

                        }

                    }


                } else {
                    // The network is checked again to tell a lost connection from a server error
                    // before the screen closes.
                    String error = "";
                    boolean con = Helper.isNetworkConnected(mContext);
                    if (!con) {
                        error = getResources().getString(R.string.Msg_check_internet);
                    } else {
                        error = getResources().getString(R.string.Msg_server_error);
                    }
                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();

                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets getBonus start a new fetch after a cancel.
            mGetBonusTask = null;
            showProgress(false);

        }

    }
}

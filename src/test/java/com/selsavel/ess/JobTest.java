package com.selsavel.ess;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubs.HrServer;

/** Starts the stand-in HR server for each test and points the app's setting at it. */
public abstract class JobTest {
    static final String EMPLOYEE = "1001", EMPLOYEE_ICNUM = "2850101123456";
    static final String MANAGER = "1002", MANAGER_ICNUM = "2780505654321";
    static final String OTHER = "1003", OTHER_ICNUM = "2700303111222";

    HrServer server;
    Context context;

    @Before
    public void startServer() throws Exception {
        server = HrServer.start(0, Paths.get("stubs/hr-data.txt"));
        context = RuntimeEnvironment.getApplication();
        signIn(EMPLOYEE, EMPLOYEE_ICNUM, MANAGER);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the sign-in screen, outside this code, would write. */
    void signIn(String number, String icnum, String manager) {
        context.getSharedPreferences(SharedClass.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(SharedClass.KEY_USER_LOGIN, number)
                .putString(SharedClass.KEY_PASSWORD, icnum)
                .putString(SharedClass.KEY_MANAGER_ID, manager)
                .putString(SharedClass.KEY_SIM_SERIAL_NUMBER, "8920100000000001")
                .putString(SharedClass.KEY_SIM_PHONE_NUMBER, "01000000001")
                .putString(SharedClass.KEY_SERVER_ADDRESS, "http://127.0.0.1:" + server.port())
                .commit();
    }

    /** Points the app at a port where nothing answers. */
    void serverDoesNotAnswer() {
        context.getSharedPreferences(SharedClass.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(SharedClass.KEY_SERVER_ADDRESS, "http://127.0.0.1:1").commit();
    }

    /** One call to the stand-in server, as the app makes it. */
    JSONObject call(String methodAndQuery) throws Exception {
        StringBuilder body = new ConnectionClass(context)
                .getResult("https://hr.example/EssService.asmx/" + methodAndQuery);
        return new JSONObject(body.toString());
    }

    /** A request for the employee's manager of the seed data, or for the manager given. */
    String createRequest(String pernr, String icnum, String type, String begda, String endda, String... manager) throws Exception {
        return call("ZHR_ESS_CREATE_REQUEST?PERNR=" + pernr + "&ICNUM=" + icnum + "&BEGDA=" + begda + "&ENDDA=" + endda
                + "&START=00:00&END=00:00&ABSENCETYPE=" + type + "&NOTE=Family+visit&M_PERNR="
                + (manager.length > 0 ? manager[0] : "")).getString("ZID");
    }

    /** Opens the screen that the launcher lists under the label, as the package manager resolves it. */
    Activity launch(String label) throws Exception {
        PackageManager packages = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo entry : packages.queryIntentActivities(main, 0)) {
            if (label.equals(entry.loadLabel(packages).toString())) {
                Intent tapped = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                return Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), tapped)
                        .setup().get();
            }
        }
        throw new AssertionError("no launcher entry " + label);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (the app's tasks work on background threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}

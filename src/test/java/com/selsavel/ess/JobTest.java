package com.selsavel.ess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.HrServer;

/** Starts the stand-in HR server for each test and points the app's setting at it. */
public abstract class JobTest {
    static final String EMPLOYEE = "1001", EMPLOYEE_ICNUM = "2850101123456";
    static final String MANAGER = "1002", MANAGER_ICNUM = "2780505654321";
    static final String OTHER = "1003", OTHER_ICNUM = "2700303111222";

    HrServer server;
    Context context;
    private ProxySelector proxies;
    private final List<URI> requested = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HrServer.start(0, Paths.get("stubs/hr-data.txt"));
        context = RuntimeEnvironment.getApplication();
        signIn(EMPLOYEE, EMPLOYEE_ICNUM, MANAGER);
        proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requested.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Every job's requests keep the ID-card number out of their URLs, which proxies and servers log. */
    @After
    public void stopServer() {
        ProxySelector.setDefault(proxies);
        server.stop();
        for (URI uri : requested) {
            for (String icnum : new String[]{EMPLOYEE_ICNUM, MANAGER_ICNUM, OTHER_ICNUM}) {
                assertFalse(uri.toString(), uri.toString().contains(icnum));
            }
        }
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

    /** Opens a list screen, pulls to refresh and leaves before the refresh and the loads have run. */
    static void leaveWhileLoading(Class<? extends FragmentActivity> screen) {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<? extends FragmentActivity> opened = Robolectric.buildActivity(screen).setup();
        ((SwipeRefreshLayout.OnRefreshListener) opened.get().getSupportFragmentManager().getFragments().get(0)).onRefresh();
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Runnable load : loads) {
            load.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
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

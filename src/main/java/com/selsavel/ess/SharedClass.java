package com.selsavel.ess;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in employee, read from the preference file "ess_prefs". The sign-in screen that writes
 * it is outside this code. Keys:
 * "user_login" (employee number), "password" (ID-card number), "manager_id" (the manager's number),
 * "sim_serial_number", "sim_phone_number", and "server_address" (optional, read by ConnectionClass).
 */
public class SharedClass {
    public static final String PREFS_NAME = "ess_prefs";
    public static final String KEY_USER_LOGIN = "user_login";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_MANAGER_ID = "manager_id";
    public static final String KEY_SIM_SERIAL_NUMBER = "sim_serial_number";
    public static final String KEY_SIM_PHONE_NUMBER = "sim_phone_number";
    public static final String KEY_SERVER_ADDRESS = "server_address";

    private final SharedPreferences preferences;

    public SharedClass(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUserLogin() {
        return preferences.getString(KEY_USER_LOGIN, "");
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, "");
    }

    public String getManagerId() {
        return preferences.getString(KEY_MANAGER_ID, "");
    }

    public String getSIMSerialNumber() {
        return preferences.getString(KEY_SIM_SERIAL_NUMBER, "");
    }

    public String getSIMPhoneNumber() {
        return preferences.getString(KEY_SIM_PHONE_NUMBER, "");
    }

    public String getServerAddress() {
        return preferences.getString(KEY_SERVER_ADDRESS, "");
    }
}

// Stand-in for Amazon Device Messaging (a push service, not served): supported on Amazon devices
// only; startRegister delivers a new registration id to the app's handler service.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

public class ADM {

    static final String PREFS = "adm-stand-in";
    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public String getRegistrationId() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("id", null);
    }

    public void startRegister() {
        String id = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("id", id).commit();
        context.startService(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                .setPackage(context.getPackageName()).putExtra("registration_id", id));
    }
}

/*
 * Forwards every broadcast it receives to SytarexService by starting the service with a copy of
 * the intent, keeping its action and extras, aimed at that class.
 */
package com.sytarex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the system broadcasts that SytarexService takes as Actions (registerSelfAction) to the
 * service, which dispatches them from onStart to onReceiveAction.
 */
public class SytarexActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, SytarexService.class));
    }
}

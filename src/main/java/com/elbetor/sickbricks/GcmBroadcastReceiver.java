/*
 * Extends the Swrve GCM receiver, naming GcmIntentService as its service class.
 */
package com.elbetor.sickbricks;

import com.swrve.sdk.gcm.SwrveGcmBroadcastReceiver;

public class GcmBroadcastReceiver extends SwrveGcmBroadcastReceiver {
    public GcmBroadcastReceiver() {
        super(GcmIntentService.class);
    }
}

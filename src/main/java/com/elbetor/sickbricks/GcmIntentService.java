/*
 * Subclasses the Swrve GCM intent service without adding or overriding any behavior.
 */
package com.elbetor.sickbricks;

import com.swrve.sdk.gcm.SwrveGcmIntentService;

public class GcmIntentService extends SwrveGcmIntentService {
}

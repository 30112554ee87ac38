package com.ea.nimble.pushnotificationgoogle;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Nimble's base for the game's GCM intent service: the game decides in processIncomingMessage
 * what to do with a message's text.
 */
public abstract class GCMIntentService extends GCMBaseIntentService
{
    protected abstract void processIncomingMessage(Context context, String payload, String campaignID, String soundFilePath, Bundle messageBundle);
}

package com.ea.eadp.pushnotification.services;

/**
 * Records what happened to a push message with the tracking server: at once, or kept for later.
 */
public interface IPushService
{
	void sendTrackingEvent(String pushId, String pnType, String eventType);

	void persistTrackingEvent(String pushId, String pnType, String eventType);
}

/*
 * Holds the string constants for push messaging: intent action names, the extra keys for
 * registration and error IDs, a sender ID, and the package, activity class and title used for
 * system messages.
 */
package com.ea.game.scrabblemattel_bv;

public class C2DMConstants
{
	//////////////////////////////////////////////////////////////////////////
	// C2DM Related
	//////////////////////////////////////////////////////////////////////////

	// -- Intent filter contstants
	public final static String ACTION_REGISTER = "com.ea.game.scrabblemattel_bv.REGISTER";
	public final static String ACTION_UNREGISTER = "com.ea.game.scrabblemattel_bv.UNREGISTER";
	public final static String ACTION_MESSAGE = "com.ea.game.scrabblemattel_bv.MESSAGE";
	public final static String ACTION_ERROR = "com.ea.game.scrabblemattel_bv.ERROR";
	
	public static final String EXTRA_REGISTRATION_ID = "REGISTRATION_ID";
	public final static String EXTRA_ERROR_ID = "ERROR_ID";

	// -- Sender ID, also known as "from" address
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// -- Constants for extracting the system message
	public final static String SYSTEM_MSG_PACKAGE_RECIPIENT = "com.ea.game.scrabblemattel_bv";
	/**
	 * Built from the package constant, so the recipient class name follows any change to
	 * SYSTEM_MSG_PACKAGE_RECIPIENT.
	 */
	public static final String SYSTEM_MSG_CLASS_RECIPIENT = SYSTEM_MSG_PACKAGE_RECIPIENT + ".ScrabbleActivity";
	public static final String SYSTEM_MSG_TITLE = "Scrabble";
}

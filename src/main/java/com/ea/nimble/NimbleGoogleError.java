/*
 * Defines errors in the NimbleGoogleError domain, whose numeric codes come from Code, plus the
 * domain names that the Google service uses for inner errors holding raw Google codes.
 */
package com.ea.nimble;

public class NimbleGoogleError extends Error {

    public static final String NIMBLE_GOOGLE_ERROR_DOMAIN = "NimbleGoogleError";
    public static final String GOOGLE_API_CONNECTION_RESULT_ERROR_DOMAIN = "GoogleApiConnectionResultError";
    public static final String GOOGLE_GAMES_ACITIVTY_RESULT_CODES_ERROR_DOMAIN= "GoogleGamesAcitivytResultCodesError";
    public static final String GOOGLE_COMMON_STATUS_CODES_ERROR_DOMAIN= "GoogleCommonStatusCodesError";


    private static final long serialVersionUID = 1L;
    /**
     * Each constant has a fixed number that becomes the error code passed to the superclass.
     */
    public enum Code {
        ACCOUNT_LOGIN_REQUIRED(10000),
        ACCOUNT_ALREADY_LOGGED_IN(10001),
        ACCOUNT_LOGIN_CANCELLED(10002),
        ACCOUNT_LOGIN_FAILED(10003),
        INVALID_PLAYER_ID_FROM_GOOGLE(10010),
        GET_USER_INFO_FAIL(10011),
        GET_SERVER_AUTH_CODE_FAIL(10012),
        ;

        private int m_value;

        Code(int value) {
            m_value = value;
        }

        public int intValue() {
            return m_value;
        }
    }

    public NimbleGoogleError(final Code  code, final String reason, Throwable cause) {
        super(NIMBLE_GOOGLE_ERROR_DOMAIN, code.intValue(), reason, cause);
    }

    /**
     * Same as the three-argument form with a null cause.
     */
    public NimbleGoogleError(final Code  code, final String reason) {
        super(NIMBLE_GOOGLE_ERROR_DOMAIN, code.intValue(), reason, null);
    }

    /**
     * Compare against a Code number, for example isError(ACCOUNT_LOGIN_CANCELLED.intValue()),
     * which checks for 10002.
     */
    public boolean isError(int errorCode) {
        return getCode() == errorCode;
    }
}

package com.pelvalia;

/** Communication between server and client is done via HTTP status code and a Layar specific responseCode.
 * HTTP codes are only used to define communication errors and the responseCode is used for management of 
 * application level exchange.
 */
public interface ResponseCode {

	/**
	 * The server side is shutting down for maintenance
	 */
	public static final int MAINTENANCE = 911;

	
	/**
	 * The request was successful.
	 */
	public static final int OK = 0;
	
	/**
	 * The request contains an invalid parameter
	 */
	public static final int INVALID_REQUEST = 1;
	
	/**
	 * The requested Layer could not be found. 
	 */
	public static final int LAYER_MISSING = 10;
	
	/**
	 * The requested Layer is temporarily depublished by the developer, it may become available again later on. 
	 */
	public static final int LAYER_NOT_AVAILABLE = 11;
	
	/**
	 * Codes from 20 to 29 inclusive form a range rather than single values, so a check against
	 * this range should use both bounds.
	 */
	public static final int MIN_DEVELOPER_RESPONSE = 20;
	public static final int MAX_DEVELOPER_RESPONSE = 29;
	
	/**
	 * The OAuth token is not permitted to access this Layer
	 */
	public static final int LAYER_AUTHENTICATION_REQUIRED = 30;

	/**
	 * Used for the getUser request
	 */
	public static final int INVALID_USERNAME_PASSWORD = 41;
	
	/**
	 * The user exists already, the register request is now denied  
	 */
	public static final int USER_ALREADY_EXISTS = 40;

	/**
	 * The account is suspended.
	 */
	public static final int ACCOUNT_SUSPENDED = 44;
	
	/**
	 * A user authentication action requires a token. Such an action can also 
	 * originate from another source and as such be traced by your session. 
	 */
	public static final int USER_NOT_LOGGED_IN = 43;
	
	/**
	 * A user tries to logging in under a different account than the one bound to this device. 
	 */
	public static final int USER_LOGGED_IN_OTHER_PHONE = 42;
	
	/**
	 * The user is no longer logged in
	 */
	public static final int USER_LOGGED_OUT = 46;
	
	/**
	 * The requested reply concerns an expired token.
	 */
	public static final int TOKEN_EXPIRED = 45;
	
	/**
	 * Client internal error 
	 */
	public static final int CLIENT_INTERNAL_ERROR_RESPONSE = -3;
	/**
	 * Negative codes are raised on the client itself and are never sent by the server; the
	 * positive codes above and below come from the server response.
	 */
	public static final int HTTP_ERROR_RESPONSE = -1;
	public static final int IO_EXCEPTION_RESPONSE = -2;
	/**
	 * This is the only positive code in this client group, so a sign test alone cannot tell it
	 * apart from the server codes.
	 */
	public static final int BLOCKING_DIALOG = 4;
	public static final int OFFLINE_EXCEPTION_RESPONSE = -10;
	/**
	 * These client codes are not in order: -4 and -10 sit next to -1 to -3, so new ones should be
	 * checked against all of them to avoid a duplicate.
	 */
	public static final int CLIENT_INTERNAL_LOCATION_NOT_SET_ERROR = -4;

	public static final int INVALID_JSON_RESPONSE = -5;
	
	/**
	 * The user codes run from 40 to 52 but are declared out of order; check the whole group before
	 * using a new number.
	 */
	public static final int USER_EMAIL_EXISTS = 47;
	
	public static final int USER_INVALID_EMAIL = 51;
	
	public static final int USER_INVALID_PASSWORD = 50;
	
	public static final int USER_INVALID_USERNAME = 49;
	
	public static final int NO_CHANGES = 52;

	public static final int MESSAGE_FEEDING_DENIED = 60;
	public static final int SOCIAL_NO_FRIENDS = 75;

}

package com.lanviza;

/**
 * Texts shown by the welcome screen, the server's method names and the logcat command.
 */
public class UiStrings {

	/**
	 * The tests find the dialogs by these exact texts, so changing one means changing the tests
	 * too.
	 */
	public static final String GENERIC_ERROR_MESSAGE = "Something went wrong while contacting the testing server.";
	public static final String CONNECTION_ERROR_MESSAGE = "Can't connect to the testing server. Please check your network connection.";
	public static final String SINGLE_ACCOUNT_MESSAGE = "One account on the device, using it for the tester";
	public static final String SELECT_ACCOUNT_TITLE = "Select your account";
	public static final String ADD_ACCOUNT_LABEL = "Add account";
	public static final String MAIN_ACTIVITY_LAUNCH_FAILED = "Can't start the main activity";
	public static final String TOS_ACCEPTED_PREF_KEY = "lanviza.tosAccepted";

	/**
	 * Prints the device log in the brief format, "L/Tag( pid): message".
	 */
	public static final String LOGCAT_COMMAND = "logcat -v brief";

	/**
	 * Sent as the request's "method". The tests' server picks its reply by these names, for
	 * example "createTester".
	 */
	public static final String LONG_RUNNING_METHOD = "longRunning";
	public static final String PLAIN_METHOD = "plain";
	public static final String COMPRESSED_METHOD = "compressedData";
	public static final String SESSION_INFO_METHOD = "sessionInfo";
	public static final String METADATA_METHOD = "metadata";
	public static final String EVENTS_METHOD = "events";
	public static final String LOGS_METHOD = "logs";
	public static final String FEEDBACK_METHOD = "feedback";
	public static final String VIDEO_CHUNK_METHOD = "videoChunk";
	public static final String METRICS_METHOD = "metrics";
	public static final String CHECKPOINT_METHOD = "checkpoint";
	public static final String SESSION_UPDATE_METHOD = "sessionUpdate";
	public static final String PING_METHOD = "ping";
	public static final String VERIFY_TESTER_METHOD = "verifyTester";
	public static final String CREATE_TESTER_METHOD = "createTester";
}

/*
 * Keeps session data and a few app flags in one private SharedPreferences file, which is opened
 * lazily on first access and cached in a static field. Each getter reads one key and falls back to
 * an empty string or false. Each setter writes one key and commits synchronously, so the value is
 * on disk when the call returns. BaseRequest and the request params read the token from here, so a
 * saved or cleared token affects the requests built afterwards.
 */
package dk.prirebex.api;

import android.content.Context;
import android.content.SharedPreferences;

import dk.prirebex.application.PrirebexApplication;

public class TokenHolder {
	
	private static final String SHARED_PREFERENCES = "dk.prirebex.preferences";	
	private static final String TOKEN = "dk.prirebex.security.token";
	private static final String EMAIL = "dk.prirebex.security.email";
	private static final String PASS = "dk.prirebex.security.pass";
	private static final String PROFILE = "";
	private static final String CUSTOMER = "customer";
	
	private static final String GCM_REGISTRATION_TOKEN = "GCM_registration_token";
	private static final String IS_DOCUMENT_UPLOADED = "is_document_uploaded";
	private static final String IS_NOT_LOAD = "is_not_load";
	
	private static final String NOTIFICATION_TITLE = "notification_title";
	private static final String NOTIFICATION_BODY = "notification_body";
	private static final String CLOSE_NOTIFICATION_BUTTON = "closeButtonTitle";
	
	/**
	 * Stays null until get() is first called, and that call needs the application instance to
	 * exist.
	 */
	private static SharedPreferences sharedPreferences;
	
	public static SharedPreferences get() {
		if (sharedPreferences == null) {
			sharedPreferences = PrirebexApplication.get().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	}
	
	/**
	 * Returns an empty string when no token has been saved; callers test isEmpty() to decide
	 * whether to send it.
	 */
	public static String getToken() {
		return get().getString(TOKEN, "");
	}
	
	public static String getEmail() {
		return get().getString(EMAIL, "");
	}
	
	public static String getPassword() {
		return get().getString(PASS, "");
	}
	
	/**
	 * Stores the token and email and removes any saved password, so getPassword() returns an empty
	 * string afterwards; the password argument is not written.
	 */
	public static void saveCredentials(String token, String email, String password) {
		get().edit()
			 .putString(TOKEN, token)
			 .putString(EMAIL, email)
			 .remove(PASS)
			 .commit();
	}
	
	public static void saveToken(String token) {
		get().edit().putString(TOKEN, token).commit();
	}
	
	public static void saveEmail(String email) {
		get().edit().putString(EMAIL, email).commit();
	}
	
	public static void savePassword(String pass) {
		get().edit().putString(PASS, pass).commit();
	}
	
	/**
	 * Removes only the login data (token, email, password); the profile, customer, registration
	 * token, flags and notification texts stay stored.
	 */
	public static void clear() {
		get().edit()
			 .remove(TOKEN)
			 .remove(EMAIL)
			 .remove(PASS)
			 .commit();
	}
	
	public static void saveProfile(String profile) {
		get().edit().putString(PROFILE, profile).commit();
	}
	
	public static String getProfile() {
		return get().getString(PROFILE, "");
	}
	
	public static void saveCustomer(String customer) {
		get().edit().putString(CUSTOMER, customer).commit();
	}
	
	public static String getCustomer() {
		return get().getString(CUSTOMER, "");
	}
	
	public static void saveGCMRegistrationToken(String GCM_registration_token) {
		get().edit().putString(GCM_REGISTRATION_TOKEN, GCM_registration_token).commit();
	}
	
	public static String getGCMRegistrationToken() {
		return get().getString(GCM_REGISTRATION_TOKEN, "");
	}
	
	/**
	 * Boolean flags read back as false when they were never saved.
	 */
	public static void saveIsDocumentUploaded(boolean isUploaded) {
		get().edit().putBoolean(IS_DOCUMENT_UPLOADED, isUploaded).commit();
	}
	
	public static boolean getIsDocumentUploaded() {
		return get().getBoolean(IS_DOCUMENT_UPLOADED, false);
	}
	
	public static void saveIsNotLoad(boolean isNotLoad) {
		get().edit().putBoolean(IS_NOT_LOAD, isNotLoad).commit();
	}
	
	public static boolean getIsNotLoad() {
		return get().getBoolean(IS_NOT_LOAD, false);
	}
	
	/**
	 * The notification title, body and close-button text are stored under separate keys, and each
	 * reads back as empty when absent.
	 */
	public static void saveNotificationTitle(String title) {
		get().edit().putString(NOTIFICATION_TITLE, title).commit();
	}
	
	public static String getNotificationTitle() {
		return get().getString(NOTIFICATION_TITLE, "");
	}
	
	public static void saveNotificationBody(String text) {
		get().edit().putString(NOTIFICATION_BODY, text).commit();
	}
	
	public static String getNotificationBody() {
		return get().getString(NOTIFICATION_BODY, "");
	}
	
	public static void saveCloseButtonTitle(String title) {
		get().edit().putString(CLOSE_NOTIFICATION_BUTTON, title).commit();
	}
	
	public static String getCloseButtonTitle() {
		return get().getString(CLOSE_NOTIFICATION_BUTTON, "");
	}
}

/*
 * Registers a push-messaging token and an integer OS code, plus the stored auth token.
 */
package dk.prirebex.api.entities.request;

public class GCMRegistrationTokenHolder extends RequestParamsImpl {
	public GCMRegistrationTokenHolder(String mobileToken, int mobileOs) {
		this.mobile_token = mobileToken;
		this.mobile_os = mobileOs;
	}
	
	public String mobile_token;
	public int mobile_os;
}

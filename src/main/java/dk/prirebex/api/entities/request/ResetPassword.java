/*
 * Sends only the email, without an auth token.
 */
package dk.prirebex.api.entities.request;

public class ResetPassword extends RequestParamsBaseImpl {
	public String email;
	
	public ResetPassword(String email) {
		super();
		this.email = email;
	}
}

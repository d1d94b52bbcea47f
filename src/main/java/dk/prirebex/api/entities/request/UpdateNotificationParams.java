/*
 * Sends a notification id and its new status, without the stored auth token.
 */
package dk.prirebex.api.entities.request;

public class UpdateNotificationParams extends RequestParamsBaseImpl {
	public UpdateNotificationParams(String id, String status) {
		super();
		this.id = id;
		this.status = status;
	}
	
	public String id;
	public String status;
}

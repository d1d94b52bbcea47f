/*
 * Sends only a provider id, nested as provider_id under the same study_id_usage key that
 * UsageHolder uses.
 */
package dk.prirebex.api.entities.request;

import com.google.gson.annotations.SerializedName;

public class UsageStudyIdHolder extends RequestParamsBaseImpl {
	public UsageStudyIdHolder(String id) {
		// The id is stored as given, with no conversion.
		usageSudyId = new UsageStudyId(id);
	}
	
	public static class UsageStudyId {
		public UsageStudyId(String id) {
			super();
			this.providerId = id;
		}
		
		@SerializedName("provider_id")
		public String providerId;
	}
	
	@SerializedName("study_id_usage")
	public UsageStudyId usageSudyId;
}

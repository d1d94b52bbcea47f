/*
 * Records a usage under the JSON key study_id_usage, with snake_case inner keys taken from
 * SerializedName; no auth token is added.
 */
package dk.prirebex.api.entities.request;

import com.google.gson.annotations.SerializedName;

public class UsageHolder extends RequestParamsBaseImpl {
	public UsageHolder(long providerId, String bargainId, String bargainType) {
		usage = new Usage(providerId, bargainId, bargainType);
	}
	
	public static class Usage {
		public Usage(long providerId, String bargainId,
				String bargainType) {
			super();
			// The numeric provider id is sent as a string, so 42 becomes "42".
			this.providerId = String.valueOf(providerId);
			this.bargainId = bargainId;
			this.bargainType = bargainType;
		}
		
		@SerializedName("provider_id")
		public String providerId;
		@SerializedName("bargain_id")
		public String bargainId;
		@SerializedName("bargain_type")
		public String bargainType;
	}
	
	/**
	 * SerializedName affects only toParams; toStringParams uses the Java field names, such as
	 * usage.
	 */
	@SerializedName("study_id_usage")
	public Usage usage;
}

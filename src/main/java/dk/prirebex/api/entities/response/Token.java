/*
 * Holds the authentication token read from the JSON key "auth_token".
 */
package dk.prirebex.api.entities.response;

import com.google.gson.annotations.SerializedName;

public class Token
{
	@SerializedName("auth_token")
	public String authToken;
}

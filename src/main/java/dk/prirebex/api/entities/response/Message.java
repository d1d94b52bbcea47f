/*
 * Holds a single text message read from the JSON key "message".
 */
package dk.prirebex.api.entities.response;

import com.google.gson.annotations.SerializedName;

public class Message
{
	@SerializedName("message")
	public String message;
}

/*
 * Sets the contract for request parameters: toParams gives the JSON body and toStringParams gives
 * the URL query.
 */
package dk.prirebex.api.entities.request;

import com.google.gson.Gson;

/**
 * Interface describe methods for {@link dk.prirebex.api.BaseRequest} request parameters
 */
public interface RequestParams {
	/**
	 * As an interface constant it is public and static, and every implementation shares it.
	 */
	Gson gson = new Gson();
	
    String toParams();
    String toStringParams();
}

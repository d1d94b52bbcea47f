/*
 * Adds auth_token, read from TokenHolder at construction, to both the JSON body and the query
 * string.
 */
package dk.prirebex.api.entities.request;

import dk.prirebex.api.TokenHolder;

/**
 * Basic class for {@link RequestParams} implementation for requests with auth
 */
public class RequestParamsImpl extends RequestParamsBaseImpl {
    public String auth_token = TokenHolder.getToken();
}

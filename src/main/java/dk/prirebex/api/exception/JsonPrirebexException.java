/*
 * Volley error type for failures while parsing a JSON response, holding a message and optionally
 * the cause, so parse errors reach Volley error listeners like any other VolleyError.
 */
package dk.prirebex.api.exception;

import com.android.volley.VolleyError;

/**
 * Wrapper exception to indicate Exception when parsing Json response
 */
public class JsonPrirebexException extends VolleyError {

    private static final long serialVersionUID = -5675383082770577426L;

    public JsonPrirebexException(String exceptionMessage) {
        super(exceptionMessage);
    }

    public JsonPrirebexException(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

}

/*
 * Error raised when the API answers with an error instead of data; both constructors pass only a
 * message on to JsonPrirebexException.
 */
package dk.prirebex.api.exception;

/**
 * An answer the API gave that is an error rather than data (empty, or not authorized).
 */
public class JsonPrirebexRemoteException extends JsonPrirebexException {

    private static final long serialVersionUID = 1L;

    public JsonPrirebexRemoteException(String exceptionMessage) {
        super(exceptionMessage);
    }

    /**
     * The message is kept as the exception's message; the code and title are only descriptive.
     */
    public JsonPrirebexRemoteException(int code, String title, String message) {
        // code and title are dropped here, so a catcher can read only the message.
        super(message);
    }
}

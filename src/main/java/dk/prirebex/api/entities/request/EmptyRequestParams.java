package dk.prirebex.api.entities.request;

/**
 * Empty parameter for requests, which do not support request parameters
 */
public class EmptyRequestParams extends RequestParamsImpl {
	
}

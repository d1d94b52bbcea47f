/*
 * Holds one message string returned for a recommendation request.
 */
package dk.prirebex.api.entities.response;

public class ReccomendationEntity
{
	public String message;
}

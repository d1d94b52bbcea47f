/*
 * Holds a piece of server-supplied text content with its id, name, title and body.
 */
package dk.prirebex.api.entities.response;

public class StaticContent
{
	public int    id;
	public String name;
	public String title;
	public String body;
}

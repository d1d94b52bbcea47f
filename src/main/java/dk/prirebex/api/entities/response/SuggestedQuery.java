/*
 * A search suggestion: a display name and the url it leads to.
 */
package dk.prirebex.api.entities.response;

public class SuggestedQuery
{
	public String name;
	public String url;

	/**
	 * The suggestion list shows each item through this.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}

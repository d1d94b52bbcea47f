/*
 * Sends the preferred language; as a base-params subclass it carries no auth_token field.
 */
package dk.prirebex.api.entities.request;

public class ChangeLanguageParams extends RequestParamsBaseImpl {
	public String preferred_language;
	
	public ChangeLanguageParams(String preferredLanguage) {
		super();
		preferred_language = preferredLanguage;
	}
}

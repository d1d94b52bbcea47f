/*
 * Holds a user profile filled by Gson from JSON. Fields without SerializedName use their own field
 * names as JSON keys, and the other fields map to snake_case keys. The class has no behaviour of
 * its own and does not implement Parcelable.
 */
package dk.prirebex.api.entities.response;

import com.google.gson.annotations.SerializedName;

public class Profile
{
	@SerializedName("first_name")
	public String firstName;
	@SerializedName("last_name")
	public String lastName;
	public int    zip;
	public String email;
	public String address;
	public String      birthday;
	public String avatar;
	/**
	 * Sits next to verifiedUntil, which holds an end date as a string.
	 */
	public boolean verified;
	@SerializedName("verified_until")
	public String verifiedUntil;
	@SerializedName("student_id_text")
	public String studentIdText;
	@SerializedName("preferred_language")
	public String preferredLanguage;
	@SerializedName("speciality")
	public String speciality;
	@SerializedName("student_organisations")
	public String studentOrganisations;
	public String institution;
	@SerializedName("institution_logo")
	public String institutionLogo;
	@SerializedName("study_start_year")
	public String studyStartYear;
	@SerializedName("student_number")
	public String studentNumber;
}

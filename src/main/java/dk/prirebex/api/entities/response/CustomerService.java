package dk.prirebex.api.entities.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Carries customer service contact details from JSON and joins them into one display line.
 */
public class CustomerService
{
	@SerializedName("customer_service_phone_open")
	public String customerServiceOpeningHours;
	@SerializedName("customer_service_phone")
	public String customerServicePhone;
	@SerializedName("customer_service_email")
	public String customerServiceEmail;

	@Override
	public String toString()
	{
		// Builds the line from phone, opening hours and email, skipping empty parts; phone "123",
		// no hours, email "a@b" gives "123 a@b", and missing phone gives a leading space.
		String result = "";
		if(!TextUtils.isEmpty(customerServicePhone))
		{
			result += customerServicePhone;
		}
		if(!TextUtils.isEmpty(customerServiceOpeningHours))
		{
			result += " " + customerServiceOpeningHours;
		}
		if(!TextUtils.isEmpty(customerServiceEmail))
		{
			result += " " + customerServiceEmail;
		}
		return result;
	}
}

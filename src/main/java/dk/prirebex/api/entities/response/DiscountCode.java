/*
 * Answer that carries a discount code, its link and a status flag; Gson fills discountLink from
 * discount_link, and the class is Parcelable so it can be passed between screens.
 */
package dk.prirebex.api.entities.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DiscountCode implements Parcelable
{
	public String code;
	/**
	 * The JSON key differs from the field name, so Gson needs this mapping.
	 */
	@SerializedName("discount_link")
	public String discountLink;
	public boolean status;
	public DiscountCode()
	{

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The constructor reads code, link, status in this order; a new field must take the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(code);
		dest.writeString(discountLink);
		// Written as 1 or 0; the constructor treats only 1 as true.
		dest.writeInt(status ? 1 : 0);
	}

	public DiscountCode(Parcel in)
	{
		code = in.readString();
		discountLink = in.readString();
		status = in.readInt() == 1;
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public DiscountCode createFromParcel(Parcel source)
		{
			return new DiscountCode(source);
		}

		@Override
		public DiscountCode[] newArray(int size)
		{
			return new DiscountCode[size];
		}
	};
}

package dk.prirebex.api.entities.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DealCode implements Parcelable
{
	public String code;
	@SerializedName("discount_link")
	public String discountLink;
	public String status;
	public DealCode()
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
		dest.writeString(status);
	}

	public DealCode(Parcel in)
	{
		code = in.readString();
		discountLink = in.readString();
		status = in.readString();
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public DealCode createFromParcel(Parcel source)
		{
			return new DealCode(source);
		}

		@Override
		public DealCode[] newArray(int size)
		{
			return new DealCode[size];
		}
	};
}

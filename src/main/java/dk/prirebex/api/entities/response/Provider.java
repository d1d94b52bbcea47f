/*
 * Describes one provider from the server, with its contact data, location, quick deals and
 * discounts, and lets it pass between Android components as a Parcelable. Gson fills the fields
 * from JSON. writeToParcel and the Parcel constructor handle the same fields in the same order,
 * and rebuild the nested lists through QuickDeal.CREATOR and Discount.CREATOR.
 */
package dk.prirebex.api.entities.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Provider implements Parcelable
{
	public long id;
	public String name;
	public String email;
	public String zip;
	public String city;
	public String address;
	public String phone;
	@SerializedName("deal_type")
	public String dealType;
	@SerializedName("quick_deals")
	public List<QuickDeal> quickDeals = new ArrayList<>();
	public List<Discount>   discounts  = new ArrayList<>();
	public boolean online;
	@SerializedName("category_image_id")
	public Category.CategoryImage categoryImageId;
	public double latitude;
	public double longitude;
	@SerializedName("company_description")
	public String companyDescription;
	public String logo;
	@SerializedName("category_id")
	public int    categoryId;
	public String url;
	public String homepage;
	public boolean paid;
	@SerializedName("featured_name")
	public String  featuredName;

	public Provider()
	{

	}

	/**
	 * Returns only the name, so the text shown for a provider is its name and may be null.
	 */
	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order here must match the Parcel constructor field for field; swapping two writes of
		// the same type would silently swap values on read.
		dest.writeLong(id);
		dest.writeString(dealType);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(zip);
		dest.writeString(city);
		dest.writeString(address);
		dest.writeString(phone);
		dest.writeString(homepage);
		dest.writeString(url);
		// Booleans go as ints, 1 for true and 0 for false; the reader treats only 1 as true.
		dest.writeInt(paid ? 1 : 0);
		dest.writeInt(online ? 1 : 0);
		dest.writeString(companyDescription);
		dest.writeString(logo);
		// A missing image is written as an empty string; the reader checks it with
		// TextUtils.isEmpty and otherwise calls valueOf on the constant name.
		dest.writeString(categoryImageId == null ? "" : categoryImageId.name());
		// Each quick deal is written through its own writeToParcel, which does not include its
		// condition field.
		dest.writeTypedList(quickDeals);
		dest.writeTypedList(discounts);
		dest.writeString(featuredName);
		dest.writeInt(categoryId);
	}

	public Provider(Parcel in)
	{
		id = in.readLong();
		dealType = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		name = in.readString();
		email = in.readString();
		zip = in.readString();
		city = in.readString();
		address = in.readString();
		phone = in.readString();
		homepage = in.readString();
		url = in.readString();
		paid = in.readInt() == 1;
		online = in.readInt() == 1;
		companyDescription = in.readString();
		logo = in.readString();
		String categoryImageName = in.readString();
		categoryImageId = (TextUtils.isEmpty(categoryImageName)) ? null : Category.CategoryImage.valueOf(categoryImageName);
		in.readTypedList(quickDeals, QuickDeal.CREATOR);
		in.readTypedList(discounts, Discount.CREATOR);
		featuredName = in.readString();
		// categoryId is read last, matching its place as the final write.
		categoryId = in.readInt();
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public Provider createFromParcel(Parcel source)
		{
			return new Provider(source);
		}

		@Override
		public Provider[] newArray(int size)
		{
			return new Provider[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}

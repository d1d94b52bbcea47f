/*
 * A discount from the API that can travel in an Intent or Bundle as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, and CREATOR rebuilds
 * instances through that constructor.
 */
package dk.prirebex.api.entities.response;

import android.os.Parcel;
import android.os.Parcelable;

public class Discount implements Parcelable
{
	public long id;
	public String name;
	public String description;
	public int amount;
	public Object condition;
	public boolean online;
	public String logo;

	public Discount()
	{

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(amount);
		// condition has no fixed type, so writeValue records the type with the value, and
		// readValue needs a class loader to restore it.
		dest.writeValue(condition);
		// The boolean travels as an int, and only 1 reads back as true.
		dest.writeInt(online ? 1 : 0);
		dest.writeString(logo);
	}

	public Discount(Parcel in)
	{
		id = in.readLong();
		name = in.readString();
		description = in.readString();
		amount = in.readInt();
		condition = in.readValue(Discount.class.getClassLoader());
		online = in.readInt() == 1;
		logo = in.readString();
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public Discount createFromParcel(Parcel source)
		{
			return new Discount(source);
		}

		@Override
		public Discount[] newArray(int size)
		{
			return new Discount[size];
		}
	};
}

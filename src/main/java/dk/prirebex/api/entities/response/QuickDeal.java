/*
 * Describes one time-limited deal of a provider, filled by Gson from JSON and passed between
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the same fields in
 * the same order, with the two boolean flags stored as ints. The untyped condition field is
 * neither written nor read, so it is null after a round trip.
 */
package dk.prirebex.api.entities.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class QuickDeal implements Parcelable
{
	public long id;
	public String name;
	public String description;
	public String kind;
	public int amount;
	@SerializedName("online")
	public boolean isOnline;
	@SerializedName("provider_online")
	public boolean isProviderOnline;
	/**
	 * startedAt and finishedAt are plain longs taken from the JSON numbers; their unit is not
	 * converted here.
	 */
	@SerializedName("started_at")
	public long startedAt;
	@SerializedName("finished_at")
	public long finishedAt;
	@SerializedName("provider_id")
	public String providerId;
	public String logo;
	public Object condition;

	public QuickDeal()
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
		// The sequence ends with logo and then providerId, and the constructor must read them in
		// that order.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(kind);
		dest.writeInt(amount);
		// true is written as 1; on read, only 1 gives true.
		dest.writeInt(isOnline ? 1 : 0);
		dest.writeInt(isProviderOnline ? 1 : 0);
		dest.writeLong(startedAt);
		dest.writeLong(finishedAt);
		dest.writeString(logo);
		dest.writeString(providerId);
	}

	public QuickDeal(Parcel in)
	{
		id = in.readLong();
		name = in.readString();
		description = in.readString();
		kind = in.readString();
		amount = in.readInt();
		isOnline = in.readInt() == 1;
		isProviderOnline = in.readInt() == 1;
		startedAt = in.readLong();
		finishedAt = in.readLong();
		logo = in.readString();
		providerId = in.readString();
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public QuickDeal createFromParcel(Parcel source)
		{
			return new QuickDeal(source);
		}

		@Override
		public QuickDeal[] newArray(int size)
		{
			return new QuickDeal[size];
		}
	};
}

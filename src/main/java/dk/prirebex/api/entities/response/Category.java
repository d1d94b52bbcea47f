/*
 * Holds one category from the server and lets it travel between Android components as a
 * Parcelable. Gson fills the fields from JSON, matching the image key against the serialized names
 * of the nested enum. Parceling writes id, name and the image constant in a fixed order, and the
 * Parcel constructor reads them back in that same order.
 */
package dk.prirebex.api.entities.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Category implements Parcelable
{

	/**
	 * Each constant's toString returns its JSON key, while name() stays the upper-case constant
	 * name; for example BOOK_AND_MAGAZINES prints as "books_and_magazines".
	 */
	public enum CategoryImage
	{

		@SerializedName("health")
		HEALTH
		{
			@Override
			public String toString()
			{
				return "health";
			}
		},
		@SerializedName("books_and_magazines")
		BOOK_AND_MAGAZINES
		{
			@Override
			public String toString()
			{
				return "books_and_magazines";
			}
		},
		@SerializedName("computers_and_telefones")
		COMPUTERS_AND_TELEFONES
		{
			@Override
			public String toString()
			{
				return "computers_and_telefones";
			}
		},
		@SerializedName("house_and_spare_time")
		HOUSE_AND_SPARE_TIME
		{
			@Override
			public String toString()
			{
				return "house_and_spare_time";
			}
		},
		@SerializedName("clothes_and_shoes")
		CLOTHES_AND_SHOES
		{
			@Override
			public String toString()
			{
				return "clothes_and_shoes";
			}
		},
		@SerializedName("cafes_and_restaurants")
		CAFES_AND_RESTAURANTS
		{
			@Override
			public String toString()
			{
				return "cafes_and_restaurants";
			}
		},
		@SerializedName("bars_and_discos")
		BARS_AND_DISCOS
		{
			@Override
			public String toString()
			{
				return "bars_and_discos";
			}
		},
		@SerializedName("travel_and_pleasure")
		TRAVEL_AND_PLEASURE
		{
			@Override
			public String toString()
			{
				return "travel_and_pleasure";
			}
		},
		@SerializedName("beauty_and_health")
		BEAUTY_AND_HEALTH
		{
			@Override
			public String toString()
			{
				return "beauty_and_health";
			}
		},
		@SerializedName("sports_and_traning")
		SPORTS_AND_TRANING
		{
			@Override
			public String toString()
			{
				return "sports_and_traning";
			}
		},
		@SerializedName("decor_and_groceries")
		DECOR_AND_GROCERIES
		{
			@Override
			public String toString()
			{
				return "decor_and_groceries";
			}
		}
	}

	/**
	 * No-argument constructor used when the object is built field by field, for instance by Gson.
	 */
	public Category()
	{

	}
	public int id;
	public String name;
	@SerializedName("category_image_id")
	public CategoryImage categoryImageId;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(name);
		// The constant name, not the JSON key, is written, because the reader rebuilds it with
		// valueOf; an empty string stands for a missing image.
		dest.writeString((categoryImageId != null) ? categoryImageId.name() : "");
	}

	public Category(Parcel in)
	{
		id = in.readInt();
		name = in.readString();
		String categoryImageName = in.readString();
		// An empty string maps back to null, and any other value must exactly match a constant
		// name, or valueOf throws IllegalArgumentException.
		categoryImageId = (categoryImageName.equals("")) ? null : CategoryImage.valueOf(categoryImageName);
	}

	/**
	 * Lets Android rebuild Category objects and arrays from a Parcel by delegating to the Parcel
	 * constructor.
	 */
	public static final Creator CREATOR = new Creator()
	{
		@Override
		public Category createFromParcel(Parcel source)
		{
			return new Category(source);
		}

		@Override
		public Category[] newArray(int size)
		{
			return new Category[size];
		}
	};
}

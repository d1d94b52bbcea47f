/*
 * Carries a category id with its list of Provider objects and writes both to a Parcel, the id
 * first and then the list. The Parcel constructor reads them back in that order, using
 * Provider.CREATOR to rebuild each list element.
 */
package dk.prirebex.api.entities.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Используется как обёртка над List<Provider> для сериализации в bundle
 */
public class FutureProvider implements Parcelable{

    /**
     * Created empty at construction so readTypedList has a list to fill when unparceling.
     */
    public List<Provider> providers = new ArrayList<>();
    @SerializedName("category_id")
    public String categoryId;

    public FutureProvider()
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
        dest.writeString(categoryId);
        // writeTypedList records the element count, so an empty list round-trips as empty.
        dest.writeTypedList(providers);
    }

    public FutureProvider(Parcel in)
    {
        categoryId = in.readString();
        in.readTypedList(providers, Provider.CREATOR);
    }

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public FutureProvider createFromParcel(Parcel source)
        {
            return new FutureProvider(source);
        }

        @Override
        public FutureProvider[] newArray(int size)
        {
            return new FutureProvider[size];
        }
    };
}

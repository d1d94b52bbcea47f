/*
 * Turns a subclass's fields into request data in two ways. toParams lets Gson serialize the whole
 * object to JSON, while toStringParams walks the public fields by reflection and writes name=value
 * pairs into a query string. The isFirst flag chooses whether that string opens with ? or &, and
 * it is stripped from the JSON.
 */
package dk.prirebex.api.entities.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dk.prirebex.api.entities.request.annotation.AsArray;
import dk.prirebex.api.entities.request.annotation.Transient;
import dk.prirebex.api.entities.response.Category;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;
import java.util.List;

/**
 * Generic implementation of {@link RequestParams} which can be used for requests only with request parameters 
 */
public class RequestParamsBaseImpl implements RequestParams {
	private static final String TAG = RequestParamsBaseImpl.class.getSimpleName();

	/**
	 * Transient is the project's own annotation, which Gson ignores, so toParams removes isFirst
	 * by hand; because the field is protected, getFields() never returns it.
	 */
	@Transient
	protected boolean isFirst = true;

    @Override
    public String toParams() {
		JsonObject asJsonObject = gson.toJsonTree(this).getAsJsonObject();
		asJsonObject.remove("isFirst");
		String data = asJsonObject.toString();
        return data;
    }

	@Override
	public String toStringParams() {
		StringBuilder sb = new StringBuilder();
		boolean firstParam  = true;
		// getFields() returns public fields only, inherited ones included (such as auth_token), in
		// no guaranteed order, so parameter order can vary.
		Field[] fields = this.getClass().getFields();

		for (int i = 0; i < fields.length ; i++){
			try {
				// Skips marked fields and the gson constant inherited from RequestParams, which
				// getFields() also reports.
				if (fields[i].isAnnotationPresent(Transient.class) || fields[i].getType().isAssignableFrom(Gson.class)) {
					continue;
				}

				if (fields[i].isAnnotationPresent(AsArray.class)) {
					AsArray annotation = fields[i].getAnnotation(AsArray.class);

					String paramName = annotation.name();
					ParameterizedType listType = (ParameterizedType)fields[i].getGenericType();

					if (listType.getActualTypeArguments().length == 0) {
						continue;
					}

					// Only List<Category> is expanded: ids 3 and 7 under the name category_id give
					// ?category_id=3&category_id=7, while other element types and null lists emit
					// nothing.
					if (Category.class.equals(listType.getActualTypeArguments()[0])) {

						Log.v(TAG, "List type = " + Category.class + " and field type = " + listType.getActualTypeArguments()[0]);
						if (fields[i].get(this) != null) {
							@SuppressWarnings("unchecked")
							List<Category> cats = (List<Category>) fields[i].get(this);
							for (Category cat : cats) {
								firstParam = addParametrsDivider(sb, firstParam);

								sb.append(paramName).append("=").append(cat.id);
							}
						}
					}
					continue;
				}

				firstParam = addParametrsDivider(sb, firstParam);

				// String values are URL-encoded as UTF-8; other values are appended through
				// toString without encoding, as in lat=55.67.
				if (fields[i].getType().isAssignableFrom(String.class)) {
					String text = fields[i].get(this).toString();
					sb.append(fields[i].getName()).append("=").append(URLEncoder.encode(text, "UTF-8"));
				} else {
					sb.append(fields[i].getName()).append("=").append(fields[i].get(this));
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Emits ? or & before the first pair and & after that; the caller must store the returned
	 * flag, since Java passes it by value.
	 */
	private boolean addParametrsDivider(StringBuilder sb, boolean firstParam) {
		if (firstParam) {
			if (isFirst) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			firstParam = false;
		} else {
			sb.append("&");
		}
		return firstParam;
	}
}

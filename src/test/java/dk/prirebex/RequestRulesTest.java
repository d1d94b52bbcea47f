/*
 * Pins the format that BaseRequest and the request holders put on the wire: how parameters become
 * a query string or a JSON body, where the auth token goes for each HTTP method, the Language
 * header, and how a response is parsed or turned into an error. Requests are built and inspected
 * directly, without being sent. TokenHolder is global state, so each test saves the token before
 * building the requests that need it.
 */
package dk.prirebex;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import dk.prirebex.api.BaseRequest;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.entities.request.ChangeLanguageParams;
import dk.prirebex.api.entities.request.DiscountCustomQuerySearchHolder;
import dk.prirebex.api.entities.request.DiscountSearchHolder;
import dk.prirebex.api.entities.request.LocationHolder;
import dk.prirebex.api.entities.request.RequestParams;
import dk.prirebex.api.entities.request.StudentHolder;
import dk.prirebex.api.entities.request.UsageHolder;
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.Token;
import dk.prirebex.api.exception.JsonPrirebexRemoteException;
import dk.prirebex.testing.ApiRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(ApiRunner.class)
public class RequestRulesTest {
    /**
     * Coordinates for the location parameters; lat and lng are expected to print as 56.5 and
     * 10.25.
     */
    private static final LatLng AARHUS = new LatLng(56.5, 10.25);
    private static final String BASE = BaseRequest.BASE_URL;

    /** Query string: first parameter after '?', the rest after '&' (field order is the JVM's, so compared sorted). */
    private static void assertQuery(char first, String query, String... params) {
        // The message argument shows the whole query when an assertion fails.
        assertEquals(query, first, query.charAt(0));
        // With '?' first it must be the only '?'; with '&' first there must be no '?' at all.
        assertEquals(query, first == '?' ? 0 : -1, query.indexOf('?'));
        // Dropping the first character and splitting on '&' gives key=value pairs; repeated keys,
        // such as two category_id pairs, stay as separate entries.
        String[] got = query.substring(1).split("&");
        Arrays.sort(got);
        // Sorts the caller's varargs array in place, which does no harm here because each call
        // passes a new array.
        Arrays.sort(params);
        assertEquals(Arrays.asList(params), Arrays.asList(got));
    }

    private static Category category(int id) {
        Category category = new Category();
        category.id = id;
        return category;
    }

    @Test
    public void paramsOfQueryStringAndJsonBody() {
        TokenHolder.saveToken("tok1");
        // The category list becomes one category_id pair per category, and spaces in the search
        // text become '+'.
        assertQuery('?', new DiscountSearchHolder("cafe and books", Arrays.asList(category(3), category(7)), AARHUS).toStringParams(),
                "search=cafe+and+books", "category_id=3", "category_id=7", "lat=56.5", "lng=10.25", "auth_token=tok1");
        // An empty search still sends "search=" instead of dropping the key.
        assertQuery('?', new DiscountCustomQuerySearchHolder("", AARHUS, true).toStringParams(),
                "only_offline=true", "search=", "lat=56.5", "lng=10.25", "auth_token=tok1");
        assertQuery('&', new LocationHolder(AARHUS, false).toStringParams(), "lat=56.5", "lng=10.25", "auth_token=tok1");
        // Reserved characters are form-encoded: ø as its UTF-8 bytes %C3%B8, '&' as %26, '=' as
        // %3D and '%' as %25, so the search text cannot split the query.
        assertQuery('?', new DiscountCustomQuerySearchHolder("smørrebrød & øl=50%", AARHUS, false).toStringParams(),
                "only_offline=false", "search=sm%C3%B8rrebr%C3%B8d+%26+%C3%B8l%3D50%25", "lat=56.5", "lng=10.25", "auth_token=tok1");

        // Comparing parsed JSON trees ignores key order and whitespace; provider_id is expected as
        // the string "12" although it is passed as an int.
        assertEquals(JsonParser.parseString("{\"study_id_usage\":{\"provider_id\":\"12\",\"bargain_id\":\"4\",\"bargain_type\":\"discount\"}}"),
                JsonParser.parseString(new UsageHolder(12, "4", "discount").toParams()));
    }

    @Test
    public void urlHeadersAndBodyPerMethod() throws Exception {
        StudentHolder signIn = new StudentHolder("anna@student.example", "anna1234", "gcm", "android");
        // Before any token is saved, the URL is the base plus the path with nothing appended.
        assertEquals(BASE + "students/sign_in", request(Method.POST, "students/sign_in", signIn).getUrl());

        TokenHolder.saveToken("tok1");
        BaseRequest<Object> post = request(Method.POST, "students/sign_in", signIn);
        // For POST the token goes into the URL query and not into the X-AUTH-TOKEN header, while
        // the body is the params' JSON.
        assertEquals(BASE + "students/sign_in?auth_token=tok1", post.getUrl());
        assertEquals(signIn.toParams(), new String(post.getBody(), "utf-8"));
        assertEquals("application/json; charset=UTF-8", post.getBodyContentType());
        assertFalse(post.getHeaders().containsKey("X-AUTH-TOKEN"));

        BaseRequest<Object> delete = request(Method.DELETE, "students.json", null);
        // DELETE also gets the token in the query and sends no body.
        assertEquals(BASE + "students.json?auth_token=tok1", delete.getUrl());
        assertNull(delete.getBody());

        ChangeLanguageParams language = new ChangeLanguageParams("da");
        BaseRequest<Object> put = request(Method.PUT, "students.json", language);
        // PUT carries the token in the X-AUTH-TOKEN header instead, and its URL stays bare.
        assertEquals(BASE + "students.json", put.getUrl());
        assertEquals("tok1", put.getHeaders().get("X-AUTH-TOKEN"));
        assertEquals(language.toParams(), new String(put.getBody(), "utf-8"));
        assertEquals("application/json; charset=UTF-8", put.getBodyContentType());

        LocationHolder location = new LocationHolder(AARHUS, true);
        BaseRequest<Object> get = request(Method.GET, "deals/nearest", location);
        // GET appends the params' own query string to the path and has no body, so its content
        // type stays form-encoded; with no params the URL is just base plus path.
        assertEquals(BASE + "deals/nearest" + location.toStringParams(), get.getUrl());
        assertNull(get.getBody());
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", get.getBodyContentType());
        assertEquals(BASE + "categories.json", request(Method.GET, "categories.json", null).getUrl());

        // The Language header is computed when getHeaders is called, not when the request is
        // built, since the same objects give different values after the qualifiers change; a "de"
        // locale falls back to "en", while "da" is sent as it is.
        RuntimeEnvironment.setQualifiers("de");
        assertEquals("en", get.getHeaders().get("Language"));
        RuntimeEnvironment.setQualifiers("da");
        assertEquals("da", put.getHeaders().get("Language"));
    }

    @Test
    public void answerFor200ByClassAndTypeAndFor401() {
        // This constructor takes the result Class as its sixth argument; the list case below uses
        // the five-argument form with a reflected Type, which a generic result such as
        // List<Category> needs.
        Response<Token> token = new BaseRequest<Token>(Method.POST, "students/sign_in", null, null, null, Token.class)
                .parseNetworkResponse(answer(200, "{\"auth_token\":\"abc\"}"));
        assertTrue(token.isSuccess());
        assertEquals("abc", token.result.authToken);

        Response<List<Category>> categories = new BaseRequest<List<Category>>(Method.GET, "categories.json", null, null,
                new TypeToken<List<Category>>() { }.getType())
                .parseNetworkResponse(answer(200, "[{\"id\":3,\"name\":\"Cafe\"},{\"id\":7,\"name\":\"Books\"}]"));
        assertEquals(2, categories.result.size());
        assertEquals(7, categories.result.get(1).id);
        assertEquals("Cafe", categories.result.get(0).name);

        // A 401 becomes a failed Response whose error is a JsonPrirebexRemoteException carrying a
        // fixed sign-in message.
        Response<Token> denied = new BaseRequest<Token>(Method.POST, "students/sign_in", null, null, null, Token.class)
                .parseNetworkResponse(answer(401, "{\"error\":\"no\"}"));
        assertFalse(denied.isSuccess());
        assertTrue(denied.error instanceof JsonPrirebexRemoteException);
        assertEquals("Conbination login / password is not valid. Please try again.", denied.error.getMessage());
    }

    /**
     * Plain Object result type, because only the URL, headers and body are inspected.
     */
    private static BaseRequest<Object> request(int method, String path, RequestParams params) {
        return new BaseRequest<Object>(method, path, params, null, null, Object.class);
    }

    private static NetworkResponse answer(int status, String json) {
        // The answer has no headers and is not marked as not-modified.
        return new NetworkResponse(status, json.getBytes(), null, false);
    }
}

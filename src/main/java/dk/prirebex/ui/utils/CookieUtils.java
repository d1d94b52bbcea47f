package dk.prirebex.ui.utils;

import android.text.TextUtils;

public class CookieUtils {

    public static String getCookie(final String cookies, final String cookieName) {
        String cookieValue = null;
        if (!TextUtils.isEmpty(cookies)) {
            // Matches the name only as a whole cookie name followed by '=', at the start or after
            // "; ": the "; " put in front keeps the index that of the name in cookies.
            int startPos = ("; " + cookies).indexOf("; " + cookieName + "=");
            if (startPos >= 0) {
                int endPos = cookies.indexOf(";", startPos);
                if (endPos < 0) {
                    endPos = cookies.length();
                }
                // Skips the name plus one separator character, so "sid=abc; x=1" with name "sid"
                // gives "abc".
                cookieValue = cookies.substring(startPos + cookieName.length() + 1, endPos);
            }
        }
        return cookieValue;
    }
}

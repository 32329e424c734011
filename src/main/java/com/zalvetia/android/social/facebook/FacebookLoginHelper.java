/*
 * Runs the OAuth code flow for Facebook in a WebView on behalf of the LoginHelper base.
 * initCookies resets the cookie store and sets a locale cookie, and prepareLoginUrl builds the
 * mobile dialog URL. shouldOverride and processUrl watch navigation until the callback URL arrives
 * carrying either a code or an error. postprocessing then trades the stored code for an access
 * token and puts it on the session. The code field is the only state shared between these steps,
 * so postprocessing depends on processUrl having seen a callback with a code first.
 */
package com.zalvetia.android.social.facebook;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.zalvetia.android.social.LoginHelper;
import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.SocialException.ErrorCode;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookLoginHelper extends LoginHelper<FacebookSession> {
    /**
     * Set only by processUrl from the callback's code parameter and read by postprocessing; it
     * stays null until such a callback arrives.
     */
    private String code;
    @Override
    protected void initCookies(Context context, FacebookSession session) {
        // CookieSyncManager.getInstance throws unless createInstance has run first, so this call
        // must stay ahead of the sync below.
        CookieSyncManager.createInstance(context);
        Locale locale = Locale.getDefault();
        // For a default locale of English, United States, this gives "locale=en_US".
        String localeStr = "locale=" + locale.getLanguage() + "_" + locale.getCountry();
        // Clearing every cookie before setting the locale means no earlier login state is sent
        // with the dialog.
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().setCookie("m.facebook.com", localeStr);
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected String prepareLoginUrl(FacebookSession session) {

        String[] permissions = session.getPermissions();
        Builder builder = new Builder().
                scheme("https").
                authority("m.facebook.com").
                appendPath("dialog").
                appendPath("oauth").
                appendQueryParameter("client_id", session.getApplicationId()).
                appendQueryParameter("redirect_uri", session.getCallbackUrl());
        // scope is added only for a non-empty array; permissions {"email", "user_photos"} become
        // scope=email,user_photos.
        if (permissions != null && permissions.length > 0) {
            builder.appendQueryParameter("scope", TextUtils.join(",", permissions));
        }
        String preparedLoginUrl = builder.build().toString();
        Log.e("Facebook login testing - prepare LOGIN URL", preparedLoginUrl);
        return preparedLoginUrl;
    }

    @Override
    protected boolean processUrl(WebView view, FacebookSession session, String url) {
        boolean result = false;
        Log.e("Facebook Login TAG - process URL - becouse Callback is", session.getCallbackUrl());
        // String.replace swaps every "https" in the callback, so both the https form and its http
        // form are accepted below.
        String secondCallbackUrl = session.getCallbackUrl().replace("https", "http");
        // A URL that matches neither form leaves result false and does not call fail.
        if (url.startsWith(session.getCallbackUrl()) || url.startsWith(secondCallbackUrl)) {
            Uri uri = Uri.parse(url);
            String code = uri.getQueryParameter("code");
            // A code ends the flow successfully; without one, the error parameter decides which
            // failure is reported.
            if (code != null) {
                this.code = code;
                result = true;
            } else {
                String error = uri.getQueryParameter("error");
                Log.e("Facebook Login TAG - process URL - else clause", error);
                // access_denied maps to USER_DENIED. Any other error, including a missing one,
                // becomes UNEXPECTED carrying error, reason and description. Both branches still
                // return false.
                if ("access_denied".equals(error)) {
                    fail(new SocialException(ErrorCode.USER_DENIED));
                } else {
                    String reason = uri.getQueryParameter("error_reason");
                    String description = uri.getQueryParameter("error_description");
                    fail(new SocialException(ErrorCode.UNEXPECTED,String.format("error:%s\nreason:%s\ndescription:%s", error, reason, description)));
                }
            }
        }
        return result;
    }

    @Override
    protected boolean shouldOverride(WebView view, FacebookSession session, String url) {
        boolean result = false;
        Uri uri = Uri.parse(url);
        Log.e("Facebook Login TAG - should override", uri.toString());
        // On m.facebook.com, only /home.php is intercepted, and it reloads the dialog URL. Any
        // other host is handed to startViewActivity while the method still returns false.
        if ("m.facebook.com".equals(uri.getAuthority())) {
            if ("/home.php".equals(uri.getPath())) {
                Log.e("Facebook Login TAG - should override","webView view go to load URL");
                view.loadUrl(prepareLoginUrl(session));
                result = true;
            }
        } else {
            startViewActivity(uri);
        }
        return result;
    }

    @Override
    protected boolean isLoginFormUrl(String url) {
        // Matches only the http prefixes, so an https login or checkpoint URL is not treated as
        // the login form.
        return url.startsWith("http://m.facebook.com/login.php") ||
                url.startsWith("http://m.facebook.com/checkpoint");
    }

    @Override
    protected void postprocessing(FacebookSession session) throws Exception {
        // redirect_uri is taken from the same session.getCallbackUrl() used in the dialog URL, and
        // the OAuth code exchange requires the two to match.
        Uri uri = Uri.
        		parse("https://graph.facebook.com/oauth/access_token").
        		buildUpon().
        		appendQueryParameter("client_id", session.getApplicationId()).
        		appendQueryParameter("client_secret", session.getApplicationSecret()).
        		appendQueryParameter("redirect_uri", session.getCallbackUrl()).
        		appendQueryParameter("code", code).
        		build();
        HttpClient client = new DefaultHttpClient();
        HttpEntity entity = null;

        try {
            HttpGet get = new HttpGet(uri.toString());
            HttpResponse response = client.execute(get);
            entity = response.getEntity();
            String content = EntityUtils.toString(entity);
            // A body that parses as a JSON object is taken as an error reply. If it has no "error"
            // object, getJSONObject throws a JSONException, which is swallowed, so the body falls
            // through to the query-string parse. The SocialException thrown inside is not a
            // JSONException, so it escapes this catch.
            try {
                JSONTokener tokener = new JSONTokener(content);
                Object result = tokener.nextValue();
                if (result instanceof JSONObject) {
                    JSONObject object = (JSONObject) result;
                    JSONObject error = object.getJSONObject("error");
                    String type = error.getString("type");
                    String message = error.getString("message");

                    throw new SocialException(ErrorCode.UNEXPECTED, String.format("%s: %s", type, message));
                }

            } catch (JSONException e) {
                // not an error object: the content is read as a query string below
            }

            // The body is read as a form-encoded query, so "access_token=X&expires=N" yields X.
            Uri parsed = new Uri.Builder().encodedQuery(content).build();
            String accessToken = parsed.getQueryParameter("access_token");
            // A JSON body with no error object ends up here too, since it carries no access_token
            // parameter.
            if (accessToken == null) {
                throw new SocialException(ErrorCode.UNEXPECTED, "cannot retreive access token");
            }
            session.setAccessToken(accessToken);
        } finally {
            if (entity != null) {
                entity.consumeContent();
            }
            // the client serves this one exchange
            client.getConnectionManager().shutdown();
        }
    }

}

/*
 * Talks to the Facebook Graph API over HTTP. Each public method builds a request on the
 * graph.facebook.com endpoint with createBuilder, adds the session's token with sign, and sends it
 * through executeRequest; the JSON reply is then turned into model objects. Any JSONException is
 * rethrown as an IOException. The paged list calls come in pairs: one fetches a single page into
 * the caller's list and reports whether a next page exists, and the other loops it from offset 0
 * in steps of 5000. userPicture sends no request and only builds a URL.
 */
package com.zalvetia.android.social.facebook;

import android.net.Uri;

import com.zalvetia.android.social.HttpEngine;
import com.zalvetia.android.social.HttpRequestBuilder;
import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.model.Album;
import com.zalvetia.android.social.facebook.model.Friend;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.facebook.model.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEngine extends HttpEngine {
    /**
     * Shared base for every request built here and for the URL that userPicture returns.
     */
    private static final Uri ENDPOINT = Uri.parse("https://graph.facebook.com/");
    private HttpRequestBuilder createBuilder() {
        return new HttpRequestBuilder(ENDPOINT);
    }

    /**
     * Returns the result of param, so callers can call build() on what sign gives back.
     */
    private HttpRequestBuilder sign(FacebookSession session, HttpRequestBuilder builder) {
        return builder.param("access_token", session.getAccessToken(), false);
    }

    /**
     * Sends through HttpEngine.execute, accepts only status 200, and parses the body as one JSON
     * object. Other statuses throw a SocialException naming the code, reason phrase and full
     * request URI, for example "HTTP 400: Bad Request: " followed by the URI. A body that is a
     * JSON array or not JSON at all surfaces as a JSONException for the caller to wrap.
     */
    private JSONObject executeRequest(HttpUriRequest request) throws IOException, SocialException, JSONException {
        HttpResponse httpResponse = execute(request);
        JSONObject result;
        StatusLine line = httpResponse.getStatusLine();
        HttpEntity entity = httpResponse.getEntity();
        try {
            // Only 200 passes, so a 201 or 204 reply is also reported as an error.
            if (line.getStatusCode() != HttpStatus.SC_OK) {
                throw new SocialException(SocialException.ErrorCode.UNEXPECTED, String.format("HTTP %d: %s: %s", line.getStatusCode(), line.getReasonPhrase(), request.getURI().toString()));
            }
            String content = EntityUtils.toString(entity);
            result = new JSONObject(content);
        } finally {
            // The entity is consumed in finally, so the connection is released even when the status
            // is refused or the body is not valid JSON.
            entity.consumeContent();
        }
        return result;
    }

    public User user(FacebookSession session, String id) throws SocialException, IOException {
        // The fields list limits the reply to id and the three name fields that User.parse can
        // read.
        HttpUriRequest request = sign(session, createBuilder().get(id).param("fields", "id,name,first_name,last_name")).build();
        try {
            JSONObject response = executeRequest(request);
            return User.parse(response);
        }
        catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    /**
     * Builds the picture URL without a request or the token; id "42" gives the endpoint followed
     * by "42/picture".
     */
    public String userPicture(FacebookSession session, String id) throws SocialException, IOException {
        return ENDPOINT.
        				buildUpon().
        				appendPath(id).
        				appendPath("picture").
        				toString();
    }

    /**
     * Posts to {profileId}/feed. The reply is discarded, but it must still be a JSON object, or an
     * IOException is thrown.
     */
    public void post(FacebookSession session, String profileId, String message, String picture, String link, String name, String caption, String description, String source) throws SocialException, IOException {
        HttpUriRequest request = sign(session, createBuilder().
                                post(profileId + "/feed").
                                param("message", message, false).
                                param("picture", picture, false).
                                param("link", link, false).
                                param("name", name, false).
                                param("caption", caption, false).
                                param("description", description, false).
                                param("source", source, false)).build();
        try {
            executeRequest(request);
        }
        catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    public Album createAlbum(FacebookSession session, String userId, String albumName) throws IOException, SocialException {

        // Unlike the other calls here, the album name is passed to param with true rather than
        // false.
        HttpUriRequest request = sign(session, createBuilder().
                                                post(userId + "/albums").
                                                param("name", albumName, true)).
                                                build();

        try {
            JSONObject response = executeRequest(request);
            return Album.parse(response);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    /**
     * The raw bytes go out as the "source" part with the given MIME type, next to the optional
     * message.
     */
    public Photo postPictureToAlbum(FacebookSession session, String message, String userId, String dataMimeType, byte[] data) throws IOException, SocialException {

        HttpUriRequest request = sign(session, createBuilder().
                                                post(userId + "/photos").
                                                param("message", message, false).
                                                data("source", data, dataMimeType)).
                                                build();

        try {
            JSONObject jsonObject = executeRequest(request);
            return Photo.parse(jsonObject);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    /**
     * The path is "feed" with no profile id in front, and the parameters go through the param
     * overload without a flag. Unlike the other methods, the raw JSON reply is returned unparsed.
     */
    public JSONObject postFeedAboutAddedPhoto(FacebookSession session, String message, String photoId, JSONObject actionObject, String linkName, String photoLink, String description, String caption) throws IOException, SocialException {

        HttpUriRequest request = sign(session, createBuilder().
                post("feed").
                param("message", message).
                param("object_attachment", photoId).
                param("actions", actionObject).
                param("name", linkName).
                param("link", photoLink).
                param("description", description).
                param("caption", caption)).
                build();

        try {
            return executeRequest(request);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }



    /**
     * Same target as postPictureToAlbum, but the picture comes from a File handed to the builder's
     * file method instead of a byte array.
     */
    public Photo postPictureToWall(FacebookSession session, String message, String userId, String dataMimeType, File file) throws IOException, SocialException{
        HttpUriRequest request = sign(session, createBuilder().
                                                post(userId + "/photos").
                                                file("source", file, dataMimeType)).
                                                param("message", message, false).
                                                build();

        try {
            JSONObject jsonObject = executeRequest(request);
            return Photo.parse(jsonObject);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    /**
     * Fetches one page of {id}/friends and appends it to result. Returns true only when the
     * reply's paging object has a "next" entry.
     */
    public boolean friends(FacebookSession session, List<Friend> result, String id, String offset,
                           String limit) throws SocialException, IOException {
        HttpUriRequest request = sign(session, createBuilder().
                get(id + "/friends").
                param("offset", offset, false).
                param("limit", limit, false)).build();
        try {

            JSONObject response = executeRequest(request);
            // The page is added before paging is read, so if the reply lacks a "paging" object,
            // result already holds this page even though the call throws an IOException.
            List<Friend> all = Friend.parseCollection(response);
            result.addAll(all);
            return response.getJSONObject("paging").has("next");

        } catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    /**
     * Repeats page calls until paging has no next. If the first two replies carry paging.next and
     * the third does not, three requests are made, with offsets 0, 5000 and 10000, all into one
     * list.
     */
    public List<Friend> friends(FacebookSession session, String id) throws SocialException, IOException {
        int limit = 5000;
        int offset = 0;
        List<Friend> result = new ArrayList<Friend>();
        while (friends(session, result, id, String.valueOf(offset), String.valueOf(limit))) {
            offset += limit;
        }
        return result;
    }

    /**
     * One page of {id}/albums, following the same append-then-report-next rule as the single-page
     * friends call.
     */
    public boolean albums(FacebookSession session,List<Album> albums, String id, String offset, String limit) throws IOException, SocialException{

        HttpUriRequest request = sign(session, createBuilder().get(id + "/albums")
                .param("offset", offset, false)
                .param("limit", limit, false)).build();
        try {
            JSONObject response = executeRequest(request);
            albums.addAll(Album.parseCollection(response));
            return response.getJSONObject("paging").has("next");
        } catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    /**
     * Loops the album page call from offset 0 in steps of 5000 until no next page is reported.
     */
    public List<Album> albums(FacebookSession session, String id) throws IOException, SocialException{

        List<Album> returnedList = new ArrayList<Album>();
        int offset = 0;
        int limit = 5000;
        while ( albums(session, returnedList, id, String.valueOf(offset), String.valueOf(limit))){
            offset += limit;
        }
        return returnedList;
    }


    /**
     * Asks only for the picture and source fields of each photo, and passes offset and limit
     * through the param overload without a flag.
     */
    public boolean getPhotoForAlbum(FacebookSession session,List<Photo> list, String id, String offset, String limit) throws IOException, SocialException {

        HttpUriRequest request = sign(session, createBuilder().get(id + "/photos").param("fields", "picture,source").
                param("offset", offset).
                param("limit", limit)).build();
        try {
            JSONObject response = executeRequest(request);
            list.addAll(Photo.parseCollection(response));
            return response.getJSONObject("paging").has("next");
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    /**
     * Gathers every page of an album's photos into one list, with offsets 0, 5000, 10000 and so on
     * while paging reports a next page.
     */
    public List<Photo> getPhotoForAlbum(FacebookSession session, String id) throws IOException, SocialException {
        int limit = 5000;
        int offset = 0;
        List<Photo> list = new ArrayList<Photo>();
        while (getPhotoForAlbum(session, list, id, String.valueOf(offset), String.valueOf(limit))){
            offset += limit;
        }
        return list;
    }

    public Photo getPhoto(FacebookSession session, String imageId) throws IOException, SocialException{

        // Requests id, picture, source, width, height and link for a single photo, which
        // Photo.parse then reads.
        HttpUriRequest request = sign(session, createBuilder().get(imageId)).
                param("fields", "id,picture,source,width,height,link").
                build();

        try {
            JSONObject response = executeRequest(request);
            return Photo.parse(response);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }

    }
}

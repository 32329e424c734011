/*
 * Builds HTTPS requests for an effects list, a news dialog and remote images against the host in
 * the server_host resource. It hands them to the inherited sendRequest, which runs them on the
 * background thread with main-thread callbacks. montageImageUrl works differently: it uploads a
 * cached PNG and downloads the result synchronously on the caller's thread, using the caller's
 * HttpClient. Each URL starts from getUriBuilder, which fixes scheme, host and path before query
 * parameters are added.
 */
package de.solralor.fun.backend;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import backend.LogUtils;
import backend.model.MainEffectsResponse;
import backend.model.PostRequestResponse;
import backend.net.model.Action;
import backend.net.model.NetworkServiceCallback;
import backend.net.model.Request;
import backend.net.model.RequestOption;
import backend.net.resp.BinaryResponseProcessor;

import com.zalvetia.android.social.HttpRequestBuilder;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class P2FNetworkServiceFacade extends HandlerNetworkServiceFacade {
    private static final String SCHEME = "https";
    private static final String API_PATH = "api.php";
    private static final String VUKEE_NEWS_PATH = "vukeenews/getnews.php";
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String ACTION_PARAMETER = "action";
    private static final String ACTION_GET_EFFECTS = "get_effects";
    private static final String LANGUAGE_PARAMETER = "lang";
    private static final String COUNT_PARAMETER = "count";
    private static final String PREMIUM_PARAMETER = "premium";
    private static final String API_KEY_PARAMETER = "apiKey";
    private static final String VUKEE_APP_KEY = "appkey";
    private static final String VUKEE_LANG = "language";
    private static final String VUKEE_EVENT_ID = "eventid";
    private static final String VUKEE_LAST_NEWS_ID = "clientnewsid";
    private static final String VUKEE_COUNTRY = "country";
    private static final String VUKEE_DEVICE = "device";
    private static final String VUKEE_TIMEZONE = "timezonegmt";
    private static final String IMAGE_FORMAT = "png";

    private static final String TAG = LogUtils.getLogTag(P2FNetworkServiceFacade.class);
	private static final int BUFFER_SIZE = 1024;

    /**
     * Used for the server_host lookup in getUriBuilder; the methods that take their own Context
     * use that one instead for resources and the cache directory.
     */
    private Context context;
	private byte[] buffer = new byte[BUFFER_SIZE];

	public P2FNetworkServiceFacade(Context context, boolean useCacheOnNoNetwork) {
		super(context, useCacheOnNoNetwork);
		this.context = context;
	}

	public P2FNetworkServiceFacade(Context context) {
		this(context, false);
		this.context = context;
	}
	
    public void getMainEffectsList(int count, boolean isHDVersion,
                                   NetworkServiceCallback<MainEffectsResponse> requestCallback) {
    	// premium is "1" for the HD build and "0" otherwise, the same encoding montageImageUrl
    	// sends as hd.
    	String premium = isHDVersion ? "1" : "0";
        Uri uri = getUriBuilder(API_PATH)
                .appendQueryParameter(ACTION_PARAMETER, ACTION_GET_EFFECTS)
                .appendQueryParameter(COUNT_PARAMETER, String.valueOf(count))
                .appendQueryParameter(API_KEY_PARAMETER, API_KEY)
                .appendQueryParameter(LANGUAGE_PARAMETER,
                		Locale.getDefault().getLanguage())
                .appendQueryParameter(PREMIUM_PARAMETER, premium).build();
        // appendQueryParameter stores the key percent-encoded, so the mask replaces
        // Uri.encode(API_KEY) to match it in the logged string.
        Log.d(TAG, "uri for frame effects " + uri.toString().replace(Uri.encode(API_KEY), "***"));
        
        // The list request passes IGNORE_CACHE as true, unlike getBitmap, where the caller
        // chooses.
        sendRequest(uri.toString(), Action.GET_TEXT, requestCallback,
        		new RequestOption<Boolean>(Request.IGNORE_CACHE, true));
    }
    
    public void getBitmap(String url, boolean useCache, NetworkServiceCallback<Bitmap> callback) {
        // IGNORE_CACHE is the inverse of useCache, while USE_CACHE_ON_NO_NETWORK is passed as true
        // in both cases.
        sendRequest(url, Action.GET_BINARY, callback,
        		new RequestOption<Boolean>(Request.IGNORE_CACHE, !useCache),
                new RequestOption<Boolean>(Request.USE_CACHE_ON_NO_NETWORK, true));
    }
    
    public void getVukeeDialog(Context context, NetworkServiceCallback<String> requestCallback) {
        Resources resources = context.getResources();
        int lastNewsId = P2FApplication.getInstance().getLastVukeeNewsId();
        // The app key is the application_name string with HD appended for the HD build, so a name
        // "Foo" becomes "FooHD".
        String URL_APP_NAME = resources.getString(R.string.application_name);

        if (resources.getBoolean(R.bool.is_HD_version)) {
            URL_APP_NAME += "HD";
        }

        // A stored news id of 0 still sends clientnewsid, but with an empty value; the other
        // values come from the passed context's resources and the default locale.
        Uri uri = getUriBuilder(VUKEE_NEWS_PATH).appendQueryParameter(VUKEE_APP_KEY, URL_APP_NAME)
                .appendQueryParameter(VUKEE_LANG, Locale.getDefault().getLanguage())
                .appendQueryParameter(VUKEE_COUNTRY, Locale.getDefault().getCountry())
                .appendQueryParameter(VUKEE_DEVICE, resources.getString(R.string.device))
                .appendQueryParameter(VUKEE_TIMEZONE, String.valueOf(Utils.getOffsetFromGMT()))
                .appendQueryParameter(VUKEE_LAST_NEWS_ID, (lastNewsId != 0) ? String.valueOf(lastNewsId) : "")
                .appendQueryParameter(VUKEE_EVENT_ID, resources.getString(R.string.event_id)).build();
        sendRequest(uri.toString(), Action.GET_TEXT, requestCallback,
                new RequestOption<Boolean>(Request.IGNORE_CACHE, true));
    }

    private Uri.Builder getUriBuilder(String path) {
        String serverUrl = context.getString(
                R.string.server_host);
        // encodedAuthority and encodedPath take server_host and the path as written, without
        // escaping, so server_host can carry a port such as host:8080.
        return new Uri.Builder().scheme(SCHEME).encodedAuthority(serverUrl)
                .encodedPath(path);
    }

    /**
     * synchronized serializes uploads on this facade; the call blocks, and any I/O or XML parsing
     * error propagates as the thrown Exception.
     */
    public synchronized String montageImageUrl(int motifId, Uri uri, Context context, boolean isHDVersion, HttpClient netClient) throws Exception {
        Log.d(TAG, "uri for montage " + uri.toString());

    	String hdParameter;

        if (isHDVersion) {
            hdParameter = "1";
        } else {
            hdParameter = "0";
        }

        String apiURL = getUriBuilder(API_PATH).build().toString();
        // The uploaded file is the cache-directory entry named by the URI's last path segment, so
        // the image must already be stored there under that name.
        HttpUriRequest montageRequest = new HttpRequestBuilder(Uri.parse(apiURL))
                .post("")
                .param("api", "xml")
                .param(ACTION_PARAMETER, "upload")
                .param(API_KEY_PARAMETER, API_KEY)
                .param("effect", String.valueOf(motifId))
                .param("imagetype", IMAGE_FORMAT)
                .param("hd", hdParameter)
                .file("file", new File(Utils.resolveCacheDir(context),
                        uri.getLastPathSegment()), "image/png")
                .build();
        HttpResponse httpResponse = netClient.execute(montageRequest);
        InputStream inputStream = httpResponse.getEntity().getContent();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder xml = new StringBuilder();
        String line;
        try {
            // readLine drops line breaks, so the XML is joined into one line before parsing.
            while ((line = reader.readLine()) != null) {
                xml.append(line);
            }
        } finally {
            // closing the stream releases the connection
            reader.close();
        }
        Serializer persister = new Persister();
        // Simple XML maps the response onto PostRequestResponse; its url is then fetched with a
        // plain GET through the same client.
        PostRequestResponse response = persister.read(PostRequestResponse.class, xml.toString());
        String pictureURL = response.getUrl();
        HttpResponse imageResponse = netClient.execute(new HttpGet(pictureURL));

        BinaryResponseProcessor binaryResponseProcessor =
                new BinaryResponseProcessor(Utils.resolveCacheDir(context));
        // The downloaded image is handed to BinaryResponseProcessor with the cache directory
        // before the URL is returned to the caller.
        binaryResponseProcessor.processResponse(pictureURL, imageResponse);

        return pictureURL;
    }
}

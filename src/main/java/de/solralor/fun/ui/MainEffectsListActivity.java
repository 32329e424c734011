/*
 * Shows effect frames in a two-column list, loading the effects response once per application and
 * then downloading frame bitmaps one at a time in list order. onCreate either reuses the response
 * cached in P2FApplication or requests it; the callback caches it, makes sure the first frame is
 * present, then builds the adapter. The shared counter alreadyDownloadedFrames holds how many
 * leading frames are present; the adapter's row count and placeholders depend on it, so each
 * finished download advances it, refreshes the list and starts the next download. Startup may also
 * show a feedback request dialog and a news dialog built from server HTML or a bundled asset.
 */
package de.solralor.fun.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import backend.LogUtils;
import backend.model.MainEffectsResponse;
import backend.model.effect.Effect;
import backend.model.effect.PostCard;
import backend.net.callback.AbstractNetworkRequestCallback;
import backend.net.callback.AbstractXmlNetworkRequestCallback;
import backend.net.model.NetworkServiceCallback;

import com.flurry.android.FlurryAgent;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.views.VukeeDialog;
import de.solralor.fun.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainEffectsListActivity extends AdvertisementActivity {

    private static final String TAG = LogUtils.getLogTag(MainEffectsListActivity.class);

    /**
     * onCreate loads the news only when the device's calendar year is not earlier than this value;
     * an earlier year shows the calendar error dialog instead.
     */
    private static final int YEAR_OF_CREATION = 2012;

    private ListView effectsList;
    private EffectsAdapter adapter;
    /**
     * Count of leading effects whose frames are known to be present. It starts at 1 because the
     * first frame is ensured before the list is built, and it only grows. getCount and getView
     * read it to decide how many rows exist and when a missing right frame is hidden rather than
     * shown as loading.
     */
    private int alreadyDownloadedFrames = 1;

    private static final String DEFAULT_HTML = "vukeenews-default.html";
    /**
     * A news response equal to this string selects the bundled DEFAULT_HTML page instead of server
     * HTML.
     */
    private static final String DEFAULT_RESPONSE = "showdefault";

    /**
     * Set from the cached response each time createFrameList runs; null until then, and read
     * through getPostcard.
     */
    private PostCard postcard;

    /**
     * Handles the effects request made in onCreate, with a progress dialog spanning the request.
     * On success the response is cached in the application, so later creations skip the request,
     * and the list is built only once Utils.getBitmap finds the first frame, downloading it first
     * if needed. A failure ends the activity, while no network keeps it open with an error dialog.
     */
    private NetworkServiceCallback<MainEffectsResponse> onDownloadFramesCallback = new AbstractXmlNetworkRequestCallback<MainEffectsResponse>(
            MainEffectsResponse.class) {

        @Override
        public void onSuccess(MainEffectsResponse response) {
            Log.i(TAG, "success getting effects");
            P2FApplication.getInstance().setEffectsResponse(response);
            // Index 0 is read without a size check, so the response is expected to hold at least
            // one effect.
            String firstFrameUrl = response.getEffects().getEffectsList().get(0).getFrameUrl();
            if (Utils.getBitmap(MainEffectsListActivity.this, firstFrameUrl) != null) {
                createFrameList();
            } else {
                downloadImage(response.getEffects().getEffectsList().get(0).getFrameUrl());
            }
        }

        @Override
        public void onFailure(Exception exception) {
            Log.e(TAG, "on failure on getting effects callback", exception);
            finish();
        }

        @Override
        public void onNoNetwork() {
            Log.e(TAG, "on no network on getting effects callback");
            dismissDialog();
            showErrorDialog(R.string.error, R.string.section_no_internet_connection);
        }

        @Override
        public void onPreExecute() {
            showProgressDialog();
        }

        @Override
        public void onPostExecute() {
            dismissDialog();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.main_effects);
        try {
            if (getResources().getBoolean(R.bool.is_HD_version)) {
                findViewById(R.id.bkg_id).setBackgroundResource(R.drawable.bkg_platinum);
            }
        } catch (NullPointerException e) {
            finish();
        }

        hideBackButton();
        requestForFeedback();
        if (Calendar.getInstance().get(Calendar.YEAR) >= YEAR_OF_CREATION) {
            getVukeeNewsHTML();
        } else {
            showErrorDialog(R.string.error, R.string.calendar_error);
        }
        effectsList = (ListView) findViewById(R.id.effects_list);

        // A response cached by an earlier creation is reused directly; otherwise the launch
        // counter and HD flag go to the backend and onDownloadFramesCallback builds the list when
        // the response arrives.
        if (P2FApplication.getInstance().getEffectsResponse() != null) {
            createFrameList();
        } else {
            getBackend().getMainEffectsList(P2FApplication.getInstance().getLaunchCounter(),
                    getResources().getBoolean(R.bool.is_HD_version), onDownloadFramesCallback);
        }
    }

    /**
     * Needs effectsList already looked up and the response already cached, which holds on all
     * three call paths: onCreate, the effects callback and downloadImage. Setting the adapter
     * before refreshList matters because the download chain reads adapter.objects.
     */
    private void createFrameList() {
        adapter = new EffectsAdapter(this, P2FApplication.getInstance().getEffectsResponse()
                .getEffects().getEffectsList());
        effectsList.setAdapter(adapter);
        refreshList();
        postcard = P2FApplication.getInstance().getEffectsResponse().getPostcard();
    }

    /**
     * Requests the frame at index alreadyDownloadedFrames while any remain. With five effects and
     * a count of 1, index 1 is requested; each completion calls back here, so frames arrive one
     * after another until the count reaches five and the chain stops.
     */
    private void refreshList() {
        final int availableFrames = alreadyDownloadedFrames;
        if (availableFrames < adapter.objects.size()) {
            Log.i(TAG, "download image");
            downloadNextFrame(availableFrames);
        }
    }

    /**
     * The bitmap handed to onSuccess is not used; progress is judged by Utils.getBitmap on the
     * frame URLs, so the next step relies on the backend making the downloaded image available
     * there.
     */
    private void downloadNextFrame(final int number) {
        String url = adapter.objects.get(number).getFrameUrl();
        getBackend().getBitmap(url, true, new AbstractXmlNetworkRequestCallback<Bitmap>(Bitmap.class) {

            @Override
            public void onSuccess(Bitmap response) {
                Log.i(TAG, "download frame " + number + " complete");
                // Advances past every consecutive available frame, not only the one just
                // requested, so frames already present are skipped together. Example: count 2,
                // frames 2 and 3 present and 4 missing, the loop stops at 4 and the next request
                // is for index 4.
                while ((alreadyDownloadedFrames < adapter.objects.size())
                        && (Utils.getBitmap(MainEffectsListActivity.this, adapter.objects.get(alreadyDownloadedFrames)
                                .getFrameUrl()) != null)) {
                    alreadyDownloadedFrames++;
                }
                adapter.notifyDataSetChanged();
                refreshList();
            }

            @Override
            public Bitmap parseMessage(Message msg) throws Exception {
                return null;
            }

        });
    }

    /**
     * Passes only the effect's id, under the key extra_effects_to_show; ShowFrameActivity must
     * find the effect itself.
     */
    public void performShowingActivity(Effect effect) {
        Intent intent = new Intent(MainEffectsListActivity.this, ShowFrameActivity.class);
        intent.putExtra("extra_effects_to_show", effect.getId());
        startActivity(intent);
    }

    /**
     * Asks once the launch counter reaches the launch_count_for_request_feedback resource and
     * feedback is not yet marked done. Yes and No mark it done so it is not asked again; Not yet
     * and cancelling leave it undone, so the dialog comes back on a later launch.
     */
    private void requestForFeedback() {
        final int launchCounter = P2FApplication.getInstance().getLaunchCounter();
        if ((launchCounter >= getResources().getInteger(R.integer.launch_count_for_request_feedback))
                && !P2FApplication.getInstance().isFeedbackDone()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.request_for_feedback);
            ad.setMessage(R.string.request_for_feedback_question);
            ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String packageName = getPackageName();
                    try {
                        FlurryAgent.logEvent(getString(R.string.give_feedback_clicked),
                                Utils.getDeviceInfos(MainEffectsListActivity.this));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Tries the market scheme first with an empty authority; if no activity
                        // handles it, the catch opens the same path and package query over the
                        // default scheme and market host.
                        Uri uri = new Uri.Builder().scheme(getString(R.string.market_scheme))
                                .authority("").path(getString(R.string.market_path))
                                .appendQueryParameter(getString(R.string.market_id_parameter), packageName).build();
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.i(TAG, "Cannot start intent for market - do it with http", e);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = new Uri.Builder().scheme(getString(R.string.default_scheme))
                                .authority(getString(R.string.market_host)).path(getString(R.string.market_path))
                                .appendQueryParameter(getString(R.string.market_id_parameter), packageName).build();
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    // Reached after either branch, so feedback counts as done whether the market
                    // or the http form was opened.
                    P2FApplication.getInstance().setFeedbackDone(true);
                }
            });
            ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    P2FApplication.getInstance().setFeedbackDone(true);
                }
            });
            ad.setNeutralButton(R.string.not_yet, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    P2FApplication.getInstance().setFeedbackDone(false);
                }
            });
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    P2FApplication.getInstance().setFeedbackDone(false);
                }
            });

            ad.show();
        }
    }

    /**
     * An empty response shows nothing. DEFAULT_RESPONSE shows the bundled page, but only outside
     * the HD version. Any other response is treated as HTML: a non-zero meta id is stored in the
     * application before its image placeholders are replaced and it is shown.
     */
    private void getVukeeNewsHTML() {
        getBackend().getVukeeDialog(this, new AbstractNetworkRequestCallback<String>() {

            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "vukee response " + response);
                if (!response.equals("")) {
                    if (response.equals(DEFAULT_RESPONSE)) {
                        if (!getResources().getBoolean(R.bool.is_HD_version)) {
                            String html = createDefaultHtml();
                            VukeeDialog vukeeDialog = new VukeeDialog(MainEffectsListActivity.this, true);
                            vukeeDialog.setHtml(html);
                            vukeeDialog.show();
                        }
                    } else {
                        int vukeeNewsId = getVukeeNewsId(response);
                        if (vukeeNewsId != 0) {
                            P2FApplication.getInstance().setVukeeNewsId(vukeeNewsId);
                        }
                        String html = createHtml(response);
                        VukeeDialog vukeeDialog = new VukeeDialog(MainEffectsListActivity.this, false);
                        vukeeDialog.setHtml(html);
                        vukeeDialog.show();
                    }
                }
            }

            @Override
            public String parseMessage(Message msg) throws Exception {
                return Utils.defaultStringNetworkServiceParseMessage(msg);
            }

            @Override
            public void onFailure(Exception exception) {
                // Defers to the base class only; no dialog is shown on failure.
                super.onFailure(exception);
            }

        });
    }

    // Reads the first number found after a <meta tag in the news response, 0 if none.
    private int getVukeeNewsId(String response) {
        // The greedy .* makes the first match run to the last digit in the response, and the
        // second pattern then takes the first number inside that span. For <meta id="42"><p>7 the
        // span ends at 7 and 42 is returned. A digit run too long for an int makes Integer.valueOf
        // throw.
        Pattern meta = Pattern.compile("<meta.*\\d+");
        Matcher metaMatcher = meta.matcher(response);
        if (metaMatcher.find()) {
            Pattern number = Pattern.compile("\\d+");
            Matcher numberMatcher = number.matcher(metaMatcher.group());
            if (numberMatcher.find()) {
                return Integer.valueOf(numberMatcher.group());
            }
        }
        return 0;
    }

    /**
     * Replaces each self-closing placeholder tag named by the vukee_header_image and
     * vukee_background_image resources with a local image path. Each tag must appear with text
     * after it: if it is missing or ends the text, index 1 throws, and with two occurrences only
     * the text up to the second is kept.
     */
    private String createHtml(String response) {
        String vukeeHeaderPath = "images/vukeenews_header.png";
        String[] headerSplit = response.split("<" + getString(R.string.vukee_header_image) + "/>");
        String resultHtml = headerSplit[0] + vukeeHeaderPath + headerSplit[1];

        String vukeeBackgroundPath = "images/vukeenews_bg_image.png";
        String[] backgroundSplit = resultHtml.split("<" + getString(R.string.vukee_background_image) + "/>");
        return (backgroundSplit[0] + vukeeBackgroundPath + backgroundSplit[1]);

    }

    /**
     * Loads the asset as a format string and fills its arguments in order with the left header,
     * today's date, title, content text and button text. The buffer is sized by available() and
     * filled by a single read. On IOException the error is logged and null is returned, which
     * reaches setHtml.
     */
    private String createDefaultHtml() {
        String resultHtml = null;
        try {
            InputStream stream = getAssets().open(DEFAULT_HTML);
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            resultHtml = new String(buffer);

            String headerLeft = getString(R.string.vknews_header_left);
            // Gives the full weekday and month names, then the day and year, in the default
            // locale.
            DateFormat dateFormat = new SimpleDateFormat("EEEE MMMM d,y");
            String headerDate = dateFormat.format(Calendar.getInstance().getTime());
            String title = getString(R.string.vknews_title);
            String contentText = getString(R.string.vknews_content_text);
            String buttonText = getString(R.string.vknews_button_title);

            resultHtml = String.format(resultHtml, headerLeft, headerDate, title, contentText, buttonText);
        } catch (IOException e) {
            Log.e(TAG, "can't read file from assets " + DEFAULT_HTML, e);
        }
        return resultHtml;
    }

    public PostCard getPostcard() {
        return postcard;
    }

    /**
     * Used only for the first frame: when it arrives the list is built with
     * alreadyDownloadedFrames still 1, and refreshList continues from index 1.
     */
    private void downloadImage(String url) {
        getBackend().getBitmap(url, true, new AbstractXmlNetworkRequestCallback<Bitmap>(Bitmap.class) {
            @Override
            public void onSuccess(Bitmap response) {
                createFrameList();
            }

            @Override
            public Bitmap parseMessage(Message msg) throws Exception {
                return null;
            }
        });
    }

    /**
     * Groups effects into rows of two. objects keeps the list given to the superclass so the
     * activity can read frame URLs by index during downloads.
     */
    private class EffectsAdapter extends ArrayAdapter<Effect> {

        public List<Effect> objects;

        public EffectsAdapter(Context context, List<Effect> objects) {
            super(context, R.layout.list_item, objects);
            this.objects = objects;
        }

        @Override
        public long getItemId(int position) {
            return objects.get(position).getId();
        }

        // Each row shows two frames; rows are counted only as far as frames have been downloaded.
        @Override
        public int getCount() {
            // With all frames present and an even count, six effects give 6/2 = 3 rows. Otherwise
            // it is count/2 + 1: six effects with three downloaded give 2 rows, the second holding
            // frame 2 and a loading slot; five effects all downloaded give 3 rows, the last with
            // one frame.
            return (alreadyDownloadedFrames == objects.size()) && (objects.size() % 2 == 0) ? objects.size() / 2
                    : (alreadyDownloadedFrames / 2) + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = convertView;
            if (resultView == null) {
                // A recycled row keeps its old images and listeners, so every slot setting below
                // must overwrite what a previous effect left there.
                resultView = getLayoutInflater().inflate(R.layout.list_item, parent, false);
            }
            ImageView leftImage = (ImageView) resultView.findViewById(R.id.list_item_left_image);
            ImageView rightImage = (ImageView) resultView.findViewById(R.id.list_item_right_image);
            try {
                // Row position covers effects 2*position and 2*position+1. For an odd-sized list
                // the right index of the last row throws, and the catch empties that row's right
                // slot, which a recycled row may still fill.
                final Effect leftFrame = objects.get(position * 2);
                Bitmap leftBitmap = Utils.getBitmap(MainEffectsListActivity.this, leftFrame.getFrameUrl());
                // Set even when the bitmap is null; the loading image below then replaces it.
                leftImage.setBackgroundDrawable(new BitmapDrawable(leftBitmap));
                leftImage.setVisibility(View.VISIBLE);
                leftImage.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        performShowingActivity(leftFrame);
                    }
                });
                if (leftBitmap == null) {
                    leftImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.loading_image));
                    leftImage.setVisibility(View.VISIBLE);
                }

                final Effect rightFrame = objects.get(position * 2 + 1);
                Bitmap rightBitmap = Utils.getBitmap(MainEffectsListActivity.this, rightFrame.getFrameUrl());
                rightImage.setBackgroundDrawable(new BitmapDrawable(rightBitmap));
                rightImage.setVisibility(View.VISIBLE);
                rightImage.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        performShowingActivity(rightFrame);
                    }
                });
                if (rightBitmap == null) {
                    rightImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.loading_image));
                    rightImage.setVisibility(View.VISIBLE);
                }
                // Hides the right slot when both frames are missing, so an unreached row shows a
                // single loading image, or when every download has finished and the right frame is
                // still absent.
                if (((leftBitmap == null) && (rightBitmap == null))
                        || ((rightBitmap == null) && (objects.size() == alreadyDownloadedFrames))) {
                    rightImage.setVisibility(View.INVISIBLE);
                }
            } catch (IndexOutOfBoundsException e) {
                rightImage.setVisibility(View.INVISIBLE);
                // Clearing the listener keeps a recycled row from opening the effect it showed
                // before.
                rightImage.setOnClickListener(null);
            }
            return resultView;
        }

    }

}

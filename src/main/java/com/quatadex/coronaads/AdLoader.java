/*
 * Requests an ad for the view's placement from the ad endpoint on a background thread, then, back
 * on the main thread, either shows it in the view's web view or hides the view and reports it as
 * not found. loadJSONAd is the entry point: it hides the close button and starts a
 * loadJSONAdAsync. doInBackground fills in adeventresponse with the network ident. onPostExecute
 * then passes that same object to the listener callbacks. On success it sizes and positions the
 * view by ad type, loads a URL or raw HTML, and shows the close button after a delay. Beacons
 * ("found", "delivery", "not_found") go out through ApiBeaconTask only when CoronaAds.adlistener
 * is set.
 */
package com.quatadex.coronaads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

//Make asynctask to load the HTML content out of the api
public class AdLoader {
    private String LOG_IDENT = "AdLoader";
    Context mContext;
    private CoronaAdView adView;
    int adwidth;
    int adheight;
    private String sizestr;
    /**
     * Single event object reused across loads: the background request writes the network ident
     * into it and onPostExecute hands it to the listener.
     */
    private AdEventResponse adeventresponse;
    protected FanManager fanManager;
    protected MobFoxManager mobfoxManager;
    protected WaterFallConfig waterFallConfig;
    /**
     * Status code used for failures that produced no usable server response; onPostExecute treats
     * it as an error along with any non-2xx status.
     */
    public static int localerror = 5000;
    CountDownTimer topclosetimer;
    /**
     * Timer that reveals the close button two seconds after an ad is loaded; a new one is created
     * on each successful load.
     */
    CountDownTimer bottomclosetimer;


    /**
     * Takes the shared FAN, MobFox and waterfall singletons; the waterfall config is what
     * tryNextAd consults after a failure.
     */
    public AdLoader(Context ctx, CoronaAdView appsaholicAdView) {
        mContext = ctx;
        adView = appsaholicAdView;
        adeventresponse = new AdEventResponse();
        fanManager = FanManager.getInstance();
        waterFallConfig = WaterFallConfig.getInstance();
        mobfoxManager = MobFoxManager.getInstance();


    }

    public AdEventResponse getAdEventResponse() {
        return adeventresponse;
    }


    /**
     * Hides the close button before the request so it stays hidden until the delay timer of a
     * successful load fires.
     */
    public void loadJSONAd() {
        adView.getAdCloseView().setVisibility(View.INVISIBLE);
        new loadJSONAdAsync(adView.getPlacementId()).execute();
    }

    public void setPlacement(String placement) {
        adeventresponse.setPlacement(placement);
    }

    /**
     * Clears the web view's content and hides both the ad view and its close button; called on
     * each failure path of onPostExecute.
     */
    public void resetAdView() {
        adView.getAdWebView().loadData("", "text/html", "");
        adView.setVisibility(View.GONE);
        adView.getAdCloseView().setVisibility(View.GONE);


    }

    /**
     * Reports the miss with a fresh event carrying only the placement, not the shared
     * adeventresponse, and then falls back to the waterfall.
     */
    private void tryNextAd(String placementId) {
        // Set up parent ad event object
        AdEventResponse event = new AdEventResponse();
        event.setPlacement(placementId);

        if (CoronaAds.adlistener != null) {
            CoronaAds.adlistener.onAdNotFound(event);
        }

        // With both waterfall lists empty there is nothing to fall back to. Otherwise this ad is
        // marked as tried first, so the waterfall knows it already failed.
        if (waterFallConfig.getAfterWaterfallSize() == 0 && waterFallConfig.getBeforeWaterfallSize() == 0) {
            return;
        } else {
            waterFallConfig.setCoronaAdTried(true);
            CoronaAds.showAdFromWaterFall(placementId, false);
        }
    }

    private class loadJSONAdAsync extends AsyncTask<String, Void, WebServiceResponse> {

        private String placementId;
        /**
         * This request's own HTTP status: the background request writes it and onPostExecute
         * reads it, so another request can't overwrite the value this one will check.
         */
        private int statuscode = 0;

        public loadJSONAdAsync(String id) {
            placementId = id;
            // Reassigns the outer class's fanManager field, not a field of this task.
            fanManager = FanManager.getInstance();
        }

        /**
         * Only sends the "not_found" beacon. It does so only when the waterfall's "before" stage
         * was tried and a listener is set, and it never calls onAdNotFound itself; the event
         * argument is not read.
         */
        protected void fireOnAdNotFound(AdEventResponse event) {
            if (waterFallConfig.getIsBeforeTried()) {
                if (CoronaAds.adlistener != null) {
                    ApiBeaconTask apiBeaconTask = new ApiBeaconTask(CoronaAds.APPKEY, placementId, "not_found", "");
                    // From Honeycomb on, a plain execute runs tasks one at a time, so the thread
                    // pool executor is used to keep the beacon from queuing behind other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        apiBeaconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                DeviceInfo.getInstance(mContext).getDeviceInfoString());
                    } else {
                        apiBeaconTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
                    }
                }

            }
        }


        @Override
        protected WebServiceResponse doInBackground(String... args) {

            try {
                try {
                    String headerstring = "";
                    // Sets up the http part
                    HttpParams params = new BasicHttpParams();
                    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                    HttpClient httpClient = new DefaultHttpClient(params);

                    // Put together the URL parameters
                    HashMap<String, String> queryParams = new HashMap<String, String>();
                    // Builds BASE + AD + "?api_key=…&placement=…" with both values URL-encoded as
                    // UTF-8.
                    queryParams.put("api_key", URLEncoder.encode(CoronaAds.APPKEY, "UTF-8"));
                    queryParams.put("placement", URLEncoder.encode(placementId, "UTF-8"));
                    String url = Constants.URLs.BASE + Constants.URLs.AD + "?" + Utils.getQueryString(queryParams);


                    HttpGet get = new HttpGet(url);
                    // Device info travels as a header, not as a query parameter.
                    get.setHeader(Constants.Headers.DEVICE_INFO, DeviceInfo.getInstance(mContext).getDeviceInfoString());
                    get.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    HttpResponse response = httpClient.execute(get);
                    statuscode = response.getStatusLine().getStatusCode();
                    // The last ETag header, if any, becomes the response's header string; the
                    // network ident header, if present, is copied into the shared event.
                    Header header = response.getLastHeader("ETag");
                    Header plcheader = response.getLastHeader(Constants.Headers.NETWORK_IDENT);
                    if (header != null) {
                        headerstring = header.getValue();
                    }


                    if (plcheader != null) {
                        adeventresponse.setNetworkIdent(plcheader.getValue());
                    }


                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // Each body line is re-joined with the platform line separator, so the body
                    // gains a trailing separator.
                    String NL = System.getProperty("line.separator");
                    while ((line = in.readLine()) != null) {
                        sb.append(line + NL);
                    }
                    in.close();
                    return new WebServiceResponse(sb.toString(), statuscode, headerstring);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    System.err.println("Network I/O error - " + e);
                    // getMessage() can return null. length() would then throw, and the outer
                    // catch returns a null result instead.
                    if (e.getMessage().length() > 0) {
                        return new WebServiceResponse("", localerror, e.getMessage());
                    } else {
                        return new WebServiceResponse("", localerror, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached after a ClientProtocolException or any other non-IO exception, so those
                // failures also come back as localerror with an empty body.
                return new WebServiceResponse("", localerror, "");
            } catch (Exception e) {
                // Failures inside the handlers above end up here
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(WebServiceResponse result) {

            // Example: a 404 reply, an empty body, or a null result from the outer catch all take
            // this branch. The view is cleared, the waterfall is tried via tryNextAd, and then the
            // not-found beacon may be sent.
            if (statuscode < 200 || statuscode >= 300 || result == null || result.responseString== null || result.responseString.length() == 0 || result.responseStatusCode == localerror) {
                // Error
                resetAdView();
                tryNextAd(placementId);
                fireOnAdNotFound(adeventresponse);
                return;
            }
            try {
                JSONObject responseObj = new JSONObject(result.responseString);
                // On this path and the missing-data path below, the waterfall is not consulted and
                // onAdNotFound is not called; only the beacon may go out.
                if (!responseObj.optString("status").equals("success")) {
                    // Ad wasn't found
                    resetAdView();
                    fireOnAdNotFound(adeventresponse);
                    return;
                }

                JSONObject dataObj = responseObj.optJSONObject("data");
                if (dataObj == null) {
                    // Couldn't find data
                    resetAdView();
                    fireOnAdNotFound(adeventresponse);
                    return;
                }

                // File a beacon
                if (CoronaAds.adlistener != null) {
                    // The "found" beacon and onAdFound fire before the size is parsed, so they
                    // have already happened even if parsing below throws.
                    ApiBeaconTask apiBeaconTask = new ApiBeaconTask(CoronaAds.APPKEY, placementId, "found", "");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        apiBeaconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                DeviceInfo.getInstance(mContext).getDeviceInfoString());
                    } else {
                        apiBeaconTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
                    }
                    CoronaAds.adlistener.onAdFound(adeventresponse);
                }


                // Parse the ad size
                sizestr = dataObj.getString("size");
                // Example: "320x50" splits into ["320","50"], giving adwidth 320 and adheight 50.
                // A missing "size" or a malformed value throws, and the catch at the end stops the
                // load with the view left hidden.
                String[] adSizeValues = sizestr.split("x");
                adwidth = Integer.parseInt(adSizeValues[0]);
                adheight = Integer.parseInt(adSizeValues[1]);

                // Check for URL or raw HTML
                boolean isUrl = false;
                // A non-empty "url" wins, and the ad is loaded as a page; otherwise "content" is
                // treated as inline HTML.
                String serverData=dataObj.optString("url");
                if(serverData != null && serverData.length() > 0){
                    isUrl = true;
                }else{
                    serverData = dataObj.optString("content");
                }


                // Interstitials fill the whole parent, while banners get a fixed 320x50 dp web
                // view; any other ad type keeps its current layout.
                if (adView.adtype.equals("INTERSTITIAL_AD")) {

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    adView.getAdWebView().setLayoutParams(layoutParams);

                } else if (adView.adtype.equals("BANNER_AD")) {
                    RelativeLayout.LayoutParams adWebViewParams;
                    adWebViewParams = (RelativeLayout.LayoutParams) adView.getAdWebView().getLayoutParams();
                    // Converts dp to pixels, e.g. density 2.0 gives 640x100 px. The cast requires
                    // the web view's parent to use RelativeLayout params.
                    adWebViewParams.width = (int) (320 * Utils.metrics.density);
                    adWebViewParams.height = (int) (50 * Utils.metrics.density);
                    // The first child of the activity's content view decides which LayoutParams
                    // class the ad view's params are cast to.
                    adView.mainview = (ViewGroup) (((ViewGroup) CoronaAdView.mActivity.getWindow().getDecorView().findViewById(
                            android.R.id.content)).getChildAt(0));
                    if (adView.mainview instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams relparams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                        // Only "top" placement changes layout here; other placements keep the
                        // params they already had.
                        if (adView.adPlacement.equals("top")) {
                            relparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            if (!CoronaAds.isFullScreen()) {
                                // When not full screen, the banner is pushed down by the status
                                // bar height so it sits below the bar.
                                relparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                            } else {
                                relparams.setMargins(0, 0, 0, 0);
                            }

                        }
                    } else if (adView.mainview instanceof LinearLayout) {

                        LinearLayout.LayoutParams linparams = (LinearLayout.LayoutParams) adView.getLayoutParams();

                        if (adView.adPlacement.equals("top")) {
                            linparams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            if (!CoronaAds.isFullScreen()) {
                                linparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                            } else {
                                linparams.setMargins(0, 0, 0, 0);
                            }

                        }
                    } else if (adView.mainview instanceof FrameLayout) {

                        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) adView.getLayoutParams();

                        if (adView.adPlacement.equals("top")) {
                            frameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            if (!CoronaAds.isFullScreen()) {
                                frameParams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                            } else {
                                frameParams.setMargins(0, 0, 0, 0);
                            }


                        }
                    }
                }


                // Pins the close button to the web view's right edge and the parent's top for
                // every ad type.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getAdCloseView().getLayoutParams();
                layoutParams.addRule(
                        RelativeLayout.ALIGN_RIGHT, adView.getAdWebView().getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                // The loaded content is also stored in the shared static
                // CoronaAds.jsonResponseString, which is then the source for the web view.
                CoronaAds.jsonResponseString = serverData;
                adView.setVisibility(View.VISIBLE);
                adView.bringToFront();
                adView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                if (isUrl) {


                    adView.getAdWebView().loadUrl(CoronaAds.jsonResponseString);

                } else {

                    adView.getAdWebView().loadData(CoronaAds.jsonResponseString, "text/html", "");

                }
                // A 2000 ms timer with 1000 ms ticks; only onFinish acts.
                bottomclosetimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        // The close button appears only if the ad is still visible when the timer
                        // ends and the view allows a close button.
                        if (adView != null && adView.getVisibility() == View.VISIBLE) {
                            if (adView.getShowClose()) {
                                adView.getAdCloseView().setVisibility(View.VISIBLE);
                                adView.getAdCloseView().bringToFront();
                            }

                        }


                    }
                };
                bottomclosetimer.start();

                // The "delivery" beacon and onAdLoaded fire right after loading starts, without
                // waiting for the web view to finish.
                if (CoronaAds.adlistener != null) {
                    ApiBeaconTask apiBeaconTask = new ApiBeaconTask(CoronaAds.APPKEY, placementId, "delivery", "");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        apiBeaconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                DeviceInfo.getInstance(mContext).getDeviceInfoString());
                    } else {
                        apiBeaconTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
                    }

                    CoronaAds.adlistener.onAdLoaded(adeventresponse);
                }


            } catch (Exception e) {
                // Any failure after the checks above, such as JSON parsing or a layout cast, is
                // only printed, and no not-found handling runs.
                e.printStackTrace();
            }
        }


    }

    /**
     * Carries the body, the status code (or localerror) and either the ETag value or an IO error
     * message from doInBackground to onPostExecute.
     */
    private class WebServiceResponse {
        public String responseString;
        public int responseStatusCode;
        public String responseHeader;


        public WebServiceResponse(String responseString, int status_code, String resHeader) {
            this.responseHeader = resHeader;
            this.responseString = responseString;
            this.responseStatusCode = status_code;
        }
        
    }
}

/*
 * Sends one ad event beacon as a GET to BASE + BEACON with the API key, placement, event name and,
 * when non-empty, the network. The device info string must be passed as the first execute
 * argument, and it is sent as a header. The reply is read to the end and discarded, and errors are
 * only printed, so callers get no result.
 */
package com.quatadex.coronaads;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

//AsyncTask for reporting an ad event beacon to the api
class ApiBeaconTask extends AsyncTask<String, Void, Void> {
    protected String LOG_IDENT = "ApiBeaconTask";
    protected String apiKey;
    protected String placementId;
    protected String network;
    protected String requestType;


    public ApiBeaconTask(String key, String place, String type, String networkSDK) {
        apiKey = key;
        requestType = type;
        placementId = place;
        network = networkSDK;

    }

    @Override
    protected Void doInBackground(String... args) {
        String url = Constants.URLs.BASE + Constants.URLs.BEACON;
        // Read before the try block, so calling execute with no arguments throws instead of being
        // caught below.
        String deviceInfo = args[0];

        try {

            BufferedReader in;
            // Sets up the http part
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpClient httpClient = new DefaultHttpClient(params);

            // Put together the URL parameters
            HashMap<String, String> queryParams = new HashMap<String, String>();
            // Only api_key is URL-encoded here; placement, event and network go to
            // Utils.getQueryString as given.
            queryParams.put("api_key", URLEncoder.encode(apiKey, "UTF-8"));
            queryParams.put("placement", placementId);
            queryParams.put("event", requestType);
            // A null or empty network leaves the parameter out, as in the calls from AdLoader,
            // which pass "".
            if (network != null && network.length() > 0) {
                queryParams.put("network", network);
            }

            url += "?" + Utils.getQueryString(queryParams);

            HttpGet get = new HttpGet(url);
            get.setHeader(Constants.Headers.DEVICE_INFO, deviceInfo);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded");
            HttpResponse response = httpClient.execute(get);
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Network I/O error - " + e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void onPostExecute() {


    }
}

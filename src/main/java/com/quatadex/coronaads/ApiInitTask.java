package com.quatadex.coronaads;

import android.os.AsyncTask;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//AsyncTask for the init call to the api
class ApiInitTask extends AsyncTask<String, Void, ApiResponse> {
    protected ApiRequestInterface listener;
    protected String apiKey;

    /**
     * The device info string must be the first argument to execute. The listener gets the finished
     * exchange, or null where the request failed.
     */
    public ApiInitTask(String key, ApiRequestInterface requestListener) {
        apiKey = key;
        listener = requestListener;
    }

    @Override
    protected ApiResponse doInBackground(String... args) {
        try {
            String url = Constants.URLs.BASE + Constants.URLs.INIT + "?api_key=" + URLEncoder.encode(apiKey, "UTF-8");
            HttpGet get = new HttpGet(url);
            get.setHeader(Constants.Headers.DEVICE_INFO, args[0]);
            HttpResponse response = new DefaultHttpClient().execute(get);
            String body = EntityUtils.toString(response.getEntity());
            return new ApiResponse(response.getStatusLine().getStatusCode(), response.getAllHeaders(), body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        listener.onReady(response);
    }
}

package com.quatadex.coronaads;

/**
 * Hears how an API call ended, on the main thread. response is null when the request failed.
 */
interface ApiRequestInterface {
    abstract void onReady(ApiResponse response);
}

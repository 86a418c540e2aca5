package com.quatadex.coronaads;

/**
 * AdLoader calls onAdFound, onAdNotFound and onAdLoaded from onPostExecute, so they run on the
 * main thread. Every call receives the loader's shared event object, except the not-found call in
 * its waterfall step, which gets a fresh event holding only the placement.
 */
public interface CoronaAdListenerInterface {


    /**
     * Plugin's initialization event.
     *
     * @param event - an AdEventResponse with event and type data as well as error information
     *              if applicable.
     */
    public void onInit(AdEventResponse event);

    /**
     * Plugin's ad start event.
     *
     * @param event - an AdEventResponse with event and type data as well as error information
     *              if applicable.
     */
    public void onAdStart(AdEventResponse event);


    /**
     * Plugin's ad found event.
     *
     * @param event - an AdEventResponse with event and type data as well as error information
     *              if applicable.
     */
    public void onAdFound(AdEventResponse event);


    /**
     * Plugin's ad not found event.
     *
     * @param event - an AdEventResponse with event and type data as well as error information
     *              if applicable.
     */
    public void onAdNotFound(AdEventResponse event);

    /**
     * Plugin's ad loaded event.
     *
     * @param event - an AdEventResponse with event and type data as well as error information
     *              if applicable.
     */
    public void onAdLoaded(AdEventResponse event);

    /**
     * Plugin's ad closed event.
     *
     * @param event - an AdEventResponse with event and type data as well as error information
     *              if applicable.
     */
    public void onAdClosed(AdEventResponse event);


}

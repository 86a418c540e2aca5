package com.quatadex.coronaads;

/**
 * What an event tells the app: the placement, the ad network that served it (provider) and that
 * network's ident. A value that was never set is null. The setters return the event, so callers
 * chain them.
 */
public class AdEventResponse {
    protected String placement;
    protected String provider;
    protected String networkIdent;

    public AdEventResponse setPlacement(String placement) {
        this.placement = placement;
        return this;
    }

    public AdEventResponse setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    public AdEventResponse setNetworkIdent(String networkIdent) {
        this.networkIdent = networkIdent;
        return this;
    }

    public String getPlacement() {
        return placement;
    }

    public String getProvider() {
        return provider;
    }

    public String getNetworkIdent() {
        return networkIdent;
    }
}

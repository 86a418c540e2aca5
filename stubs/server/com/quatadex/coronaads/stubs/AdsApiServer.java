// Stand-in for the ads API server at Constants.URLs.BASE, which can't be had here. Only tests and the
// example start it, on 127.0.0.1, and point Constants.URLs.BASE at getBase().
package com.quatadex.coronaads.stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves /v3/init.json from init.json and /v2/ad.json?placement=P from P.json in the folder it is
 * given, 404 where the file is missing. The ad reply names the placement in X-Network-Ident. It
 * answers /v2/beacon.json and keeps the queries of the beacons and of the other calls it got, and
 * the Device-Info header of the latest call that is not a beacon.
 */
public class AdsApiServer extends NanoHTTPD {
    public final List<String> beacons = new CopyOnWriteArrayList<String>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public volatile String deviceInfo;
    private final File folder;

    public AdsApiServer(File folder) throws IOException {
        super("127.0.0.1", 0);
        this.folder = folder;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String getBase() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String query = session.getQueryParameterString();
        if (uri.equals("/v2/beacon.json")) {
            beacons.add(query);
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"status\":\"success\"}");
        }
        deviceInfo = session.getHeaders().get("device-info");
        requests.add(uri + "?" + query);
        String placement = session.getParms().get("placement");
        if (uri.equals("/v3/init.json")) {
            return file("init.json");
        }
        if (uri.equals("/v2/ad.json") && placement != null) {
            Response response = file(placement + ".json");
            response.addHeader("X-Network-Ident", placement);
            return response;
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
    }

    private Response file(String name) {
        File file = new File(folder, name);
        try {
            String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return newFixedLengthResponse(Response.Status.OK, "application/json", body);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        }
    }
}

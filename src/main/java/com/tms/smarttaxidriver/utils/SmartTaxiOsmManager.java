/*
 * Road manager for the company's road service, whose address comes with the login reply. It asks
 * GET <service>?loc=<lat>,<lon>&loc=<lat>,<lon>... with one loc per waypoint, in order. The answer
 * is plain text: the route's length in kilometres on the first line, then one "<lat>,<lon>" line
 * per point of the route. Any status other than 200 is a failure and throws.
 */
package com.tms.smarttaxidriver.utils;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

public class SmartTaxiOsmManager extends RoadManager {

    private final OkHttpClient httpClient = new OkHttpClient();
    private String serviceUrl;

    /**
     * Takes a context as osmdroid's road managers do; the request needs nothing from it.
     */
    public SmartTaxiOsmManager(Context context) {
    }

    public void setService(String url) {
        serviceUrl = url;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) throws IOException {
        StringBuilder url = new StringBuilder(serviceUrl);
        char separator = '?';
        for (GeoPoint point : waypoints) {
            url.append(String.format(Locale.US, "%cloc=%.6f,%.6f", separator, point.getLatitude(), point.getLongitude()));
            separator = '&';
        }

        Request request = new Request.Builder().url(url.toString()).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.code() != 200)
                throw new IOException("Road service answered " + response.code());

            String[] lines = response.body().string().trim().split("\\s*\n\\s*");
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) {
                String[] latLon = lines[i].split(",");
                points.add(new GeoPoint(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim())));
            }

            // The service's length follows the roads, so it replaces the straight-line one.
            Road road = new Road(points);
            road.mLength = Double.parseDouble(lines[0]);
            return road;
        }
    }
}

/*
 * Reverse geocodes one coordinate pair into a list of Address objects through an RxJava
 * Observable, using two sources: the platform Geocoder and an HTTP query to the geocode JSON web
 * service. The factory methods wrap an instance in Observable.create, so each subscription runs
 * subscribe once. The boolean picks which source is tried first, and the other source is tried
 * only after the first one throws. The web path parses the JSON itself and yields at most one
 * address.
 */
package com.alnenia.swingers.dating.threefun.location.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavimex.android.app.App;
import com.orhanobut.logger.Logger;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FallbackReverseGeocodeObservable implements ObservableOnSubscribe<List<Address>> {

    private final Context ctx;
    private final Locale locale;

    private final double latitude;
    private final double longitude;

    /**
     * Only handed to the platform Geocoder call.
     */
    private final int maxResults;

    /**
     * When true the platform Geocoder is the primary source and the web query is the fallback;
     * when false the roles swap.
     */
    private final boolean geocoderfirst;

    public static Observable<List<Address>> createObservable(Context ctx, Locale locale,
                                                             double latitude, double longitude,
                                                             int maxResults, boolean geocoderfirst) {
        return Observable.create(new FallbackReverseGeocodeObservable(ctx, locale,
                latitude, longitude, maxResults, geocoderfirst));
    }

    /**
     * Convenience overload using the English locale and up to 10 Geocoder results.
     */
    public static Observable<List<Address>> createObservable(Context ctx, double latitude,
                                                             double longitude, boolean geocoderfirst) {
        return Observable.create(new FallbackReverseGeocodeObservable(ctx, Locale.ENGLISH,
                latitude, longitude, 10, geocoderfirst));
    }

    FallbackReverseGeocodeObservable(Context ctx, Locale locale, double latitude,
                                     double longitude, int maxResults, boolean geocoderfirst) {
        this.ctx = ctx;
        this.locale = locale;
        this.latitude = latitude;
        this.longitude = longitude;
        this.maxResults = maxResults;
        this.geocoderfirst = geocoderfirst;
    }

    /**
     * Emits one list and completes, or signals an error. Each emission after the primary attempt
     * first checks isDisposed, so nothing is sent once the subscriber has gone away.
     */
    @Override
    public void subscribe(ObservableEmitter<List<Address>> e) throws Exception {
        try {
            // If geocoderfirst is set but no Geocoder backend is present, the web query becomes
            // the primary source, and if it throws, the fallback below runs the web query again.
            // The primary result is emitted as returned, even when empty.
            if (geocoderfirst && Geocoder.isPresent()) {
                List<Address> addr = new Geocoder(ctx, locale)
                        .getFromLocation(latitude, longitude, maxResults);
                e.onNext(addr);
            } else {
                e.onNext(alternativeReverseGeocodeQuery(false));
            }
            e.onComplete();
        } catch (Exception e1) {
            if (!e.isDisposed()) {
                try {
                    List<Address> addr;
                    if (geocoderfirst) {
                        addr = alternativeReverseGeocodeQuery(false);
                    } else {
                        addr = new Geocoder(ctx, locale).getFromLocation(latitude, longitude, maxResults);
                    }
                    if (!e.isDisposed()) {
                        // An empty or null fallback result counts as failure, and the subscriber
                        // gets the primary source's exception.
                        if (!CollectionUtil.isNullOrEmpty(addr)) {
                            e.onNext(addr);
                            e.onComplete();
                        } else {
                            e.onError(e1);
                        }
                    }
                } catch (Exception e2) {
                    // The fallback's own exception is dropped, and the error reported is still e1
                    // from the primary attempt.
                    if (!e.isDisposed()) {
                        e.onError(e1);
                    }
                }
            }
        }
    }

    /**
     * Queries the web service for the stored coordinates and builds one Address from the JSON
     * reply. It is first called with withKey false. A status other than OK or ZERO_RESULTS then
     * triggers exactly one retry that appends the key resource. A non-OK status on that retry
     * throws a RuntimeException carrying the status text. Returns an empty list for ZERO_RESULTS,
     * and otherwise an unmodifiable list of at most one address.
     */
    private List<Address> alternativeReverseGeocodeQuery(boolean withKey) throws IOException, JSONException {

        // Coordinates are formatted with Locale.US so the decimal separator is always a dot
        String queryUrl = withKey ?
                String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=en&key=%3$s", latitude, longitude,App.getInstance().getString(R.string.google_geocode_key)) :
                String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=en", latitude, longitude);
        HttpURLConnection conn = (HttpURLConnection) new URL(queryUrl).openConnection();
        BufferedReader r = null;
        StringBuilder jsonResults = new StringBuilder();
        List<Address> addresses = new ArrayList<>();

        try {
            // The whole body is concatenated without line separators before parsing, which JSON
            // does not need.
            r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null)
                jsonResults.append(line);
            JSONObject object = new JSONObject(jsonResults.toString());
            // The API key is left out of the logged url
            Logger.d("url->%s  result->%s",
                    withKey ? queryUrl.substring(0, queryUrl.indexOf("&key=")) : queryUrl, jsonResults);
            // ZERO_RESULTS means the coordinates resolved to nothing, so no keyed retry is made.
            if ("ZERO_RESULTS".equalsIgnoreCase(object.getString("status"))) {
                return Collections.emptyList();
            }

            String status = object.getString("status");
            if (!"OK".equalsIgnoreCase(status)) {
                if (withKey) {
                    throw new RuntimeException(status);
                } else {
                    // The retry runs inside this try, so this connection is closed by the finally
                    // only after the keyed request finishes.
                    return alternativeReverseGeocodeQuery(true);
                }
            }

            JSONArray results = object.getJSONArray("results");
            Address goodResult = null;
            // Keeps the first result by default and replaces it with each later result marked as a
            // political locality. The scan stops once such a locality is also a colloquial area.
            // For example, with results [street, locality+political, neighborhood], the second one
            // is kept.
            for (int i = 0; i < results.length(); i++) {
                boolean localityArea = false,
                        colloquialArea = false;
                // Each candidate uses the device default locale, not the locale field.
                Address address = new Address(Locale.getDefault());

                JSONObject result = results.getJSONObject(i);
                // The types array is read as its JSON text, so the checks below are substring
                // tests on that text.
                String types = result.getString("types");
                if (types.contains("locality") && types.contains("political")) {
                    localityArea = true;
                    colloquialArea = types.contains("colloquial_area");
                }

                Bundle bundle = new Bundle();
                address.setExtras(bundle);
                JSONArray addressComponents = result.getJSONArray("address_components");
                String line1 = "";
                for (int k = 0; k < addressComponents.length(); k++) {
                    String longName = addressComponents.getJSONObject(k).getString("long_name");
                    String shortName = addressComponents.getJSONObject(k).getString("short_name");
                    // Only the first type of each component decides which Address field it fills.
                    String type = addressComponents.getJSONObject(k).getJSONArray("types").getString(0);
                    if (!TextUtils.isEmpty(longName)) {
                        // A street_number is appended and a route is prepended, so either order
                        // yields route then number: route "Main St" and number "12" give "Main St
                        // 12".
                        if (type.equalsIgnoreCase("street_number")) {
                            if (!TextUtils.isEmpty(line1)) {
                                line1 = line1 + " " + longName;
                            } else {
                                line1 = longName;
                            }
                        } else if (type.equalsIgnoreCase("route")) {
                            if (!TextUtils.isEmpty(line1)) {
                                line1 = longName + " " + line1;
                            } else {
                                line1 = longName;
                            }
                        } else if (type.equalsIgnoreCase("sublocality")) {
                            address.setSubLocality(longName);
                        } else if (type.equalsIgnoreCase("locality") || type.equalsIgnoreCase("colloquial_area")) {
                            // Locality and admin area take the short name, other fields take the
                            // long name, and country sets both name and code.
                            address.setLocality(shortName);
                        } else if (type.equalsIgnoreCase("administrative_area_level_2")) {
                            address.setSubAdminArea(longName);
                        } else if (type.equalsIgnoreCase("administrative_area_level_1")) {
                            address.setAdminArea(shortName);
                        } else if (type.equalsIgnoreCase("country")) {
                            address.setCountryName(longName);
                            address.setCountryCode(shortName);
                        } else if (type.equalsIgnoreCase("postal_code")) {
                            address.setPostalCode(longName);
                        }

                    }
                }
                String formatAddress = result.getString("formatted_address");
                if (!TextUtils.isEmpty(formatAddress)) {
                    String[] addressArray = formatAddress.split(",");
                    for (int lineIndex = 0; lineIndex < addressArray.length; lineIndex++) {
                        address.setAddressLine(lineIndex, addressArray[lineIndex].trim());
                    }
                } else if (!TextUtils.isEmpty(line1)) {
                    address.setAddressLine(0, line1);
                }
                if (i == 0 || localityArea) {
                    goodResult = address;
                }

                if (colloquialArea) {
                    break;
                }
            }

            if (goodResult != null) {
                addresses.add(goodResult);
            }

        } finally {
            // Runs on every exit, including the early ZERO_RESULTS return and any thrown error.
            if (r != null) r.close();
            conn.disconnect();
        }
        return Collections.unmodifiableList(addresses);
    }

}

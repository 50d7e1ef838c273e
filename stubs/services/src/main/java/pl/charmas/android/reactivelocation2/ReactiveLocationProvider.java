/** Stand-in for ReactiveLocation 2 (pl.charmas; it needs the device's fused location from Google Play services): only the members this app calls. */
package pl.charmas.android.reactivelocation2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * Fixes come from Android's LocationManager in place of the fused provider: the gps, network and
 * passive providers for the last known fix, gps and network for updates.
 */
public class ReactiveLocationProvider {
    private final LocationManager locationManager;

    public ReactiveLocationProvider(Context context, ReactiveLocationProviderConfiguration configuration) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Emits the newest last known fix of any provider, or completes empty when there is none. */
    @SuppressWarnings("MissingPermission")
    public Observable<Location> getLastKnownLocation() {
        return Observable.create(new ObservableOnSubscribe<Location>() {
            @Override
            public void subscribe(ObservableEmitter<Location> emitter) {
                Location newest = null;
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                    if (!locationManager.getAllProviders().contains(provider)) continue;
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
                }
                if (newest != null) emitter.onNext(newest);
                emitter.onComplete();
            }
        });
    }

    /**
     * Emits each fix from the gps (only with PRIORITY_HIGH_ACCURACY) and network providers at the
     * request's interval, up to its number of updates; disposing removes the updates.
     */
    @SuppressWarnings("MissingPermission")
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        Observable<Location> updates = Observable.create(new ObservableOnSubscribe<Location>() {
            @Override
            public void subscribe(final ObservableEmitter<Location> emitter) {
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        emitter.onNext(location);
                    }
                };
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        locationManager.removeUpdates(listener);
                    }
                });
                for (String provider : locationManager.getAllProviders()) {
                    boolean wanted = LocationManager.NETWORK_PROVIDER.equals(provider)
                            || (LocationManager.GPS_PROVIDER.equals(provider) && request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY);
                    if (wanted) {
                        locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, Looper.getMainLooper());
                    }
                }
            }
        });
        return updates.take(request.getNumUpdates());
    }
}

/*
 * Wraps one AMap location request in an RxJava Observable. Each subscription creates its own
 * AMapLocationClient, set for a single high-accuracy fix. The listener turns the result into
 * onNext followed by onComplete, or into onError. The cancellable set on the emitter stops and
 * destroys the client once the stream ends or is disposed.
 */
package com.alnenia.swingers.dating.threefun.location.amap;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * One AMap location fix per subscription: the fix is emitted and the stream completes, or an
 * AMap error code fails it. Disposing stops and frees the AMap client.
 */
public class AmapObservable implements ObservableOnSubscribe<AMapLocation> {

    private final Context ctx;

    public static Observable<AMapLocation> createAmapObservable(Context ctx) {
        // Keeps the application context, so a subscription that is held does not keep an activity
        // alive.
        return Observable.create(new AmapObservable(ctx.getApplicationContext()));
    }

    private AmapObservable(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void subscribe(final ObservableEmitter<AMapLocation> emitter) {
        // A new client per subscription, so two subscribers start two separate requests.
        final AMapLocationClient client = new AMapLocationClient(ctx);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (location == null) {
                    emitter.onError(new IllegalStateException("AMap returned no location"));
                } else if (location.getErrorCode() != 0) {
                    emitter.onError(new IllegalStateException("AMap location error "
                            + location.getErrorCode() + ": " + location.getErrorInfo()));
                } else {
                    emitter.onNext(location);
                    // Completing right after the single fix ends the stream, which also runs the
                    // cancellable below and releases the client.
                    emitter.onComplete();
                }
            }
        });
        // Registered before startLocation, so disposal at any point after the request starts frees
        // the client.
        emitter.setCancellable(new Cancellable() {
            @Override
            public void cancel() {
                client.stopLocation();
                client.onDestroy();
            }
        });
        client.startLocation();
    }
}

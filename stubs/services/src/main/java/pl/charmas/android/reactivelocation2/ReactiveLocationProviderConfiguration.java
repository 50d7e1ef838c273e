/** Stand-in for ReactiveLocation 2 (pl.charmas; it needs the device's fused location from Google Play services): only the members this app calls. */
package pl.charmas.android.reactivelocation2;

public final class ReactiveLocationProviderConfiguration {
    private ReactiveLocationProviderConfiguration() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /** The stand-in has no Play services connection that could be suspended. */
        public Builder setRetryOnConnectionSuspended(boolean retryOnConnectionSuspended) {
            return this;
        }

        public ReactiveLocationProviderConfiguration build() {
            return new ReactiveLocationProviderConfiguration();
        }
    }
}

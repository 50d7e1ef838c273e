/** Stand-in for Fragmentation (me.yokeyword, not served here): only the members this app calls. */
package me.yokeyword.fragmentation;

/**
 * Global settings. The stack view (a floating bubble listing the fragment stack) is a debug aid
 * shown only in debug mode; this stand-in keeps the settings but draws no bubble.
 */
public class Fragmentation {
    public static final int NONE = 0, SHAKE = 1, BUBBLE = 2;

    private static Fragmentation sInstance;
    final boolean debug;
    final int mode;

    private Fragmentation(FragmentationBuilder builder) {
        debug = builder.debug;
        mode = builder.mode;
    }

    public static FragmentationBuilder builder() { return new FragmentationBuilder(); }

    public static class FragmentationBuilder {
        boolean debug;
        int mode = BUBBLE;

        /** NONE, SHAKE or BUBBLE: how the debug stack view is opened. */
        public FragmentationBuilder stackViewMode(int mode) { this.mode = mode; return this; }

        public FragmentationBuilder debug(boolean debug) { this.debug = debug; return this; }

        public Fragmentation install() {
            sInstance = new Fragmentation(this);
            return sInstance;
        }
    }
}

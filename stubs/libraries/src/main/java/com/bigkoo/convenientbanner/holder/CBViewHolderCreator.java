/** Stand-in for ConvenientBanner 2.0 (com.bigkoo:convenientbanner, not served here): only the members this app calls. */
package com.bigkoo.convenientbanner.holder;

/** Makes a new Holder for each page. */
public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}

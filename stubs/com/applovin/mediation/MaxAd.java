// Stand-in for AppLovin MAX's MaxAd (com.applovin.mediation): a loaded ad. The stand-in never
// loads one, so nothing implements it.
package com.applovin.mediation;

public interface MaxAd {
}

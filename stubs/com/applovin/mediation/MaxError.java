// Stand-in for AppLovin MAX's MaxError (com.applovin.mediation): why an ad failed; its
// toString() says why.
package com.applovin.mediation;

public interface MaxError {
}

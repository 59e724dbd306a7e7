// Stand-in for AppLovin's AppLovinSdkConfiguration (com.applovin.sdk): what initialization hands
// to its listener; the stand-in's configuration holds nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    AppLovinSdkConfiguration() {
    }
}

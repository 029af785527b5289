// Stand-in for Firebase Remote Config's value (Remote Config is not served by the registry).
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}

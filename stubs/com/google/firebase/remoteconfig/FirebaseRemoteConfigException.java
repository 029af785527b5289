// Stand-in for Firebase Remote Config's exception (Remote Config is not served by the registry).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    public FirebaseRemoteConfigException(String message) {
        super(message);
    }
}

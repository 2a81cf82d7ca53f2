// Stand-in for Google Play services: Api, the token naming a service added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    /** Used by the other stand-ins to declare their API token. */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

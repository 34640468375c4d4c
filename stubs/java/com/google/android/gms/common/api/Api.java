// Stand-in for Google Play services' Api: the token an API is added to a GoogleApiClient with.
package com.google.android.gms.common.api;

public final class Api {
}

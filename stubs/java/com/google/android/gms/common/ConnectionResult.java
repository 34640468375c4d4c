// Stand-in for Google Play services' ConnectionResult: handed to OnConnectionFailedListener, which the
// stand-in client never calls.
package com.google.android.gms.common;

public class ConnectionResult {
}

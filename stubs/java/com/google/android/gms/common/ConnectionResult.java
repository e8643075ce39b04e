// Stand-in for Google Play services' ConnectionResult (Play services are not rebuilt; the stand-in
// GoogleApiClient always connects, so no failure is ever reported with one).
package com.google.android.gms.common;

/**
 * Has no error code or resolution, unlike Play services' ConnectionResult.
 */
public final class ConnectionResult {
}

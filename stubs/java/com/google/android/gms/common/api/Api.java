// Stand-in for Google Play services' Api (Play services are not rebuilt): names an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * Not generic and carries no options, unlike Play services' Api<O>.
 */
public final class Api {
}

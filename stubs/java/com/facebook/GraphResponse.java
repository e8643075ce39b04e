// Stand-in for the Facebook SDK's GraphResponse (the Graph API is not rebuilt; see GraphRequest).
package com.facebook;

/**
 * The response that comes with a Graph request's JSON object. The app reads only the object.
 */
public final class GraphResponse {
    /**
     * Carries no JSON object, error or raw body, unlike the SDK's GraphResponse, which holds all
     * three.
     */
    GraphResponse() {
    }
}

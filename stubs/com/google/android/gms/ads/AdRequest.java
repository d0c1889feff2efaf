// Stand-in for the ad SDK's request, which no registry here serves. AppView only holds a
// reference to one.
package com.google.android.gms.ads;

/**
 * An empty class here, unlike the SDK's, which is built through AdRequest.Builder.
 */
public class AdRequest
{
}

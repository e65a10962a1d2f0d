// Stand-in for the ad SDK's request: carries nothing, since the stand-in AdView asks no server.
package com.google.ads;

public class AdRequest {
}

/*
 * Stand-in for the ad network's placements, part of the AdLoader stand-in: it names where an ad
 * would go.
 */
package com.sydevo.daisies.wallpapers.ads;

public enum AdPlacement {
    CONTENT
}

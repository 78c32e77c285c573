/*
 * Callback that receives the new cache item state for the source URI it concerns.
 */
package com.ixbemex.app;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.State status);
}

/*
 * Callbacks for a load result: success, or failure with a message.
 */
package com.xm.ark.adcore.core;

public interface IAdListener {
    void onAdLoaded();

    void onAdFailed(String message);
}

package com.xm.ark.adcore.ad.loader;

import java.util.Observer;

/**
 * Receives a chain's AbstractAdChain.AdEvent as the argument of update.
 */
public interface AdObserver extends Observer {
}

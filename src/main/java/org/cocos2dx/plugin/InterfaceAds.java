package org.cocos2dx.plugin;

/**
 * An ad adapter. The game's ad plug-ins hand their adapters in; AdsWrapper reports results under
 * the adapter's class name.
 */
public interface InterfaceAds {
}

package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Stand-in for the analytics tracker a screen holds while the cache service is bound. No analytics
 * service is rebuilt here: it records nothing.
 */
public class AdTracker {
}

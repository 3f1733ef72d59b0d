// Stand-in for the MoPub SDK (ad service): activity lifecycle hooks of a base ad. Empty here,
// it is only used as a return type.
package com.mopub.common;

public interface LifecycleListener {
}

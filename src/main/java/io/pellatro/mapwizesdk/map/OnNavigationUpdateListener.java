package io.pellatro.mapwizesdk.map;

public interface OnNavigationUpdateListener {

    void navigationWillStart();

    void navigationDidStart();

    void navigationDidStop();

    void navigationDidFail(Throwable throwable);

    /**
     * Asked at each location update during navigation; true computes a new route from the user.
     */
    boolean shouldRecomputeNavigation(NavigationInfo navigationInfo);
}

/*
 * Contract for a pluggable component that the core starts with an Android Context, a TimeHandler
 * and the Core. Through it the core drives the component's lifecycle, passes it configuration and
 * reads its monitoring state.
 */
package net.pelvevik.android.core.modules;

import android.content.Context;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;

public interface Module {

    String getName();

    String start(Context context, TimeHandler timeHandler, Core core);

    void stop();

    void heartbeat();

    void transferConfig(Transferable config, boolean isDefault);

    MonitoringInfo getMonitoringInfo();

    void flushData();
}

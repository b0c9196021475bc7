// Stand-in for the SDK's entry point (the SDK is served by no registry). It talks to the TV box
// stand-in (stubs/receiver) over TCP port 48687; see Link for the protocol.
package com.belnenex.api;

import android.content.Context;

public final class BelneNexAPI {
    private static BelneNexAPI sInstance;

    private final DeviceImpl mDevice;
    private final MediaImpl mMedia;
    private final EventImpl mEvent;
    private final SensorImpl mSensor;
    private final ScreenImpl mScreen;

    private BelneNexAPI() {
        Link link = new Link();
        mDevice = new DeviceImpl(link);
        mMedia = new MediaImpl(link, mDevice);
        mEvent = new EventImpl(link);
        mSensor = new SensorImpl(mEvent);
        mScreen = new ScreenImpl(mDevice);
    }

    /** The one shared instance; each call hands it the application's context. */
    public static synchronized BelneNexAPI init(Context context) {
        if (sInstance == null) {
            sInstance = new BelneNexAPI();
        }
        Context application = context.getApplicationContext();
        sInstance.mSensor.setContext(application != null ? application : context);
        return sInstance;
    }

    public IDevice device() {
        return mDevice;
    }

    public IScreen screen() {
        return mScreen;
    }

    public IMedia media() {
        return mMedia;
    }

    public IEvent event() {
        return mEvent;
    }

    public ISensor sensor() {
        return mSensor;
    }
}

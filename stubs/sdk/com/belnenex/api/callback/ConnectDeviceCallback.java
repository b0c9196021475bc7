// Stand-in for the SDK's connect callback. Both methods are called on the main looper.
package com.belnenex.api.callback;

import com.belnenex.api.bean.Device;
import com.belnenex.api.utils.BelneNexException;

public interface ConnectDeviceCallback {
    void onSuccess(Device device);

    void onError(BelneNexException e);
}

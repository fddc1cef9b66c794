// Stand-in for the HEROFUN fingerprint sensor class HAPI (a device library, not
// available from a package registry): holds the device handle used by searches;
// the stand-in runs no searches of its own, so there is nothing to cancel.
package com.HEROFUN;

import android.content.Context;
import android.os.Handler;

public class HAPI {

    public int m_hDev = 0;

    public HAPI(Context context, Handler handler) {
    }

    public void DoCancel() {
    }
}

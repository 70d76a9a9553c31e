/*
 * Callbacks a page implements to take action results, supply extras and report readiness.
 */
package com.tortatix.arc.securitytoken.ui.system;

import android.os.Bundle;

interface SystemCallback {


    void onSysAction(AbstractActivitySys activity, Bundle result);

    Bundle getSysExtras();

    boolean isSysReady();
}

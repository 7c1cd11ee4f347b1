/*
 * Sets the client's identity statics in the constructor, so they are in place before the app's
 * initialisation reads them. onAppInit then adds the core library's initialisation after the base
 * class's own.
 */
package com.brivotra.shadowsocks;

import com.belmemex.mobile.BaseMobileApp;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.tordevio.core.manager.CoreManager;

/**
 * The client's Application as the app sets it up (identity, core library), without the app's
 * screens, for tests of the client core.
 */
public class ClientTestApp extends BaseMobileApp {

    public ClientTestApp() {
        BaseApp.appType = "38";
        ApiConfig.configure("transocks_pro", "cn");
    }

    @Override
    public void onAppInit() {
        super.onAppInit();
        CoreManager.getInstance().init(this, false);
    }
}

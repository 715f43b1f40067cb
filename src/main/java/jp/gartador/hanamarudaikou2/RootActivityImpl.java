/*
 * On every creation asks the platform to start iBeaconService; a start request to a service
 * already running creates no second instance but delivers another start command to it.
 */
package jp.gartador.hanamarudaikou2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.gartador.hanamarudaikou2.beacon.service.iBeaconService;

/**
 * The app's root activity. It is the app's start, so it starts the beacon service, which nothing
 * else starts. The alert dialog opens it with the extra "UUID".
 */
public class RootActivityImpl extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, iBeaconService.class));
    }
}

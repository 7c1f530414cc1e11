package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.game.archery.bow.arrow.R;
import com.obralix.IapHelper;
import com.obralix.iap.BillingManager;

import java.util.Arrays;

/**
 * The start. It creates the BillingManager from the settings and hands it to IapHelper. The
 * engine's own view is not part of this project.
 */
public class AppActivity extends Activity {

    private BillingManager mBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBillingManager = new BillingManager(this, getString(R.string.license_key),
                Arrays.asList(getResources().getStringArray(R.array.sku_ids)));
        IapHelper.setBillingManager(mBillingManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBillingManager.resume();
    }

    @Override
    protected void onDestroy() {
        mBillingManager.destroy();
        super.onDestroy();
    }
}

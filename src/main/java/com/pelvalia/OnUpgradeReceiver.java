package com.pelvalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.LayerCacheManager;
import com.pelvalia.util.Logger;

/**
 * The <code>OnUpgradeReceiver</code> receives a broadcast notifying that the
 * application has been upgraded. In response, various cleanup (clearing caches)
 * can be done while it is safe.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

	private static final String TAG = Logger.generateTAG(OnUpgradeReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		PackageInfo pInfo = null;
		try {
			final String packageName = context.getPackageName();
			pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (pInfo != null) {
			// Image cache is cleared only for installed version codes of 26 or lower.
			if (pInfo.versionCode <= 26) {
				ImageManager.clearCache();
			}
		}
		
		App.clearRestorePoints(context);
		LayerCacheManager cacheManager = new LayerCacheManager(context.getApplicationContext());
		cacheManager.reset();
	}

}

/*
 * Decides when to look for a newer app build, fetches the latest version description as JSON over
 * HTTP, and returns it only when its version code exceeds the installed one. The installed version
 * is read at construction, and the time of the last successful check, kept in default shared
 * preferences, limits checks to one per 24 hours for builds at version code 32 or above.
 */
package com.pelvalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class UpdateHelper
{
	public static class Version
	{
		public int versionCode;
		public String features;
		public String target;
		
		public Version(int versionCode, String features, String target)
		{
			super();
			this.versionCode = versionCode;
			this.features = features;
			this.target = target;
		}
	};
	
	public static final String TAG=UpdateHelper.class.getName();
	
	private SharedPreferences prefs;
	private String packageName;
	protected int versionCode;
	private String versionName;
	private boolean shouldCheck;
	
	public UpdateHelper(Context context)
	{
		prefs=PreferenceManager.getDefaultSharedPreferences(context);
		
		// Any failure is swallowed, leaving versionCode at 0 and the names null, so shouldCheck
		// then returns true and canStart false.
		try
		{
			PackageManager pm=context.getPackageManager();
			PackageInfo pi=pm.getPackageInfo(context.getPackageName(), 0);
			packageName=pi.packageName;
			versionCode=pi.versionCode;
			versionName=pi.versionName;
		}
		catch (Exception e)
		{
		}
	}
	
	public boolean shouldCheck()
	{
		// Builds below version code 32 are told to check on every call; with no stored time
		// lastCheck is 0, so the difference exceeds 86400 and the answer is true.
		if(versionCode<32) return true;
		else
		{
			long lastCheck=prefs.getLong("version.last.checked", 0);
			long now=System.currentTimeMillis()/1000;
			
			// check for updates every 24h (24h*60m*60s == 86400)
			shouldCheck=now-lastCheck>86400;
		}
		return shouldCheck;
	}
	
	public boolean canStart()
	{
		return versionCode>=32;
	}
	
	public Version checkUpdate()
	{
		final long now=System.currentTimeMillis()/1000;
		int latestVersionCode=0;
		String latestFeatures=null;
		String target=null;
		
		try
		{
		
			// optInt falls back to 0 for a missing versionCode, which then yields no update.
			JSONObject event=new JSONObject(getLatestVersionInfo());
			
			latestVersionCode=event.optInt("versionCode");
			latestFeatures = event.optString("features");
			target="market://"+event.optString("target");
			
			// The check time is stored only after the response parsed, so a failed fetch does not
			// restart the 24-hour wait.
			SharedPreferences.Editor e=prefs.edit();
			e.putLong("version.last.checked", now);
			e.commit();
		}
		catch(Exception e)
		{
			Log.e(TAG, "Problem while fetching/parsing update response", e);
			return null;
		}

		if(latestVersionCode<=versionCode) return null;
		else return new Version(latestVersionCode, latestFeatures, target);		
	}

	private String getLatestVersionInfo() throws Exception
	{
		HttpHost host=new HttpHost("updates.example");
		Uri.Builder builder=new Uri.Builder();
		builder.path("/resources/update/android/");
		UriHelper.getInstance().appendBasicParams(builder);
		HttpGet getMethod=new HttpGet(builder.build().toString());
		
		HttpResponse response=HttpManager.execute(host, getMethod);
		// Any status other than 200 becomes an exception, which checkUpdate logs and turns into
		// null.
		if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		{
			String json=HttpManager.responseAsString(TAG, response);
			return json;
		}
		else throw new HttpException("Could not get latest version info");
	}
}

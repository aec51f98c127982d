/*
 * Bridges Android location services to native code. init creates one shared instance, which
 * registers for provider-change broadcasts and also serves as the LocationListener for one-shot
 * requests. The static entry points delegate to that instance, so init must run before
 * requestLocation or isGeolocationServiceEnabled, and every call needs
 * ClawActivityCommon.mActivity. Location fixes, provider status and permission results each reach
 * native code through their own native method.
 */
package com.midara.geolocation;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Nornetia.Android.ClawActivityCommon;

import java.util.List;

public class AndroidGeolocationService extends BroadcastReceiver implements LocationListener
{
    /**
     * Set by init; the static delegating methods dereference it without a null check.
     */
    private static AndroidGeolocationService sInstance;

    public static void init ()
    {
        sInstance = new AndroidGeolocationService();
    }

    public static void requestLocation ()
    {
        sInstance.requestLocationImpl();
    }

    public static boolean isGeolocationServiceEnabled ()
    {
        return sInstance.isGeolocationServiceEnabledImpl();
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without checking;
     * from API 23 on, either coarse or fine access is enough.
     */
    public static boolean isAnyPermissionGranted ()
	{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        boolean coarse = ContextCompat.checkSelfPermission(ClawActivityCommon.mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fine = ContextCompat.checkSelfPermission(ClawActivityCommon.mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return coarse || fine;
	}

    /**
     * Registering here ties broadcast delivery to the activity; onReceive forwards each provider
     * change to native code.
     */
    public AndroidGeolocationService()
    {
        IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        ClawActivityCommon.mActivity.registerReceiver(this, filter);
    }

    private void requestLocationImpl()
    {
        LocationManager locationManager = (LocationManager) ClawActivityCommon.mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Returns with no callback when permission is missing or both the GPS and network
        // providers are off, so the caller gets no fix and has to rely on the status and
        // permission callbacks.
        if (!isAnyPermissionGranted() || !isGeolocationServiceEnabledImpl())
            return;

        // Only enabled providers that the granted permission allows get a one-shot request, so
        // native code may get several location callbacks.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers)
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
    }

    /**
     * True only when the system would show a rationale for at least one of the two permissions; it
     * is false both before the first request and after the user chose not to be asked again.
     */
    public static boolean canAskForPermission ()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(ClawActivityCommon.mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(ClawActivityCommon.mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestPermission ()
    {
        String permissions[] = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        // Request code 0 is what UHNActivity passes on to onPermissionChanged.
        ActivityCompat.requestPermissions(ClawActivityCommon.mActivity, permissions, 0);
    }

    public static void onPermissionChanged (final int grantResult)
    {
        // Called once per grant result; only PERMISSION_GRANTED is reported as granted.
        boolean permitted = grantResult == PackageManager.PERMISSION_GRANTED;
        nativeOnPermissionChanged(permitted);
    }

    private boolean isGeolocationServiceEnabledImpl ()
    {
        LocationManager locationManager = (LocationManager) ClawActivityCommon.mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS and network providers count, so a device with just some other provider
        // enabled is reported as disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        nativeOnLocationRetrieved(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // Re-queries both providers instead of using the provider argument, so native code always
        // gets the combined state.
        nativeOnGeolocationServiceStatusChanged(isGeolocationServiceEnabledImpl());
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        nativeOnGeolocationServiceStatusChanged(isGeolocationServiceEnabledImpl());
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        // Reports the same combined state as onProviderEnabled and onProviderDisabled, so native
        // code may get the same status more than once for a single change.
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
            nativeOnGeolocationServiceStatusChanged(isGeolocationServiceEnabledImpl());
    }

    /**
     * The two instance callbacks are called from this listener's own methods; the permission
     * callback is static because onPermissionChanged has no instance to call through.
     */
    private native void nativeOnLocationRetrieved(double lat, double lng);
    private native void nativeOnGeolocationServiceStatusChanged(boolean enabled);
    private static native void nativeOnPermissionChanged(boolean granted);
}

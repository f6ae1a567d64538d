/*
 * Starts an in-app purchase through RailsActivity unless one specific package is installed. If
 * that package is present it returns "hasFreedomPack". Otherwise it returns "OK", even when the
 * purchase call throws.
 */
package com.unity3d.Plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elravo.myrailway.ESLog;
import com.elravo.myrailway.RailsActivity;

import java.util.List;

public class InAppPurchaseFacade {
    /**
     * Request code passed with every purchase.
     */
    static final int RC_REQUEST = 10001;
    private static String mSku;

    public static String BuyItem(String sku){
        ESLog.i("RailroadJava", "Buy item called");
        mSku = sku;
        ESLog.i("RailroadJava", "mSku=" + mSku);

        //====begin checking freedom pack========
        boolean hasFreedomPack = false;
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = RailsActivity.Instance.getPackageManager();
        // Scans every installed application the package manager reports, stopping at the first
        // match.
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals("cc.cz.madkite.freedom")){
                hasFreedomPack = true;
                ESLog.i("RailroadJava", "!!! freedom_pack find package ");
                break;
            }
        }
        //====end checking freedom pack========

        if (hasFreedomPack){
            return "hasFreedomPack";
        }else {
            try {
                // Exceptions are swallowed, so "OK" only means that no blocking package was found.
                RailsActivity.Instance.buyItemInApp(mSku, RC_REQUEST);
            } catch (Exception e) {
            }
        }
        return "OK";
    }
}

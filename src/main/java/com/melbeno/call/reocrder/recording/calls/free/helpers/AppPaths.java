/*
 * Holds the constants the recorder, the lists and the trash share: the root folder name, the trash
 * path, and an ordered array of explicit intents for vendor auto-start settings screens. trashPath
 * is built from external storage once, when the class first loads, so it never follows later
 * changes. Nothing here creates folders or checks that an intent resolves; callers do both. The
 * array order matters because the first intent that resolves is the one offered, and Huawei has
 * three alternative screens listed one after another.
 */
package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

/**
 * Folder names shared by the recorder, the lists and the trash, plus the vendor settings screens
 * that keep the app allowed to start in the background.
 */
public class AppPaths {

    /**
     * Folder under external storage that holds incomingCalls, outgoingCalls and trash.
     */
    public static final String appFolder = "AutoCallRecorder";

    /**
     * Absolute path of the trash folder, computed once when the class loads.
     */
    public static final String trashPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" + appFolder + "/trash";

    /**
     * Auto-start / protected-apps screens of the usual makers. DialogHelper.checkProtectedApps
     * offers the first one that resolves on the device; Honor uses the Huawei system manager.
     */
    public static final Intent[] protectedIntents = {
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            component("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
    };

    /**
     * Builds an explicit intent with no action or data. It resolves only when an installed package
     * has exactly that activity class, which is how the caller tells which maker's screen exists.
     */
    private static Intent component(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }
}

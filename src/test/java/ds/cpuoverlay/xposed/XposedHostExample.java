package ds.cpuoverlay.xposed;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Member;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The Xposed example (README): plays the host's part. It loads the module that assets/xposed_init
 * names, starts it as the host does for the status bar, the system server and the app, then runs
 * the App.onCreate hook that the module recorded. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class XposedHostExample {

    @Test
    public void run() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        String className;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            // Only the first line names the module; an empty file makes readLine return null and
            // this line throw.
            className = in.readLine().trim();
        }
        // The module class needs an accessible no-argument constructor.
        Object module = Class.forName(className).getDeclaredConstructor().newInstance();

        // Zygote start comes once, before any package is loaded.
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = app.getPackageCodePath();
        ((IXposedHookZygoteInit) module).initZygote(startup);

        // Each package gets the resources hook before the load hook: the status bar, the system
        // server, then the app.
        for (String pkg : new String[]{XposedHooks.STATUSBAR_PACKAGE_NAME, "android", app.getPackageName()}) {
            XC_InitPackageResources.InitPackageResourcesParam res = new XC_InitPackageResources.InitPackageResourcesParam();
            res.packageName = pkg;
            res.res = new XC_InitPackageResources.PackageResources(app.getResources());
            ((IXposedHookInitPackageResources) module).handleInitPackageResources(res);

            XC_LoadPackage.LoadPackageParam load = new XC_LoadPackage.LoadPackageParam();
            load.packageName = pkg;
            load.processName = pkg;
            // Every package shares the test's class loader, so all hooks land in this one process.
            load.classLoader = app.getClassLoader();
            ((IXposedHookLoadPackage) module).handleLoadPackage(load);
        }

        System.out.println("Before App.onCreate: Xposed enabled = " + XposedManager.isXposedEnabled());
        // Only hooks on the app's exact class run, called with no arguments.
        for (Map.Entry<Member, List<XC_MethodHook>> hook : XposedHelpers.hooks.entrySet())
            if (hook.getKey().getName().equals("onCreate") && hook.getKey().getDeclaringClass() == app.getClass())
                for (XC_MethodHook callback : hook.getValue())
                    callback.call(hook.getKey(), app);
        System.out.println("After App.onCreate: Xposed enabled = " + XposedManager.isXposedEnabled());
    }
}

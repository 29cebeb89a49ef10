/*
 * Stand-in for the Xposed API (the host that loads modules is not here): the resources callback.
 * Its res records layout hooks by name and reports the names that it does not know.
 */
package de.robv.android.xposed.callbacks;

import android.content.res.Resources;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class XC_InitPackageResources {
    public static class InitPackageResourcesParam {
        public String packageName;
        public PackageResources res;
    }

    public static class PackageResources {
        public final Resources resources;
        public final Map<String, XC_LayoutInflated> layoutHooks = new LinkedHashMap<>();

        public PackageResources(Resources resources) {
            this.resources = resources;
        }

        /**
         * Only records the hook; Xposed runs it once that layout is inflated.
         */
        public void hookLayout(String packageName, String type, String name, XC_LayoutInflated hook) {
            if (resources.getIdentifier(name, type, packageName) == 0)
                throw new Resources.NotFoundException(packageName + ":" + type + "/" + name);
            layoutHooks.put(packageName + ":" + type + "/" + name, hook);
        }
    }
}

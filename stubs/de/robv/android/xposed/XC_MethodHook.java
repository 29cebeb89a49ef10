/*
 * Stand-in for the Xposed API (the host that loads modules is not here): a method hook, called
 * by the host before and after the hooked method.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** Runs the hook around the method as the host does; returns what the call gives back. */
    public Object call(Member method, Object thisObject, Object... args) throws Throwable {
        MethodHookParam param = new MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        beforeHookedMethod(param);
        if (!param.returnEarly) {
            java.lang.reflect.Method m = (java.lang.reflect.Method) method;
            m.setAccessible(true);
            // Xposed still runs afterHookedMethod on a throw; here invoke's exception skips it.
            param.result = m.invoke(thisObject, args);
        }
        afterHookedMethod(param);
        return param.result;
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        Object result;
        boolean returnEarly;

        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }

        public Object getResult() {
            return result;
        }
    }
}

package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

/** The status bar class that the Xposed module hooks in com.android.systemui; it keeps the packages whose notifications it shows. */
public class PhoneStatusBar {
    private final Context mContext;
    public final List<String> shown = new ArrayList<>();

    public PhoneStatusBar(Context context) {
        mContext = context;
    }

    void makeStatusBarView() {
    }

    void addNotification(StatusBarNotification notification, NotificationListenerService.RankingMap ranking) {
        shown.add(notification.getPackageName());
    }
}

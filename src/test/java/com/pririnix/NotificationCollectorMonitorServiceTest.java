package com.pririnix;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationCollectorMonitorServiceTest {

    private static int rebindsAfterStart() {
        int before = ShadowNotificationListenerService.getRebindRequestCount();
        Robolectric.buildService(NotificationCollectorMonitorService.class, new Intent()).create().startCommand(0, 1);
        return ShadowNotificationListenerService.getRebindRequestCount() - before;
    }

    @Test
    public void startedByTheListItAsksForARebindOnlyWhenTheListenerIsNotRunning() {
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(NotificationCollectorMonitorService.class.getName(),
                shadowOf(getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, rebindsAfterStart());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(getApplication(), NotificationService.class);
        ActivityManager manager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));
        assertEquals(0, rebindsAfterStart());
    }
}

package com.mivorio.dev695794.app748930;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's services under Robolectric as the system would: AudioService and
 * AudioCacheService are one live instance each, and each started IntentService gets the intents
 * that the app sent it, handled on the spot.
 */
final class Services {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    Services() {
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Delivers every intent sent with startService, until none is left, then runs the main looper. */
    void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                handle(intent, name);
            }
        }
    }

    private void handle(Intent intent, String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(controller.get(), intent);
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

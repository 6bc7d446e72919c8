package com.dalrivo.smarthelmet;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The application under Robolectric (robolectric.properties). Each test gets a new one, while the
 * JVM's statics live on: ButterKnife's click guard is re-enabled by a post to the main looper,
 * which Robolectric drops at the end of a test, and then every click of the later tests would be
 * ignored. It starts enabled again here.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.renlenia.app

import android.app.Application
import androidx.core.content.FileProvider
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The tests' application (robolectric.properties). FileProvider keeps the roots of each authority in a
 * static cache, while Robolectric gives every test new app folders: the cache is emptied before each test.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}
}

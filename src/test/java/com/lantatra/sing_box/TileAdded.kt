package com.lantatra.sing_box

import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Android's part of a tile request: Robolectric's StatusBarManager never answers; here the user adds it. */
@Implements(StatusBarManager::class)
class TileAdded {
    @Implementation
    fun requestAddTileService(c: ComponentName, l: CharSequence, i: Icon, e: Executor, r: Consumer<Int>) =
        e.execute { r.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) }
}

// Stand-in for the Flutter engine's FlutterPlugin (stubs/): the plug-in's attach/detach calls and their binding.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {

        private final Context applicationContext;
        private final BinaryMessenger messenger;

        /**
         * Holds only these two; Flutter's binding also carries the engine, texture registry and
         * assets.
         */
        public FlutterPluginBinding(Context applicationContext, BinaryMessenger messenger) {
            this.applicationContext = applicationContext;
            this.messenger = messenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }
}

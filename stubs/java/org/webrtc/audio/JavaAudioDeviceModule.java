package org.webrtc.audio;

import android.content.Context;

/** Stand-in (see package-info): keeps its echo canceller and noise suppressor settings. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private final Context context;
    private final boolean useHardwareAcousticEchoCanceler;
    private final boolean useHardwareNoiseSuppressor;
    private boolean released;

    private JavaAudioDeviceModule(Context context, boolean useHardwareAcousticEchoCanceler, boolean useHardwareNoiseSuppressor) {
        this.context = context;
        this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
        this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Both default to true here; WebRTC's builder asks whether the device has each built-in
         * effect.
         */
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(context, useHardwareAcousticEchoCanceler, useHardwareNoiseSuppressor);
        }
    }

    @Override
    public void release() {
        // Only sets a flag; WebRTC's release also frees the native module.
        released = true;
    }
}

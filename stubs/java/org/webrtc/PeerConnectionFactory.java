/*
 * Imitates the WebRTC factory with plain objects; each factory owns one daemon signalling thread,
 * where post queues tasks and invoke waits for a result, running the task on the caller when
 * already on that thread or after dispose has shut the executor.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in (see package-info): makes peer connections, sources, tracks and streams, all plain
 * objects. Each factory has its own signalling thread, on which its peer connections do their work
 * and call their observers.
 */
public class PeerConnectionFactory {
    private static volatile InitializationOptions initializationOptions;

    public static class InitializationOptions {
        private final Context applicationContext;
        private final String fieldTrials;
        private final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            private Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null || initializationOptions.applicationContext == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(this);
        }
    }

    private final Options options;
    private final AudioDeviceModule audioDeviceModule;
    private final VideoEncoderFactory videoEncoderFactory;
    private final VideoDecoderFactory videoDecoderFactory;
    private volatile Thread signalingThread;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        signalingThread = thread;
        return thread;
    });
    private boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        // These settings are kept but never read, whereas the real factory passes them to native
        // code.
        this.options = builder.options;
        this.audioDeviceModule = builder.audioDeviceModule;
        this.videoEncoderFactory = builder.videoEncoderFactory;
        this.videoDecoderFactory = builder.videoDecoderFactory;
    }

    public static void initialize(InitializationOptions options) {
        // Only stores the options; the real method also loads the native library and applies field
        // trials and tracing.
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkFactoryExists();
        return new PeerConnection(this, rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkFactoryExists();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkFactoryExists();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkFactoryExists();
        if (source == null) {
            throw new NullPointerException("source");
        }
        // The source is checked for null but not passed on, unlike the real factory, which builds
        // the track from it.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkFactoryExists();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkFactoryExists();
        if (source == null) {
            throw new NullPointerException("source");
        }
        return new VideoTrack(id);
    }

    public void dispose() {
        checkFactoryExists();
        disposed = true;
        signaling.shutdown();
    }

    private void checkFactoryExists() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    /** Runs the task later on the signalling thread; dropped once the factory is disposed. */
    void post(Runnable task) {
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException e) {
            Logging.d("PeerConnectionFactory", "Dropped a task after dispose");
        }
    }

    /** Runs the task on the signalling thread after the tasks already posted and returns its result. */
    <T> T invoke(Callable<T> task) {
        try {
            if (Thread.currentThread() == signalingThread) {
                return task.call();
            }
            Future<T> result;
            try {
                result = signaling.submit(task);
            } catch (RejectedExecutionException e) {
                return task.call();
            }
            return result.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Switches call audio between speaker and earpiece through the platform AudioManager. start saves
 * the current mode, speaker and mute state, requests transient voice-call focus, sets
 * communication mode and applies the chosen device; stop puts those saved values back.
 * selectAudioDevice turns the speakerphone on or off and reports the result to the listener. The
 * earpiece is offered only on devices with the telephony feature.
 */
package in.nic.gimkerala.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Routes call audio between the speaker and the earpiece. start() puts the platform audio in
 * communication mode and takes the audio focus; stop() gives both back as they were.
 */
public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final AudioDevice defaultAudioDevice;
    private AudioDeviceListener listener;
    private AudioDevice selectedAudioDevice;
    private boolean running;
    /**
     * MODE_INVALID until start saves the real mode.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;
    /**
     * Focus changes are ignored; the same instance must be passed to abandonAudioFocus to release
     * focus.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> { };

    private AppRTCAudioManager(Context context, boolean speakerByDefault) {
        // Uses the application context when there is one, so this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // For example, speakerByDefault false on a phone with telephony gives EARPIECE, while a
        // device without telephony always defaults to SPEAKER_PHONE.
        this.defaultAudioDevice = speakerByDefault || !hasEarpiece() ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
    }

    public static AppRTCAudioManager create(Context context, boolean speakerByDefault) {
        return new AppRTCAudioManager(context, speakerByDefault);
    }

    public void start(AudioDeviceListener audioDeviceListener) {
        // The listener is replaced even when already running, but the early return stops the saved
        // state from being taken again, so stop restores the values from the first start.
        listener = audioDeviceListener;
        if (running) {
            return;
        }
        running = true;
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // A device picked before a stop is selected again on the next start.
        selectAudioDevice(selectedAudioDevice != null ? selectedAudioDevice : defaultAudioDevice);
    }

    public void setAudioDeviceListener(AudioDeviceListener audioDeviceListener) {
        // This also starts audio routing, with the same effects as start.
        start(audioDeviceListener);
    }

    public void selectAudioDevice(AudioDevice device) {
        // A null or unavailable device falls back to the default; on a device without telephony
        // EARPIECE becomes SPEAKER_PHONE.
        if (device == null || !getAudioDevices().contains(device)) {
            device = defaultAudioDevice;
        }
        selectedAudioDevice = device;
        // Only the speakerphone flag is changed; the earpiece is simply speakerphone off.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (listener != null) {
            listener.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public Set<AudioDevice> getAudioDevices() {
        Set<AudioDevice> devices = new LinkedHashSet<>();
        // The speaker is always listed first, then the earpiece if the device has one.
        devices.add(AudioDevice.SPEAKER_PHONE);
        if (hasEarpiece()) {
            devices.add(AudioDevice.EARPIECE);
        }
        return Collections.unmodifiableSet(devices);
    }

    public void stop() {
        // The listener is cleared even when not running, so no later selection reports to it.
        listener = null;
        if (!running) {
            return;
        }
        running = false;
        // Speaker and mute are restored before the mode, and focus is given up last.
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusListener);
    }

    public void close() {
        stop();
    }

    private boolean hasEarpiece() {
        // The telephony feature is taken to mean the device has an earpiece.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}

/**
 * Stand-in for org.webrtc.audio (see org.webrtc's package-info): the audio device module holds its
 * settings; it opens no audio device.
 */
package org.webrtc.audio;

/*
 * Contract for an audio source that is started, read into a ByteBuffer along with MediaCodec
 * buffer info, and stopped.
 */
package com.jalbevo.touping.audio;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface AudioCapture {
    void start() throws AudioCaptureException;

    int read(ByteBuffer outBuffer, MediaCodec.BufferInfo outBufferInfo);

    void stop();

    void checkCompatibility() throws AudioCaptureException;
}

/*
 * Checked exception with no fields, declared by AudioCapture's start and compatibility check.
 */
package com.jalbevo.touping.audio;

public class AudioCaptureException extends Exception {
}

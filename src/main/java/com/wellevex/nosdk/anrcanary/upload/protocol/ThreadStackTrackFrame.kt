/*
 * A single stack frame that carries only its function text.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

class ThreadStackTrackFrame(val function: String)

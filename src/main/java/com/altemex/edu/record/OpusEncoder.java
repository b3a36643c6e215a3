/*
 * Wraps a native library's encoder and voice-activity detector behind Java methods. An OpusEncoder
 * instance owns one native encoder handle from construction until destroy(), and encodeFrame
 * refuses to run once that handle is zeroed. VadDetector separately owns a detector handle, maps
 * native results onto its three constants, and is released through release().
 */
package com.altemex.edu.record;

public class OpusEncoder {

	private long nativeHandle = 0;

	public static final int FRAME_SIZE = 640;

	public static class VadCreateException extends Exception {
	}

	public static class VadDetector {
		/**
		 * 什么也没检测到
		 */
		public static final int RESULT_NONE = 0;

		/**
		 * 开始
		 */
		public static final int RESULT_SPEECH_START = 1;

		/**
		 * 结束
		 */
		public static final int RESULT_SPEECH_END = 2;

		private long handle;

		/**
		 * A zero handle from vadCreate means creation failed, so the constructor throws rather
		 * than yielding a detector with no native state.
		 */
		public VadDetector(int sampleRate, int frameLength) throws OpusEncoder.VadCreateException {
			this.handle = OpusEncoder.vadCreate(sampleRate, frameLength);
			if (handle == 0) {
				throw new OpusEncoder.VadCreateException();
			}
		}

		/**
		 * <br>
		 * typedef enum 
		 * <br>{
		 * <br>RESULT_NONE = 0,
		 * <br>RESULT_SPEECH_START,
		 * <br>RESULT_SPEECH_END 
		 * <br>}RESULT;
		 */
		public int detect(byte[] data, int length) {
			// The native call takes a sample count, so the byte length is halved, counting two
			// bytes per sample; 640 bytes become 320 samples.
			int result = OpusEncoder.vadProcess(handle, data, length / 2);
			switch (result) {
				case 1:
					return RESULT_SPEECH_START;
				case 2:
					return RESULT_SPEECH_END;
				// Any other native value, including 0, maps to RESULT_NONE.
				default:
					return RESULT_NONE;
			}

		}


		public void release() {
			OpusEncoder.vadDestroy(handle);
		}
	}

	public OpusEncoder() {
		// Each instance has its own native encoder, released by its own destroy().
		nativeHandle = create();
	}

	public int encodeFrame(byte[] inputBytes, byte[] outputBytes) {
		if (nativeHandle == 0) {
			throw new IllegalStateException("Encoder has been destroyed");
		}
		return encode(nativeHandle, inputBytes, outputBytes);
	}

	public void destroy() {
		destory(nativeHandle);
		// Zeroing the handle makes every later encodeFrame call throw IllegalStateException.
		nativeHandle = 0;
	}

	private static native int encode(long encoder, byte[] lin, byte[] encoded);

	private static native long create();

	private static native void destory(long encoder);

	private static native long vadCreate(int sampleRate, int frameLength);
	private static native int vadProcess(long encoder, byte[] data, int length);
	private static native void vadDestroy(long encoder);
	

	static {
		// The library must be loaded before any native method runs; one encoder is then created
		// and destroyed as the class initializes.
		System.loadLibrary("record_yzs_usc");
	    new OpusEncoder().destroy();
	}
}

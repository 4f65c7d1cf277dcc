/*
 * libopus-encoder: the JNI side of expo.modules.opusencoder.OpusNative, on libopus. It takes 16-bit
 * little-endian interleaved PCM, encodes each whole 20 ms frame as one Opus packet for speech, and
 * holds what is left of a frame for the next push.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>

typedef struct {
  OpusEncoder *opus;
  int channels;
  int frame_samples; /* per channel, in 20 ms */
  int frame_bytes;   /* all channels, in 20 ms */
  int held_bytes;
  unsigned char held[]; /* frame_bytes of PCM */
} Encoder;

JNIEXPORT jlong JNICALL Java_expo_modules_opusencoder_OpusNative_nativeCreate(
    JNIEnv *env, jobject self, jint sample_rate, jint channels, jint bitrate) {
  int error;
  OpusEncoder *opus = opus_encoder_create(sample_rate, channels, OPUS_APPLICATION_VOIP, &error);
  if (error != OPUS_OK) return 0;
  if (opus_encoder_ctl(opus, OPUS_SET_BITRATE(bitrate)) != OPUS_OK) {
    opus_encoder_destroy(opus);
    return 0;
  }
  int frame_samples = sample_rate / 50;
  int frame_bytes = frame_samples * channels * 2;
  Encoder *encoder = calloc(1, sizeof(Encoder) + frame_bytes);
  if (encoder == NULL) {
    opus_encoder_destroy(opus);
    return 0;
  }
  encoder->opus = opus;
  encoder->channels = channels;
  encoder->frame_samples = frame_samples;
  encoder->frame_bytes = frame_bytes;
  return (jlong)(intptr_t)encoder;
}

JNIEXPORT void JNICALL Java_expo_modules_opusencoder_OpusNative_nativeDestroy(
    JNIEnv *env, jobject self, jlong handle) {
  Encoder *encoder = (Encoder *)(intptr_t)handle;
  opus_encoder_destroy(encoder->opus);
  free(encoder);
}

JNIEXPORT void JNICALL Java_expo_modules_opusencoder_OpusNative_nativeReset(
    JNIEnv *env, jobject self, jlong handle) {
  Encoder *encoder = (Encoder *)(intptr_t)handle;
  encoder->held_bytes = 0;
  opus_encoder_ctl(encoder->opus, OPUS_RESET_STATE);
}

JNIEXPORT jobjectArray JNICALL Java_expo_modules_opusencoder_OpusNative_nativePush(
    JNIEnv *env, jobject self, jlong handle, jbyteArray pcm) {
  Encoder *encoder = (Encoder *)(intptr_t)handle;
  jsize length = (*env)->GetArrayLength(env, pcm);
  jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
  int count = (encoder->held_bytes + length) / encoder->frame_bytes;
  jobjectArray packets = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
  opus_int16 samples[encoder->frame_samples * encoder->channels];
  unsigned char packet[4000];
  jsize offset = 0;
  for (int i = 0; packets != NULL && i <= count; i++) {
    /* Fill the held frame from the input; the last round only keeps the remainder. */
    int take = encoder->frame_bytes - encoder->held_bytes;
    if (take > length - offset) take = length - offset;
    memcpy(encoder->held + encoder->held_bytes, bytes + offset, take);
    encoder->held_bytes += take;
    offset += take;
    if (i == count) break;
    for (int s = 0; s < encoder->frame_samples * encoder->channels; s++) {
      samples[s] = (opus_int16)(encoder->held[2 * s] | (encoder->held[2 * s + 1] << 8));
    }
    encoder->held_bytes = 0;
    opus_int32 size = opus_encode(encoder->opus, samples, encoder->frame_samples, packet, sizeof packet);
    jbyteArray out = size < 0 ? NULL : (*env)->NewByteArray(env, size);
    if (out == NULL) {
      packets = NULL;
      break;
    }
    (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)packet);
    (*env)->SetObjectArrayElement(env, packets, i, out);
    (*env)->DeleteLocalRef(env, out);
  }
  (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
  return packets;
}

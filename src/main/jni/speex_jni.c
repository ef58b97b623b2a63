/* JNI glue of com.melravel.encode.Speex over the Speex codec (narrowband): one encoder and one decoder. */
#include <jni.h>
#include <speex/speex.h>

static SpeexBits ebits, dbits;
static void *enc_state, *dec_state;
static int frame_size;

JNIEXPORT jint JNICALL Java_com_melravel_encode_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	int quality = compression;
	speex_bits_init(&ebits);
	speex_bits_init(&dbits);
	enc_state = speex_encoder_init(&speex_nb_mode);
	dec_state = speex_decoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melravel_encode_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	return frame_size;
}

/* Encodes the whole frames among size samples of lin from offset; returns the bytes written to encoded. */
JNIEXPORT jint JNICALL Java_com_melravel_encode_Speex_encode(JNIEnv *env, jobject obj, jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	jshort *samples = (*env)->GetShortArrayElements(env, lin, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
	int n, bytes;
	speex_bits_reset(&ebits);
	for (n = 0; n + frame_size <= size; n += frame_size)
		speex_encode_int(enc_state, samples + offset + n, &ebits);
	speex_bits_insert_terminator(&ebits);
	bytes = speex_bits_write(&ebits, (char *) out, (*env)->GetArrayLength(env, encoded));
	(*env)->ReleaseByteArrayElements(env, encoded, out, 0);
	(*env)->ReleaseShortArrayElements(env, lin, samples, JNI_ABORT);
	return bytes;
}

/* Decodes size bytes of encoded into lin, frame by frame; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_melravel_encode_Speex_decode(JNIEnv *env, jobject obj, jbyteArray encoded, jshortArray lin, jint size)
{
	jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
	jshort *samples = (*env)->GetShortArrayElements(env, lin, NULL);
	int n, room = (*env)->GetArrayLength(env, lin);
	speex_bits_read_from(&dbits, (char *) in, size);
	for (n = 0; n + frame_size <= room && speex_decode_int(dec_state, &dbits, samples + n) == 0; n += frame_size)
		;
	(*env)->ReleaseShortArrayElements(env, lin, samples, 0);
	(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
	return n;
}

JNIEXPORT void JNICALL Java_com_melravel_encode_Speex_close(JNIEnv *env, jobject obj)
{
	speex_bits_destroy(&ebits);
	speex_bits_destroy(&dbits);
	speex_encoder_destroy(enc_state);
	speex_decoder_destroy(dec_state);
}

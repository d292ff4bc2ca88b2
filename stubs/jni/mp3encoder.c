/*
 * Stand-in for the native "mp3encoder" library loaded by com.jalravex.library.Encoder:
 * a small JNI layer over the system libmp3lame holding one global encoder.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *gf = NULL;

/* Applies one ID3 field if the Java string is non-null. */
static void set_tag(JNIEnv *env, jstring s, void (*setter)(lame_global_flags *, const char *))
{
    if (s == NULL)
        return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c != NULL) {
        setter(gf, c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT void JNICALL Java_com_jalravex_library_Encoder_init(JNIEnv *env, jclass cls,
        jint sampleRate, jint channels, jint bitrate, jint mode, jint quality,
        jstring title, jstring artist, jstring album, jstring year, jstring comment)
{
    if (gf != NULL)
        lame_close(gf);
    gf = lame_init();
    if (gf == NULL)
        return;
    lame_set_in_samplerate(gf, sampleRate);
    lame_set_out_samplerate(gf, sampleRate);
    lame_set_num_channels(gf, channels);
    lame_set_brate(gf, bitrate);
    lame_set_quality(gf, quality);
    /* Only STEREO..MONO (0..3) are passed through; anything else (the Builder default is 7)
       is chosen from the channel count. */
    if (mode >= STEREO && mode <= MONO)
        lame_set_mode(gf, (MPEG_mode) mode);
    else
        lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);

    if (title || artist || album || year || comment) {
        id3tag_init(gf);
        set_tag(env, title, id3tag_set_title);
        set_tag(env, artist, id3tag_set_artist);
        set_tag(env, album, id3tag_set_album);
        set_tag(env, year, id3tag_set_year);
        set_tag(env, comment, id3tag_set_comment);
    }
    lame_init_params(gf);
}

JNIEXPORT jint JNICALL Java_com_jalravex_library_Encoder_encode(JNIEnv *env, jclass cls,
        jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf)
{
    if (gf == NULL || left == NULL || mp3buf == NULL)
        return -1;
    jboolean sameArray = right == NULL || (*env)->IsSameObject(env, left, right);
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = sameArray ? l : (*env)->GetShortArrayElements(env, right, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);

    int n = lame_encode_buffer(gf, l, r, samples, (unsigned char *) out, outSize);

    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    if (!sameArray)
        (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_jalravex_library_Encoder_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf)
{
    if (gf == NULL || mp3buf == NULL)
        return -1;
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_flush(gf, (unsigned char *) out, outSize);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_jalravex_library_Encoder_close(JNIEnv *env, jclass cls)
{
    if (gf != NULL) {
        lame_close(gf);
        gf = NULL;
    }
}

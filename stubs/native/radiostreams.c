/*
 * Stand-in for the radio engine's native library libradiostreams, whose MMS/WMA decoder is not to
 * be had here. Maven builds it with gcc into target/native (java.library.path of the test JVM).
 * Each native method of com.brideria.radiostreams.core.radio.Decoder hands on to the static method
 * of the same name in LibRadioStreams (stubs/java), which does the work; avInitialize has nothing
 * to set up.
 */
#include <jni.h>

#define LIB "com/brideria/radiostreams/core/radio/LibRadioStreams"
#define DECODER "Lcom/brideria/radiostreams/core/radio/Decoder;"

static jclass lib(JNIEnv *env) {
    return (*env)->FindClass(env, LIB);
}

JNIEXPORT void JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avInitialize(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avConnectStream(JNIEnv *env, jobject self, jstring url) {
    jclass c = lib(env);
    return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "avConnectStream",
            "(" DECODER "Ljava/lang/String;)I"), self, url);
}

JNIEXPORT jint JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avStartDecoding(JNIEnv *env, jobject self, jint streamID) {
    jclass c = lib(env);
    return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "avStartDecoding",
            "(" DECODER "I)I"), self, streamID);
}

JNIEXPORT jint JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avStopDecoding(JNIEnv *env, jobject self) {
    jclass c = lib(env);
    return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "avStopDecoding",
            "(" DECODER ")I"), self);
}

JNIEXPORT void JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avGetStreamInfo(JNIEnv *env, jobject self, jobject info) {
    jclass c = lib(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "avGetStreamInfo",
            "(" DECODER "Lcom/brideria/radiostreams/core/radio/Radio$StreamInfo;)V"), self, info);
}

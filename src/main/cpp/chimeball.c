/*
 * The game's own synthesiser behind AudioBridge: an AAudio output stream whose data callback mixes
 * the chimes that are sounding. Each of the nine notes has its own pitch, rising from note 0; a
 * chime starts at the loudness it is given and decays by itself, and chimes overlap.
 */
#include <jni.h>
#include <math.h>
#include <stdatomic.h>
#include <string.h>

#include <aaudio/AAudio.h>

#define NOTE_COUNT 9
#define MAX_VOICES 32
#define QUEUE_SIZE 64
#define SAMPLE_RATE 48000
#define DECAY_SECONDS 0.4f
#define MIX_GAIN 0.2f

/* A major pentatonic scale from C5: semitones above the lowest note. */
static const int kSemitones[NOTE_COUNT] = {0, 2, 4, 7, 9, 12, 14, 16, 19};

typedef struct {
    float phase;
    float step;
    float amplitude;
} Voice;

typedef struct {
    int note;
    float velocity;
} NoteEvent;

/* Voices belong to the callback thread; notes reach it through this one-writer queue. */
static Voice voices[MAX_VOICES];
static NoteEvent queue[QUEUE_SIZE];
static atomic_int queueHead;
static atomic_int queueTail;
static AAudioStream *stream;
static float sampleRate = SAMPLE_RATE;
static float decayPerFrame;

static void startQueuedNotes(void) {
    int tail = atomic_load_explicit(&queueTail, memory_order_relaxed);
    int head = atomic_load_explicit(&queueHead, memory_order_acquire);
    for (; tail != head; tail = (tail + 1) % QUEUE_SIZE) {
        /* The quietest voice is taken, so the newest chimes win when all are sounding. */
        Voice *voice = &voices[0];
        for (int i = 1; i < MAX_VOICES; i++) {
            if (voices[i].amplitude < voice->amplitude) voice = &voices[i];
        }
        float frequency = 523.25f * powf(2.0f, kSemitones[queue[tail].note] / 12.0f);
        voice->phase = 0.0f;
        voice->step = 2.0f * (float) M_PI * frequency / sampleRate;
        voice->amplitude = queue[tail].velocity;
    }
    atomic_store_explicit(&queueTail, tail, memory_order_release);
}

static aaudio_data_callback_result_t render(AAudioStream *s, void *userData, void *audioData,
        int32_t numFrames) {
    (void) s;
    (void) userData;
    startQueuedNotes();
    float *out = audioData;
    for (int32_t frame = 0; frame < numFrames; frame++) {
        float sum = 0.0f;
        for (int i = 0; i < MAX_VOICES; i++) {
            Voice *voice = &voices[i];
            if (voice->amplitude < 1e-4f) continue;
            sum += sinf(voice->phase) * voice->amplitude;
            voice->phase += voice->step;
            if (voice->phase > 2.0f * (float) M_PI) voice->phase -= 2.0f * (float) M_PI;
            voice->amplitude *= decayPerFrame;
        }
        out[frame] = sum * MIX_GAIN;
    }
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

JNIEXPORT void JNICALL Java_com_sytevio_chimeball_AudioBridge_startEngine(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    if (stream != NULL) return;
    AAudioStreamBuilder *builder;
    if (AAudio_createStreamBuilder(&builder) != AAUDIO_OK) return;
    AAudioStreamBuilder_setDirection(builder, AAUDIO_DIRECTION_OUTPUT);
    AAudioStreamBuilder_setPerformanceMode(builder, AAUDIO_PERFORMANCE_MODE_LOW_LATENCY);
    AAudioStreamBuilder_setFormat(builder, AAUDIO_FORMAT_PCM_FLOAT);
    AAudioStreamBuilder_setChannelCount(builder, 1);
    AAudioStreamBuilder_setSampleRate(builder, SAMPLE_RATE);
    AAudioStreamBuilder_setDataCallback(builder, render, NULL);
    aaudio_result_t result = AAudioStreamBuilder_openStream(builder, &stream);
    AAudioStreamBuilder_delete(builder);
    if (result != AAUDIO_OK) {
        stream = NULL;
        return;
    }
    sampleRate = (float) AAudioStream_getSampleRate(stream);
    decayPerFrame = expf(-1.0f / (DECAY_SECONDS * sampleRate));
    memset(voices, 0, sizeof(voices));
    atomic_store(&queueTail, atomic_load(&queueHead));
    if (AAudioStream_requestStart(stream) != AAUDIO_OK) {
        AAudioStream_close(stream);
        stream = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_sytevio_chimeball_AudioBridge_triggerNote(JNIEnv *env, jobject thiz,
        jint noteIndex, jfloat velocity) {
    (void) env;
    (void) thiz;
    if (noteIndex < 0 || noteIndex >= NOTE_COUNT) return;
    int head = atomic_load_explicit(&queueHead, memory_order_relaxed);
    int next = (head + 1) % QUEUE_SIZE;
    /* A full queue drops the note rather than wait on the audio thread. */
    if (next == atomic_load_explicit(&queueTail, memory_order_acquire)) return;
    queue[head].note = noteIndex;
    queue[head].velocity = velocity;
    atomic_store_explicit(&queueHead, next, memory_order_release);
}

JNIEXPORT void JNICALL Java_com_sytevio_chimeball_AudioBridge_stopEngine(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    if (stream == NULL) return;
    AAudioStream_requestStop(stream);
    AAudioStream_close(stream);
    stream = NULL;
}

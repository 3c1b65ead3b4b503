/*
 * Stand-in for Android's AAudio output (the sound device is not here), with just the calls that
 * src/main/cpp/chimeball.c makes. A started stream runs its data callback on its own thread, one
 * burst at a time at the stream's sample rate, as a device would, and writes the samples that it
 * gets as 16-bit PCM to the WAV file named by the environment variable AAUDIO_STUB_WAV (none when
 * unset). The file is complete once the stream is closed.
 */
#include <aaudio/AAudio.h>

#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define BURST_FRAMES 192

struct AAudioStreamBuilderStruct {
    int32_t sampleRate;
    int32_t channelCount;
    aaudio_format_t format;
    AAudioStream_dataCallback callback;
    void *userData;
};

struct AAudioStreamStruct {
    struct AAudioStreamBuilderStruct config;
    pthread_t thread;
    atomic_int running;
    FILE *wav;
    uint32_t dataBytes;
};

static void writeLittleEndian(FILE *file, uint32_t value, int bytes) {
    for (int i = 0; i < bytes; i++) fputc((value >> (8 * i)) & 0xff, file);
}

/* The RIFF header of a PCM WAV file; the two sizes are written again when the stream closes. */
static void writeWavHeader(AAudioStream *stream) {
    FILE *f = stream->wav;
    uint32_t rate = (uint32_t) stream->config.sampleRate, channels = (uint32_t) stream->config.channelCount;
    fseek(f, 0, SEEK_SET);
    fwrite("RIFF", 1, 4, f);
    writeLittleEndian(f, 36 + stream->dataBytes, 4);
    fwrite("WAVEfmt ", 1, 8, f);
    writeLittleEndian(f, 16, 4);
    writeLittleEndian(f, 1, 2);
    writeLittleEndian(f, channels, 2);
    writeLittleEndian(f, rate, 4);
    writeLittleEndian(f, rate * channels * 2, 4);
    writeLittleEndian(f, channels * 2, 2);
    writeLittleEndian(f, 16, 2);
    fwrite("data", 1, 4, f);
    writeLittleEndian(f, stream->dataBytes, 4);
}

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder) {
    *builder = calloc(1, sizeof(AAudioStreamBuilder));
    return *builder ? AAUDIO_OK : AAUDIO_ERROR_NO_MEMORY;
}

void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *builder, aaudio_direction_t direction) {
    (void) builder;
    (void) direction; /* Only output is played here. */
}

void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder *builder, aaudio_performance_mode_t mode) {
    (void) builder;
    (void) mode; /* The burst size is fixed. */
}

void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format) {
    builder->format = format;
}

void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount) {
    builder->channelCount = channelCount;
}

void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *builder, int32_t sampleRate) {
    builder->sampleRate = sampleRate;
}

void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder *builder,
        AAudioStream_dataCallback callback, void *userData) {
    builder->callback = callback;
    builder->userData = userData;
}

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream) {
    /* Float samples through a data callback are all that this stand-in plays. */
    if (builder->format != AAUDIO_FORMAT_PCM_FLOAT || builder->callback == NULL) return AAUDIO_ERROR_INVALID_STATE;
    AAudioStream *s = calloc(1, sizeof(AAudioStream));
    if (s == NULL) return AAUDIO_ERROR_NO_MEMORY;
    s->config = *builder;
    if (s->config.sampleRate <= 0) s->config.sampleRate = 48000;
    if (s->config.channelCount <= 0) s->config.channelCount = 2;
    const char *path = getenv("AAUDIO_STUB_WAV");
    if (path != NULL && *path != '\0' && (s->wav = fopen(path, "wb")) != NULL) writeWavHeader(s);
    *stream = s;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder) {
    free(builder);
    return AAUDIO_OK;
}

int32_t AAudioStream_getSampleRate(AAudioStream *stream) {
    return stream->config.sampleRate;
}

static void *playLoop(void *arg) {
    AAudioStream *s = arg;
    int32_t channels = s->config.channelCount;
    float *buffer = malloc(sizeof(float) * BURST_FRAMES * channels);
    int16_t *pcm = malloc(sizeof(int16_t) * BURST_FRAMES * channels);
    long burstNanos = 1000000000L * BURST_FRAMES / s->config.sampleRate;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (atomic_load(&s->running)) {
        aaudio_data_callback_result_t result =
                s->config.callback(s, s->config.userData, buffer, BURST_FRAMES);
        if (s->wav != NULL) {
            for (int i = 0; i < BURST_FRAMES * channels; i++) {
                float v = buffer[i] > 1.0f ? 1.0f : (buffer[i] < -1.0f ? -1.0f : buffer[i]);
                pcm[i] = (int16_t) (v * 32767.0f);
            }
            s->dataBytes += fwrite(pcm, sizeof(int16_t), BURST_FRAMES * channels, s->wav) * sizeof(int16_t);
        }
        if (result == AAUDIO_CALLBACK_RESULT_STOP) break;
        /* Paced against the clock, so a late burst is made up at once, as a device drains. */
        next.tv_nsec += burstNanos;
        if (next.tv_nsec >= 1000000000L) {
            next.tv_sec++;
            next.tv_nsec -= 1000000000L;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    free(buffer);
    free(pcm);
    return NULL;
}

aaudio_result_t AAudioStream_requestStart(AAudioStream *stream) {
    if (atomic_exchange(&stream->running, 1)) return AAUDIO_ERROR_INVALID_STATE;
    if (pthread_create(&stream->thread, NULL, playLoop, stream) != 0) {
        atomic_store(&stream->running, 0);
        return AAUDIO_ERROR_NO_MEMORY;
    }
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStop(AAudioStream *stream) {
    if (!atomic_exchange(&stream->running, 0)) return AAUDIO_ERROR_INVALID_STATE;
    pthread_join(stream->thread, NULL);
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_close(AAudioStream *stream) {
    if (atomic_load(&stream->running)) AAudioStream_requestStop(stream);
    if (stream->wav != NULL) {
        writeWavHeader(stream);
        fclose(stream->wav);
    }
    free(stream);
    return AAUDIO_OK;
}

/*
 * Stand-in for the native emulator core libemuengine (the natives of engine/EmuEngine) and the
 * native side of audioengine/AudioEngine. It runs no game: it recognises a GBA ROM by its header
 * and reads its title, draws a frame from the ROM, the frame count and the keys pressed, writes
 * silence of the asked length, keeps a battery RAM that the keys and cheats change, writes and
 * reads back state files, and checks cheat-code formats. It holds no key and verifies no
 * certificate: frames answer -100 (licence error) when no setSignature call came before openROM.
 * The audio output has no device: written buffers are queued and leave at the audio rate.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define ROM_TYPE_GBA 8
#define WIDTH 240
#define HEIGHT 160
#define SAMPLE_RATE 44100
#define CHANNELS 2
#define FRAME_RATE 60
#define SAMPLES_PER_FRAME (SAMPLE_RATE / FRAME_RATE)
#define SRAM_SIZE 0x8000
#define SRAM_BASE 0x0E000000u
#define MAX_CHEATS 256
#define STATE_MAGIC 0x5342474Au /* "JGBS" */

static struct {
    int opened, signature, licensed, sound;
    unsigned char *rom;
    long romSize;
    uint32_t crc;
    char title[13], path[1024], nameExt[256], savePath[1024];
    int64_t frame;
    unsigned char sram[SRAM_SIZE];
    int lastKeys, lastWritten;
    char cheats[MAX_CHEATS][20];
    int cheatCount;
} g;

/* ---- helpers ---- */

static uint32_t crc32(const unsigned char *p, long n) {
    uint32_t c = 0xFFFFFFFFu;
    for (long i = 0; i < n; i++) {
        c ^= p[i];
        for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1)));
    }
    return ~c;
}

/* "FD:<fd>:<path>" gives the descriptor; the path is copied out when asked */
static int parseFdPath(JNIEnv *env, jstring fdPath, char *path, size_t pathSize) {
    if (fdPath == NULL) return -1;
    const char *s = (*env)->GetStringUTFChars(env, fdPath, NULL);
    int fd = -1;
    if (strncmp(s, "FD:", 3) == 0) {
        char *end;
        fd = (int) strtol(s + 3, &end, 10);
        if (*end != ':') fd = -1;
        else if (path) snprintf(path, pathSize, "%s", end + 1);
    }
    (*env)->ReleaseStringUTFChars(env, fdPath, s);
    return fd;
}

/* The whole file behind the descriptor, read from its start; NULL on failure */
static unsigned char *readAll(int fd, long *size) {
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0 || st.st_size <= 0) return NULL;
    unsigned char *buf = malloc(st.st_size);
    long got = 0;
    while (buf && got < st.st_size) {
        ssize_t r = pread(fd, buf + got, st.st_size - got, got);
        if (r <= 0) { free(buf); return NULL; }
        got += r;
    }
    *size = got;
    return buf;
}

/* A GBA header: the fixed byte 0x96 at 0xB2 and the complement check at 0xBD */
static int isGbaRom(const unsigned char *rom, long size) {
    if (rom == NULL || size < 0xC0 || rom[0xB2] != 0x96) return 0;
    unsigned char chk = 0;
    for (int i = 0xA0; i <= 0xBC; i++) chk -= rom[i];
    chk -= 0x19;
    return chk == rom[0xBD];
}

static int romTypeOf(JNIEnv *env, jstring fdPath) {
    long size = 0;
    unsigned char *rom = readAll(parseFdPath(env, fdPath, NULL, 0), &size);
    int type = isGbaRom(rom, size) ? ROM_TYPE_GBA : 0;
    free(rom);
    return type;
}

/* The name after the last '/' or ':', as FileEx names a path */
static const char *nameOf(const char *path) {
    const char *a = strrchr(path, '/'), *b = strrchr(path, ':');
    const char *p = a > b ? a : b;
    return p ? p + 1 : path;
}

static void saveFilePath(char *out, size_t n) {
    char name[256];
    snprintf(name, sizeof name, "%s", g.nameExt);
    char *dot = strrchr(name, '.');
    if (dot && dot - name > 1) *dot = 0;  /* as FileEx.getDisplayName */
    snprintf(out, n, "%s/%s.sav", g.savePath, name);
}

static int isHex(const char *s, int n) {
    for (int i = 0; i < n; i++) if (!isxdigit((unsigned char) s[i])) return 0;
    return 1;
}

/* RAW "AAAAAAAA:VV", "AAAAAAAA:VVVV", "AAAAAAAA:VVVVVVVV"; GS "16 digits"; GS3 "8 8"; CB "8 4" */
static int validCheat(const char *c) {
    size_t n = strlen(c);
    if (n == 16) return isHex(c, 16);
    if (n < 11 || !isHex(c, 8)) return 0;
    if (c[8] == ':') return (n == 11 || n == 13 || n == 17) && isHex(c + 9, n - 9);
    if (c[8] == ' ') return (n == 13 || n == 17) && isHex(c + 9, n - 9);
    return 0;
}

static jstring newString(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, g.opened ? s : "");
}

/* ---- EmuEngine ---- */

#define ENGINE(type, name) JNIEXPORT type JNICALL Java_com_dormevex_engine_EmuEngine_##name

ENGINE(jint, getSupportedRomType)(JNIEnv *env, jclass c) { return ROM_TYPE_GBA; }
ENGINE(void, setSoundEnabled)(JNIEnv *env, jclass c, jboolean on) { g.sound = on; }
ENGINE(jint, getSoundSampleRate)(JNIEnv *env, jclass c) { return SAMPLE_RATE; }
ENGINE(jint, getSoundChannels)(JNIEnv *env, jclass c) { return CHANNELS; }
ENGINE(jint, getSoundBufferLength)(JNIEnv *env, jclass c) { return SAMPLES_PER_FRAME; }
ENGINE(jint, getSoundLastWrittenSize)(JNIEnv *env, jclass c) { return g.lastWritten; }
ENGINE(jfloat, getFrameRate)(JNIEnv *env, jclass c) { return FRAME_RATE; }
ENGINE(jint, getCurROMType)(JNIEnv *env, jclass c) { return g.opened ? ROM_TYPE_GBA : 0; }
ENGINE(jboolean, isOpened)(JNIEnv *env, jclass c) { return g.opened; }
ENGINE(jstring, getCurROMName)(JNIEnv *env, jclass c) { return newString(env, g.title); }
ENGINE(jstring, getCurROMNameExt)(JNIEnv *env, jclass c) { return newString(env, g.nameExt); }
ENGINE(jstring, getCurROMPath)(JNIEnv *env, jclass c) { return newString(env, g.path); }
ENGINE(jint, getCurROMCRC)(JNIEnv *env, jclass c) { return g.opened ? (jint) g.crc : 0; }
ENGINE(jint, getBitmapWidth)(JNIEnv *env, jclass c, jint type) { return WIDTH; }
ENGINE(jint, getBitmapHeight)(JNIEnv *env, jclass c, jint type) { return HEIGHT; }
ENGINE(void, setEmulationThread)(JNIEnv *env, jclass c) {}
ENGINE(void, reset)(JNIEnv *env, jclass c) { g.frame = 0; g.lastKeys = 0; }
ENGINE(void, setGBCGraphicSettings)(JNIEnv *env, jclass c, jboolean colorize, jboolean original) {}
ENGINE(void, setGBCCustomPalette)(JNIEnv *env, jclass c, jboolean ex, jint a, jint b, jint d, jint e) {}

ENGINE(void, closeROM)(JNIEnv *env, jclass c) {
    free(g.rom);
    g.rom = NULL;
    g.opened = g.licensed = 0;
}

/* Kept only as a mark that the call came; nothing is verified */
ENGINE(jboolean, setSignature)(JNIEnv *env, jclass c, jbyteArray signature, jlong certSize) {
    g.signature = 1;
    return JNI_TRUE;
}

ENGINE(jboolean, openROM)(JNIEnv *env, jclass c, jstring fdPath, jstring savePath) {
    char path[1024] = "";
    long size = 0;
    unsigned char *rom = readAll(parseFdPath(env, fdPath, path, sizeof path), &size);
    if (!isGbaRom(rom, size) || savePath == NULL) {
        free(rom);
        return JNI_FALSE;
    }
    free(g.rom);
    g.rom = rom;
    g.romSize = size;
    g.crc = crc32(rom, size);
    memcpy(g.title, rom + 0xA0, 12);
    g.title[12] = 0;
    for (int i = 11; i >= 0 && (g.title[i] == ' ' || g.title[i] == 0); i--) g.title[i] = 0;
    snprintf(g.path, sizeof g.path, "%s", path);
    snprintf(g.nameExt, sizeof g.nameExt, "%s", nameOf(path));
    const char *s = (*env)->GetStringUTFChars(env, savePath, NULL);
    snprintf(g.savePath, sizeof g.savePath, "%s", s);
    (*env)->ReleaseStringUTFChars(env, savePath, s);

    /* battery RAM from the save path, or blank */
    char file[1400];
    saveFilePath(file, sizeof file);
    memset(g.sram, 0xFF, SRAM_SIZE);
    FILE *f = fopen(file, "rb");
    if (f) {
        if (fread(g.sram, 1, SRAM_SIZE, f) == 0) memset(g.sram, 0xFF, SRAM_SIZE);
        fclose(f);
    }
    g.frame = 0;
    g.lastKeys = 0;
    g.cheatCount = 0;
    g.licensed = g.signature;
    g.signature = 0;
    g.opened = 1;
    return JNI_TRUE;
}

ENGINE(jint, getROMType)(JNIEnv *env, jclass c, jstring fdPath) { return romTypeOf(env, fdPath); }
ENGINE(jboolean, isROM)(JNIEnv *env, jclass c, jstring fdPath) { return romTypeOf(env, fdPath) != 0; }
ENGINE(jboolean, isROM2)(JNIEnv *env, jclass c, jstring fdPath, jint flags) {
    return (romTypeOf(env, fdPath) & flags) != 0;
}

ENGINE(jint, getROMSize)(JNIEnv *env, jclass c, jstring fdPath) {
    struct stat st;
    int fd = parseFdPath(env, fdPath, NULL, 0);
    return fd >= 0 && fstat(fd, &st) == 0 ? (jint) st.st_size : 0;
}

/* One frame: cheats poke the battery RAM, key presses count there too, then picture and sound */
static int frame(JNIEnv *env, jint keys, jobject tex, void *audio, long audioCapacity, jint samples) {
    if (!g.opened) return -1;
    if (!g.licensed) return -100;
    g.frame++;
    for (int i = 0; i < g.cheatCount; i++) {
        unsigned addr, value;
        if (g.cheats[i][8] == ':' && strlen(g.cheats[i]) == 11 && sscanf(g.cheats[i], "%8x:%2x", &addr, &value) == 2
                && addr >= SRAM_BASE && addr < SRAM_BASE + SRAM_SIZE) {
            g.sram[addr - SRAM_BASE] = (unsigned char) value;
        }
    }
    if (keys & ~g.lastKeys) {
        uint32_t presses = g.sram[0] | g.sram[1] << 8 | g.sram[2] << 16 | (uint32_t) g.sram[3] << 24;
        presses = presses == 0xFFFFFFFFu ? 1 : presses + 1;
        for (int i = 0; i < 4; i++) g.sram[i] = presses >> (8 * i);
        g.sram[4] = keys & 0xFF;
        g.sram[5] = (keys >> 8) & 0xFF;
    }
    g.lastKeys = keys;

    int result = 0;
    uint16_t *px = tex ? (*env)->GetDirectBufferAddress(env, tex) : NULL;
    if (px && (*env)->GetDirectBufferCapacity(env, tex) >= WIDTH * HEIGHT * 2) {
        uint16_t base = (uint16_t) (g.crc & 0xFFFF), stripe = (uint16_t) ~base;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                px[y * WIDTH + x] = ((x + y + g.frame) / 16) % 2 ? stripe : base;
            }
        }
        /* one box for each of the 12 keys of pad 1, white while pressed */
        for (int k = 0; k < 12; k++) {
            uint16_t color = (keys >> k) & 1 ? 0xFFFF : 0x0000;
            for (int y = 140; y < 154; y++) {
                for (int x = 6 + k * 19; x < 20 + k * 19; x++) px[y * WIDTH + x] = color;
            }
        }
        /* one red mark for each cheat in use */
        for (int i = 0; i < g.cheatCount && i < 24; i++) {
            for (int y = 4; y < 10; y++) {
                for (int x = 4 + i * 10; x < 12 + i * 10; x++) px[y * WIDTH + x] = 0xF800;
            }
        }
        result |= 1;
    }
    g.lastWritten = 0;
    if (g.sound && audio && samples > 0) {
        long bytes = (long) samples * CHANNELS * 2;
        if (bytes > audioCapacity) bytes = audioCapacity;
        memset(audio, 0, bytes);
        g.lastWritten = (int) bytes;
        result |= 2;
    }
    return result;
}

ENGINE(jint, doFrameDirect)(JNIEnv *env, jclass c, jint keys, jobject tex, jbyteArray audio, jint samples) {
    jbyte *buf = audio ? (*env)->GetByteArrayElements(env, audio, NULL) : NULL;
    int result = frame(env, keys, tex, buf, audio ? (*env)->GetArrayLength(env, audio) : 0, samples);
    if (buf) (*env)->ReleaseByteArrayElements(env, audio, buf, 0);
    return result;
}

ENGINE(jint, doFrameDirect2)(JNIEnv *env, jclass c, jint keys, jobject tex, jobject audio, jint samples) {
    return frame(env, keys, tex, audio ? (*env)->GetDirectBufferAddress(env, audio) : NULL,
                 audio ? (long) (*env)->GetDirectBufferCapacity(env, audio) : 0, samples);
}

/* RGB565 texture to the bitmap's ARGB pixels, through Bitmap.setPixels */
ENGINE(jboolean, convertTexBufToBitmap)(JNIEnv *env, jclass c, jobject tex, jobject bitmap) {
    uint16_t *px = tex ? (*env)->GetDirectBufferAddress(env, tex) : NULL;
    if (px == NULL || bitmap == NULL) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (w != WIDTH || h != HEIGHT) return JNI_FALSE;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < w * h; i++) {
        uint16_t p = px[i];
        int r = (p >> 11) & 0x1F, gr = (p >> 5) & 0x3F, b = p & 0x1F;
        argb[i] = (jint) (0xFF000000u | (r << 3 | r >> 2) << 16 | (gr << 2 | gr >> 4) << 8 | (b << 3 | b >> 2));
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

ENGINE(void, clearCheatCode)(JNIEnv *env, jclass c) { g.cheatCount = 0; }

static int checkCheat(JNIEnv *env, jstring code, int add) {
    if (code == NULL) return 0;
    const char *s = (*env)->GetStringUTFChars(env, code, NULL);
    int ok = validCheat(s);
    if (ok && add) {
        if (g.cheatCount < MAX_CHEATS) {
            snprintf(g.cheats[g.cheatCount], sizeof g.cheats[0], "%s", s);
            for (char *p = g.cheats[g.cheatCount]; *p; p++) *p = (char) toupper((unsigned char) *p);
            g.cheatCount++;
        } else {
            ok = 0;
        }
    }
    (*env)->ReleaseStringUTFChars(env, code, s);
    return ok;
}

ENGINE(jboolean, addCheatCode)(JNIEnv *env, jclass c, jstring code) { return checkCheat(env, code, 1); }
ENGINE(jboolean, isValidCheatCode)(JNIEnv *env, jclass c, jstring code) { return checkCheat(env, code, 0); }

/* State file: magic, ROM CRC, frame count and the battery RAM */
ENGINE(jboolean, saveState)(JNIEnv *env, jclass c, jstring fdPath) {
    int fd = parseFdPath(env, fdPath, NULL, 0);
    if (!g.opened || fd < 0) return JNI_FALSE;
    unsigned char head[16];
    uint32_t magic = STATE_MAGIC;
    memcpy(head, &magic, 4);
    memcpy(head + 4, &g.crc, 4);
    memcpy(head + 8, &g.frame, 8);
    if (ftruncate(fd, 0) != 0) return JNI_FALSE;
    return pwrite(fd, head, 16, 0) == 16 && pwrite(fd, g.sram, SRAM_SIZE, 16) == SRAM_SIZE;
}

ENGINE(jboolean, loadState)(JNIEnv *env, jclass c, jstring fdPath) {
    long size = 0;
    unsigned char *buf = readAll(parseFdPath(env, fdPath, NULL, 0), &size);
    uint32_t magic = 0, crc = 0;
    if (buf && size == 16 + SRAM_SIZE) {
        memcpy(&magic, buf, 4);
        memcpy(&crc, buf + 4, 4);
    }
    int ok = g.opened && magic == STATE_MAGIC && crc == g.crc;
    if (ok) {
        memcpy(&g.frame, buf + 8, 8);
        memcpy(g.sram, buf + 16, SRAM_SIZE);
    }
    free(buf);
    return ok;
}

ENGINE(void, flushSaveRAM)(JNIEnv *env, jclass c) {
    if (!g.opened) return;
    char file[1400];
    saveFilePath(file, sizeof file);
    FILE *f = fopen(file, "wb");
    if (f) {
        fwrite(g.sram, 1, SRAM_SIZE, f);
        fclose(f);
    }
}

/* ---- AudioEngine ---- */

#define AUDIO(type, name) JNIEXPORT type JNICALL Java_com_dormevex_audioengine_AudioEngine_##name
#define MAX_BUFFERS 32

static float stretch = 1.0f;
static struct {
    pthread_mutex_t lock;
    int open, playing, rate, channels, count, head, queued, volume;
    int sizes[MAX_BUFFERS];
    double played, last;  /* seconds played from the head buffer; clock at the last update */
} out = {PTHREAD_MUTEX_INITIALIZER};

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Buffers leave the queue as the time they take to play passes */
static void drain(void) {
    double t = now();
    if (out.playing) out.played += t - out.last;
    out.last = t;
    while (out.queued > 0) {
        double length = (double) out.sizes[out.head] / (out.rate * out.channels * 2);
        if (out.played < length) break;
        out.played -= length;
        out.head = (out.head + 1) % out.count;
        out.queued--;
    }
    if (out.queued == 0) out.played = 0;
}

AUDIO(void, audioStretchOpen)(JNIEnv *env, jclass c, jint channels, jint rate) { stretch = 1.0f; }
AUDIO(void, audioStretchClose)(JNIEnv *env, jclass c) { stretch = 1.0f; }
AUDIO(void, audioStretchSetStretch)(JNIEnv *env, jclass c, jfloat s) { stretch = s < 1.0f ? 1.0f : s; }

/* Lengthens 16-bit PCM by the stretch, interpolating between samples, as far as the buffer holds */
static int stretchPcm(int16_t *pcm, int channels, int size, long capacity) {
    int frames = size / (2 * channels);
    long outFrames = (long) (frames * stretch);
    if (outFrames * 2 * channels > capacity) outFrames = capacity / (2 * channels);
    if (frames < 2 || stretch == 1.0f) return size;
    int16_t *in = malloc((size_t) frames * channels * 2);
    memcpy(in, pcm, (size_t) frames * channels * 2);
    for (long i = 0; i < outFrames; i++) {
        double pos = i / (double) stretch;
        long i0 = (long) pos;
        if (i0 >= frames - 1) i0 = frames - 2;
        double f = pos - i0;
        if (f > 1.0) f = 1.0;
        for (int ch = 0; ch < channels; ch++) {
            pcm[i * channels + ch] = (int16_t) (in[i0 * channels + ch] * (1 - f) + in[(i0 + 1) * channels + ch] * f);
        }
    }
    free(in);
    return (int) (outFrames * 2 * channels);
}

AUDIO(jint, audioStretchProcess)(JNIEnv *env, jclass c, jint channels, jbyteArray buf, jint size) {
    jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
    int result = stretchPcm((int16_t *) p, channels, size, (*env)->GetArrayLength(env, buf));
    (*env)->ReleaseByteArrayElements(env, buf, p, 0);
    return result;
}

AUDIO(jint, audioStretchProcessDirect)(JNIEnv *env, jclass c, jint channels, jobject buf, jint size) {
    return stretchPcm((*env)->GetDirectBufferAddress(env, buf), channels, size, (long) (*env)->GetDirectBufferCapacity(env, buf));
}

AUDIO(jboolean, openOutput)(JNIEnv *env, jclass c, jint rate, jint channels, jint count) {
    if (rate <= 0 || channels <= 0 || count <= 0 || count > MAX_BUFFERS) return JNI_FALSE;
    pthread_mutex_lock(&out.lock);
    out.open = 1;
    out.playing = 0;
    out.rate = rate;
    out.channels = channels;
    out.count = count;
    out.head = out.queued = 0;
    out.played = 0;
    out.last = now();
    pthread_mutex_unlock(&out.lock);
    return JNI_TRUE;
}

AUDIO(void, closeOutput)(JNIEnv *env, jclass c) { out.open = 0; }

AUDIO(void, write)(JNIEnv *env, jclass c, jobject buf, jint size) {
    pthread_mutex_lock(&out.lock);
    drain();
    /* a full queue empties only while playing; paused, the buffer is dropped */
    while (out.open && out.playing && out.queued == out.count) {
        pthread_mutex_unlock(&out.lock);
        struct timespec ts = {0, 1000000};
        nanosleep(&ts, NULL);
        pthread_mutex_lock(&out.lock);
        drain();
    }
    if (out.open && out.queued < out.count) {
        out.sizes[(out.head + out.queued) % out.count] = size;
        out.queued++;
    }
    pthread_mutex_unlock(&out.lock);
}

static void setPlaying(int playing, int clear) {
    pthread_mutex_lock(&out.lock);
    drain();
    out.playing = playing;
    if (clear) out.queued = 0;
    pthread_mutex_unlock(&out.lock);
}

AUDIO(void, play)(JNIEnv *env, jclass c) { setPlaying(1, 0); }
AUDIO(void, pause)(JNIEnv *env, jclass c) { setPlaying(0, 0); }
AUDIO(void, stop)(JNIEnv *env, jclass c) { setPlaying(0, 1); }
AUDIO(void, flush)(JNIEnv *env, jclass c) { setPlaying(out.playing, 1); }
AUDIO(void, setVolume)(JNIEnv *env, jclass c, jint volume) { out.volume = volume; }

AUDIO(jint, getBufferingCount)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&out.lock);
    drain();
    int queued = out.queued;
    pthread_mutex_unlock(&out.lock);
    return queued;
}

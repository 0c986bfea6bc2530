/*
 * Stand-in for the maker's native codec SDK (codec_sdk.so) that VortexStreamGrabber loads through
 * JNA, over FFmpeg's libraries: opens any address FFmpeg opens (rtsp, http, a local file), decodes
 * it in its own thread, no faster than real time, and hands out the newest frame as NV12 (Y plane,
 * then interleaved UV, row stride = width, width and height made even). Each decoded frame is handed
 * out once. A seekable input (a file) is looped; any other input ends its thread at its end or error.
 * The stream and image callbacks are not called (the callers pass null). Booleans cross as int, as
 * JNA passes them (true = -1).
 */
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>
#include <pthread.h>
#include <stdbool.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint8_t *p; int w, h; } Pic;

typedef struct Decoder {
    char uuid[37];
    AVFormatContext *ic;
    AVCodecContext *dec;
    int vs;
    _Atomic int stop;
    pthread_t thread;
    pthread_mutex_t mx; /* guards frame and fresh */
    Pic frame, work;
    bool fresh;
    struct Decoder *next;
} Decoder;

static Decoder *decoders;
static pthread_mutex_t list_mx = PTHREAD_MUTEX_INITIALIZER;
static int logging;

#define LOG(...) do { if (logging) { fprintf(stderr, "codec_sdk: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

void enable_log(void) { logging = 1; av_log_set_level(AV_LOG_VERBOSE); }

int GetFormat(const char *fmt) { return fmt && strcmp(fmt, "nv12") == 0 ? AV_PIX_FMT_NV12 : -1; }

static int interrupted(void *d) { return ((Decoder *) d)->stop; }

static void free_decoder(Decoder *d) {
    avcodec_free_context(&d->dec);
    avformat_close_input(&d->ic);
    pthread_mutex_destroy(&d->mx);
    free(d->frame.p);
    free(d->work.p);
    free(d);
}

/* Scales the decoded frame into work, then swaps it in as the newest frame. */
static void publish(Decoder *d, AVFrame *f, struct SwsContext **sws) {
    int w = f->width & ~1, h = f->height & ~1;
    if (w <= 0 || h <= 0) return;
    if (d->work.w != w || d->work.h != h) {
        free(d->work.p);
        d->work = (Pic) {malloc((size_t) w * h * 3 / 2), w, h};
    }
    *sws = sws_getCachedContext(*sws, w, h, f->format, w, h, AV_PIX_FMT_NV12, SWS_BILINEAR, NULL, NULL, NULL);
    if (!*sws || !d->work.p) return;
    uint8_t *dst[4] = {d->work.p, d->work.p + (size_t) w * h};
    int lines[4] = {w, w};
    sws_scale(*sws, (const uint8_t *const *) f->data, f->linesize, 0, h, dst, lines);
    pthread_mutex_lock(&d->mx);
    Pic t = d->frame;
    d->frame = d->work;
    d->work = t;
    d->fresh = true;
    pthread_mutex_unlock(&d->mx);
}

static void *decode_loop(void *arg) {
    Decoder *d = arg;
    AVStream *st = d->ic->streams[d->vs];
    bool loop = d->ic->pb && (d->ic->pb->seekable & AVIO_SEEKABLE_NORMAL);
    AVPacket *pkt = av_packet_alloc();
    AVFrame *f = av_frame_alloc();
    struct SwsContext *sws = NULL;
    int64_t t0 = 0, pts0 = AV_NOPTS_VALUE;
    bool got = false; /* a frame came in this pass over the file */
    while (!d->stop) {
        int r = av_read_frame(d->ic, pkt);
        if (r == AVERROR_EOF && loop && got) {
            r = av_seek_frame(d->ic, d->vs, st->start_time == AV_NOPTS_VALUE ? 0 : st->start_time, AVSEEK_FLAG_BACKWARD);
            avcodec_flush_buffers(d->dec);
            pts0 = AV_NOPTS_VALUE;
            got = false;
            if (r >= 0) continue;
        }
        if (r < 0) {
            LOG("%s: input ended (%s)", d->uuid, av_err2str(r));
            break;
        }
        if (pkt->stream_index == d->vs && avcodec_send_packet(d->dec, pkt) >= 0) {
            while (!d->stop && avcodec_receive_frame(d->dec, f) >= 0) {
                int64_t pts = f->best_effort_timestamp;
                if (pts != AV_NOPTS_VALUE) { /* a file plays in real time, not faster */
                    if (pts0 == AV_NOPTS_VALUE) { pts0 = pts; t0 = av_gettime_relative(); }
                    int64_t wait = av_rescale_q(pts - pts0, st->time_base, AV_TIME_BASE_Q) - (av_gettime_relative() - t0);
                    if (wait > AV_TIME_BASE || wait < -AV_TIME_BASE) { pts0 = pts; t0 = av_gettime_relative(); wait = 0; }
                    for (; wait > 0 && !d->stop; wait -= 20000) av_usleep(wait < 20000 ? wait : 20000);
                }
                publish(d, f, &sws);
                got = true;
                av_frame_unref(f);
            }
        }
        av_packet_unref(pkt);
    }
    sws_freeContext(sws);
    av_frame_free(&f);
    av_packet_free(&pkt);
    return NULL;
}

/* Opens the address and starts decoding; writes the new decoder's UUID, or "" on failure. */
void GenerateDecoderAboutRTSP(char *uuid, const char *url, void *stream_handler, int all_frames) {
    uuid[0] = 0;
    if (!url) return;
    Decoder *d = calloc(1, sizeof(Decoder));
    AVDictionary *opts = NULL;
    const AVCodec *codec = NULL;
    pthread_mutex_init(&d->mx, NULL);
    d->ic = avformat_alloc_context();
    d->ic->interrupt_callback = (AVIOInterruptCB) {interrupted, d};
    av_dict_set(&opts, "rtsp_transport", "tcp", 0);
    av_dict_set(&opts, "timeout", "10000000", 0); /* rtsp / http / tcp socket timeout, 10 s */
    int r = avformat_open_input(&d->ic, url, NULL, &opts);
    av_dict_free(&opts);
    if (r >= 0) r = avformat_find_stream_info(d->ic, NULL);
    if (r >= 0) r = d->vs = av_find_best_stream(d->ic, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (r >= 0) r = (d->dec = avcodec_alloc_context3(codec)) ? 0 : AVERROR(ENOMEM);
    if (r >= 0) r = avcodec_parameters_to_context(d->dec, d->ic->streams[d->vs]->codecpar);
    if (r >= 0 && !all_frames) d->dec->skip_frame = AVDISCARD_NONKEY;
    if (r >= 0) r = avcodec_open2(d->dec, codec, NULL);
    if (r < 0) {
        LOG("open %s failed: %s", url, av_err2str(r));
        free_decoder(d);
        return;
    }
    unsigned char b[16];
    FILE *rnd = fopen("/dev/urandom", "rb");
    if (!rnd || fread(b, 1, 16, rnd) != 16) for (int i = 0; i < 16; i++) b[i] = rand();
    if (rnd) fclose(rnd);
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    snprintf(d->uuid, sizeof d->uuid, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    if (pthread_create(&d->thread, NULL, decode_loop, d) != 0) {
        free_decoder(d);
        return;
    }
    pthread_mutex_lock(&list_mx);
    d->next = decoders;
    decoders = d;
    pthread_mutex_unlock(&list_mx);
    LOG("%s: decoding %s", d->uuid, url);
    strcpy(uuid, d->uuid);
}

/* Callers hold list_mx. */
static Decoder **find(const char *uuid) {
    Decoder **p = &decoders;
    while (*p && strcmp((*p)->uuid, uuid) != 0) p = &(*p)->next;
    return p;
}

int ImageHandle(const char *uuid, int fmt, void *image_handler) {
    pthread_mutex_lock(&list_mx);
    int found = uuid && *find(uuid);
    pthread_mutex_unlock(&list_mx);
    return found && fmt == AV_PIX_FMT_NV12;
}

/* Hands out a copy of the newest frame not handed out yet; ReleaseFrameData frees it. */
int GetCurrentFrame(const char *uuid, int fmt, uint8_t **data, int *width, int *height) {
    int ok = 0;
    if (!uuid || fmt != AV_PIX_FMT_NV12) return false;
    pthread_mutex_lock(&list_mx);
    Decoder *d = *find(uuid);
    if (d) pthread_mutex_lock(&d->mx);
    pthread_mutex_unlock(&list_mx);
    if (!d) return false;
    if (d->fresh) {
        size_t n = (size_t) d->frame.w * d->frame.h * 3 / 2;
        if ((*data = malloc(n))) {
            memcpy(*data, d->frame.p, n);
            *width = d->frame.w;
            *height = d->frame.h;
            d->fresh = false;
            ok = 1;
        }
    }
    pthread_mutex_unlock(&d->mx);
    return ok;
}

void ReleaseFrameData(const char *uuid, int fmt, uint8_t **data) {
    if (data) {
        free(*data);
        *data = NULL;
    }
}

/* Stops the decoding thread, waits for it and frees the decoder; false for an unknown UUID. */
int DestroyDecoderByUUID(const char *uuid) {
    if (!uuid) return false;
    pthread_mutex_lock(&list_mx);
    Decoder **p = find(uuid), *d = *p;
    if (d) *p = d->next;
    pthread_mutex_unlock(&list_mx);
    if (!d) return 0;
    d->stop = 1;
    pthread_join(d->thread, NULL);
    pthread_mutex_lock(&d->mx); /* waits for a GetCurrentFrame still copying */
    pthread_mutex_unlock(&d->mx);
    free_decoder(d);
    LOG("%s: destroyed", uuid);
    return 1;
}

/*
 * gwr_native: the decoder behind RadioService's native methods. It opens a stream with FFmpeg
 * (http, mmsh and whatever else libavformat reads), decodes its audio stream and hands it on as
 * interleaved signed 16-bit PCM at the stream's rate, with one or two channels.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>

#define JNI(name) Java_com_dorlerio_service_RadioService_##name

static AVFormatContext *fmt;
static AVCodecContext *dec;
static SwrContext *swr;
static AVPacket *pkt;
static AVFrame *frame;
static int stream_index;
static int out_channels;

/* converted PCM that decodeStream has not handed on yet */
static uint8_t *pcm;
static int pcm_size, pcm_pos, pcm_len;

static void release(void)
{
	swr_free(&swr);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	av_freep(&pcm);
	pcm_size = pcm_pos = pcm_len = 0;
	out_channels = 0;
}

/*
 * 0 on success; -2 when the input can't be opened; -3 to -6 when it opens but holds no audio
 * that can be decoded (-3: the data is no stream FFmpeg knows).
 */
JNIEXPORT jint JNICALL JNI(initDecoder)(JNIEnv *env, jobject self, jstring jurl)
{
	AVDictionary *opts = NULL;
	AVChannelLayout out_layout;
	const AVCodec *codec = NULL;
	const char *url;
	int ret;

	release();
	av_log_set_level(AV_LOG_QUIET);
	avformat_network_init();

	av_dict_set(&opts, "rw_timeout", "5000000", 0);
	url = (*env)->GetStringUTFChars(env, jurl, NULL);
	ret = avformat_open_input(&fmt, url, NULL, &opts);
	(*env)->ReleaseStringUTFChars(env, jurl, url);
	av_dict_free(&opts);
	if (ret < 0) {
		return (AVERROR_INVALIDDATA == ret) ? -3 : -2;
	}

	if (avformat_find_stream_info(fmt, NULL) < 0) {
		release();
		return -3;
	}
	stream_index = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
	if (stream_index < 0) {
		release();
		return -4;
	}

	dec = avcodec_alloc_context3(codec);
	if (!dec || avcodec_parameters_to_context(dec, fmt->streams[stream_index]->codecpar) < 0
			|| avcodec_open2(dec, codec, NULL) < 0) {
		release();
		return -5;
	}
	if (AV_CHANNEL_ORDER_UNSPEC == dec->ch_layout.order) {
		av_channel_layout_default(&dec->ch_layout, dec->ch_layout.nb_channels);
	}

	out_channels = (dec->ch_layout.nb_channels > 1) ? 2 : 1;
	av_channel_layout_default(&out_layout, out_channels);
	if (swr_alloc_set_opts2(&swr, &out_layout, AV_SAMPLE_FMT_S16, dec->sample_rate,
			&dec->ch_layout, dec->sample_fmt, dec->sample_rate, 0, NULL) < 0 || swr_init(swr) < 0) {
		release();
		return -6;
	}

	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	return 0;
}

/* Decodes the next frame into pcm; a negative number at the end of the stream or on an error. */
static int decode_frame(void)
{
	int ret, samples;

	while (AVERROR(EAGAIN) == (ret = avcodec_receive_frame(dec, frame))) {
		if ((ret = av_read_frame(fmt, pkt)) < 0) {
			return ret;
		}
		if (pkt->stream_index == stream_index) {
			/* a damaged packet is skipped; the stream goes on */
			avcodec_send_packet(dec, pkt);
		}
		av_packet_unref(pkt);
	}
	if (ret < 0) {
		return ret;
	}

	samples = swr_get_out_samples(swr, frame->nb_samples);
	if (samples * out_channels * 2 > pcm_size) {
		av_freep(&pcm);
		pcm_size = samples * out_channels * 2;
		pcm = av_malloc(pcm_size);
	}
	samples = swr_convert(swr, &pcm, samples, (const uint8_t **) frame->extended_data,
			frame->nb_samples);
	av_frame_unref(frame);
	if (samples < 0) {
		return samples;
	}

	pcm_pos = 0;
	pcm_len = samples * out_channels * 2;
	return pcm_len;
}

JNIEXPORT jint JNICALL JNI(decodeStream)(JNIEnv *env, jobject self, jbyteArray buff, jint size)
{
	int ret, n;

	if (!dec) {
		return -1;
	}
	while (pcm_pos == pcm_len) {
		if ((ret = decode_frame()) < 0) {
			return ret;
		}
	}

	n = pcm_len - pcm_pos;
	if (n > size) {
		n = size;
	}
	(*env)->SetByteArrayRegion(env, buff, 0, n, (const jbyte *) pcm + pcm_pos);
	pcm_pos += n;
	return n;
}

JNIEXPORT jint JNICALL JNI(getSampleRate)(JNIEnv *env, jobject self)
{
	return dec ? dec->sample_rate : 0;
}

JNIEXPORT jint JNICALL JNI(getChannelsNumber)(JNIEnv *env, jobject self)
{
	return out_channels;
}

JNIEXPORT jint JNICALL JNI(getSampleFormat)(JNIEnv *env, jobject self)
{
	return dec ? dec->sample_fmt : -1;
}

JNIEXPORT jint JNICALL JNI(destroyDecoder)(JNIEnv *env, jobject self)
{
	release();
	return 0;
}

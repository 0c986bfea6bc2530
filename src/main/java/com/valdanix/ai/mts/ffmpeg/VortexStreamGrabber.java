/*
 * Wraps a native decoding library, loaded through JNA, to pull frames from one stream address and
 * return them as Java images. The constructor creates a decoder and blocks until a first frame can
 * be read or 30 seconds pass. After that, callers poll grabImage for the newest frame, and close
 * destroys the decoder. The decoder UUID string returned by the library is the one handle passed
 * to every later native call. Each frame arrives as NV12 bytes and is converted through OpenCV to
 * BGR, then to a BufferedImage.
 */
package com.valdanix.ai.mts.ffmpeg;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.opencv.core.CvType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * @description 视频流抓取器
 */
public class VortexStreamGrabber {

    private static final Logger log = LoggerFactory.getLogger(VortexStreamGrabber.class);

    private String channelId;
    private String streamAddress;
    private boolean useKeyFrame;
    private boolean enableLog;

    /**
     * Decoder handle stored by start; grabImage and close pass it to the library, so neither works
     * until start has set it.
     */
    private String uuid;


    /**
     * The Boolean arguments are unboxed into primitive fields, so null for either throws a
     * NullPointerException. Construction returns only after start has read a first frame, so it
     * can block for about 30 seconds.
     */
    public VortexStreamGrabber(String channelId, String streamAddress, Boolean useKeyFrame, Boolean enableLog) throws Exception {
        this.channelId = channelId;
        this.streamAddress = streamAddress;
        this.useKeyFrame = useKeyFrame;
        this.enableLog = enableLog;
        this.start();
        log.trace("start succeed, channelId[{}] decoderUUID[{}]", this.channelId, uuid);
    }

    /**
     * 生成decoder
     *
     * @throws Exception
     */
    private void start() throws Exception {
        // enable log first if needed
        if (enableLog) {
            VideoSDK.INSTANCE.enable_log();
        }
        Memory memory = new Memory(VideoSDK.UUID_LENGTH + 1); // extra 1 byte for null-terminator '\0'
        long initStart = System.currentTimeMillis();
        // The library writes the decoder UUID into the buffer. The flag is the inverse of
        // useKeyFrame, so useKeyFrame=true passes false.
        VideoSDK.INSTANCE.GenerateDecoderAboutRTSP(memory, streamAddress, null, !useKeyFrame);
        String uuid = memory.getString(0, "utf-8");
        // A blank UUID means no decoder exists; Assert throws IllegalArgumentException and there
        // is nothing to destroy.
        Assert.isTrue(StringUtils.isNotBlank(uuid), "获取解码器uuid失败");
        this.uuid = uuid;
        // Registers the NV12 format with no callback, so frames are fetched only by polling
        // GetCurrentFrame. On failure the decoder is destroyed before the assertion throws.
        boolean r = VideoSDK.INSTANCE.ImageHandle(this.uuid, VideoSDK.IMAGE_FORMAT, null);
        if (!r) {
            VideoSDK.INSTANCE.DestroyDecoderByUUID(this.uuid);
        }
        Assert.isTrue(r, "设置解码器图片处理回调函数失败, decoderUUID=" + this.uuid);
        // Frees the UUID buffer by its native address and zeroes the address held by the Memory
        // object; the UUID is already held as a Java String.
        Native.free(Pointer.nativeValue(memory));
        Pointer.nativeValue(memory, 0);
        log.trace(">>>>> start channelId[{}] decoderUUID[{}] streamAddress[{}], init cost[{}]", channelId, this.uuid, streamAddress, System.currentTimeMillis() - initStart);
        // get frame data test
        long grabStart = System.currentTimeMillis();
        // Retries every 50 ms for up to 30 000 ms, because a grab can fail until the first frame
        // has been decoded. The first successful grab returns, and its image is discarded.
        while (System.currentTimeMillis() - grabStart < 30000) {
            try {
                grabImage();
                return;
            } catch (Exception e) {
                log.trace(">>>>> start channelId[{}] decoderUUID[{}] streamAddress[{}], grabImage failed[{}]", channelId, this.uuid, streamAddress, e.getMessage());
                TimeUnit.MILLISECONDS.sleep(50);
            }
        }
        // After the timeout the decoder is destroyed before throwing. If close fails its own
        // assertion, that exception is thrown instead.
        this.close();
        throw new Exception("30秒内未抓到图片, decoderUUID=" + this.uuid);
    }

    /**
     * 抓取图片
     *
     * @return
     */
    public BufferedImage grabImage() {
        PointerByReference referenceData = new PointerByReference();
        IntByReference referenceWidth = new IntByReference();
        IntByReference referenceHeight = new IntByReference();
        long start = System.currentTimeMillis();
        boolean r = VideoSDK.INSTANCE.GetCurrentFrame(uuid, VideoSDK.IMAGE_FORMAT, referenceData, referenceWidth, referenceHeight);
        log.trace(">>>>> grabImage channelId[{}] decoderUUID[{}] streamAddress[{}] cost[{}]", channelId, uuid, streamAddress, System.currentTimeMillis() - start);
        Assert.isTrue(r, "抓取当前帧失败");
        int width = referenceWidth.getValue();
        int height = referenceHeight.getValue();
        // NV12 holds a full-height luma plane followed by a half-height interleaved chroma plane,
        // giving height*3/2 rows. For 1920x1080 that is 1620 rows and 1920*1620*1 = 3 110 400
        // bytes.
        int nv12Height = height * 3 / 2;
        int nv12DataSize = width * nv12Height * VideoSDK.NV12_PIXEL_DATA_SIZE;
        ByteBuffer frameDataBuffer = referenceData.getValue().getByteBuffer(0, nv12DataSize);
        // The single-channel Mat views those rows with a row step equal to width. cvtColor turns
        // it into a width x height three-channel BGR Mat.
        Mat nv12Mat = new Mat(nv12Height, width, CvType.CV_8UC1, new org.bytedeco.javacpp.Pointer(frameDataBuffer), width);
        Mat mat = new Mat();
        opencv_imgproc.cvtColor(nv12Mat, mat, opencv_imgproc.COLOR_YUV2BGR_NV12);
        BufferedImage bufferedImage;
        try (OpenCVFrameConverter.ToOrgOpenCvCoreMat converter = new OpenCVFrameConverter.ToOrgOpenCvCoreMat();
             Frame frame = converter.convert(mat);
             Java2DFrameConverter java2DConverter = new Java2DFrameConverter();) {
            bufferedImage = java2DConverter.convert(frame);
        }
        log.trace("grabImage succeed, channelId[{}] decoderUUID[{}] width[{}] height[{}]", channelId, uuid, width, height);
        // The SDK frame buffer is released only after conversion, because nv12Mat reads from it.
        VideoSDK.INSTANCE.ReleaseFrameData(uuid, VideoSDK.IMAGE_FORMAT, referenceData);
        nv12Mat.release();
        mat.release();
        // Frees the native memory behind the width and height references and zeroes their stored
        // addresses.
        Native.free(Pointer.nativeValue(referenceWidth.getPointer()));
        Pointer.nativeValue(referenceWidth.getPointer(), 0);
        Native.free(Pointer.nativeValue(referenceHeight.getPointer()));
        Pointer.nativeValue(referenceHeight.getPointer(), 0);
        return bufferedImage;
    }

    /**
     * 销毁解码器
     */
    public void close() {
        long start = System.currentTimeMillis();
        // A false result throws IllegalArgumentException, after the timing has been logged.
        boolean r = VideoSDK.INSTANCE.DestroyDecoderByUUID(uuid);
        log.trace(">>>>> close channelId[{}] decoderUUID[{}] streamAddress[{}] cost[{}]", channelId, uuid, streamAddress, System.currentTimeMillis() - start);
        Assert.isTrue(r, "销毁解码器失败, decoderUUID=" + uuid);
    }

    public interface VideoSDK extends Library {

        /**
         * Picks the library path by operating system, with 64-bit x86 builds for Windows and Linux
         * only. Any other system throws, which during interface initialization surfaces as an
         * ExceptionInInitializerError.
         */
        static VideoSDK loadLibrary() {
            String resourcePath = "";
            if (Platform.isWindows()) {
                resourcePath = "/windows-x86_64/codec_sdk.dll";
            } else if (Platform.isLinux()) {
                resourcePath = "/linux-x86_64/codec_sdk.so";
            } else {
                throw new UnsupportedOperationException("Unsupported operating system: " + System.getProperty("os.name"));
            }
            return Native.load(resourcePath, VideoSDK.class);
        }

        VideoSDK INSTANCE = loadLibrary();

        int UUID_LENGTH = 36;

        interface StreamHandler extends Callback {

            void invoke(PointerByReference pointerByReference, int dataByteSize);
        }

        interface ImageHandler extends Callback {

            void invoke(PointerByReference pointerByReference, int width, int height);
        }

        void enable_log();

        /**
         * 根据图片格式名称获取其在SDK中的格式值
         */
        int GetFormat(String fmt);

        /**
         * 生成RTSP / ffmpeg拉流解码器
         *
         * @param uuidMemory    解码器UUID
         * @param rtsp_url      地址
         * @param streamHandler 流处理回调函数
         * @param flag          解码规则标志
         */
        void GenerateDecoderAboutRTSP(Pointer uuidMemory, String rtsp_url, StreamHandler streamHandler, boolean flag);

        /**
         * 设置解码图片数据处理回调函数
         *
         * @param uuid         UUID字符串
         * @param fmtValue     格式
         * @param imageHandler 处理图片回调函数
         */
        boolean ImageHandle(String uuid, int fmtValue, ImageHandler imageHandler);

        /**
         * 主动获取当前最新一帧图片数据
         *
         * @param uuid          UUID字符串
         * @param fmtValue      格式
         * @param frameData     图片数据指针
         * @param frameWidth    图片宽度
         * @param frameHeight   图片高度
         * @return true表示获取图片数据成功 false表示获取图片数据失败
         */
        boolean GetCurrentFrame(String uuid, int fmtValue, PointerByReference frameData, IntByReference frameWidth, IntByReference frameHeight);

        /**
         * 手动释放非整型值形参内存
         */
        void ReleaseFrameData(String uuid, int fmtValue, PointerByReference frameData);

        /**
         * 销毁解码器
         */
        boolean DestroyDecoderByUUID(String uuid);

        String NV12 = "nv12";
        int NV12_PIXEL_DATA_SIZE = 1;

        /**
         * Resolved once at interface initialization. It must follow INSTANCE, because fields are
         * initialized in declaration order. Every native call in this class passes this value as
         * the frame format.
         */
        int IMAGE_FORMAT = VideoSDK.INSTANCE.GetFormat(NV12);
    }

    public String getChannelId() {
        return channelId;
    }

    public String getStreamAddress() {
        return streamAddress;
    }

    public boolean isUseKeyFrame() {
        return useKeyFrame;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public String getUuid() {
        return uuid;
    }
}

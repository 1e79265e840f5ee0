/*
 * Supplies a picture's generated file name, Base64 data and display width and height, each looked
 * up by URL. The first lookup of a URL resolves it through the thread's URIResolver and reads the
 * whole stream into a PictureInfo. A URL that gives no data is stored as null, and the getters
 * then return null for it. startThreadProcessing must run on the same thread before any getter,
 * since getPictureInfo reads that thread's map and resolver.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.Base64;
import com.cydevia.core.util.Rectangle;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.usdp.persistence.document.impl.word.AttachmentUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * The whole picture is read into memory via {@link URIResolver}.
 * Picture infos are cached per thread between {@link #startThreadProcessing(URIResolver)}
 * and {@link #finishThreadProcessing()}.
 */
public class PictureTool {
    /**
     * Shared by all threads; each generated name takes the next value, so no two infos in the
     * process get the same number.
     */
    private static final AtomicLong counter = new AtomicLong();

    /**
     * Both thread-locals are set by startThreadProcessing and cleared by finishThreadProcessing;
     * getPictureInfo needs both to be set.
     */
    private static ThreadLocal<URIResolver> threadUriResolver = new ThreadLocal<URIResolver>();
    private static ThreadLocal<Map<String, PictureInfo>> threadPictureInfos = new ThreadLocal<Map<String, PictureInfo>>();

    public static void startThreadProcessing(URIResolver uriResolver) {
        threadUriResolver.set(uriResolver);
        threadPictureInfos.set(new HashMap<String, PictureInfo>());
    }

    public static void finishThreadProcessing() {
        threadUriResolver.set(null);
        threadPictureInfos.set(null);
    }
    
    public static String getHeight(String url) {
        PictureInfo pictureInfo = getPictureInfo(url);
        return (pictureInfo != null) ? pictureInfo.getHeight() : null;
    }
    
    public static String getWidth(String url) {
        PictureInfo pictureInfo = getPictureInfo(url);
        return (pictureInfo != null) ? pictureInfo.getWidth() : null;
    }

    public static String getPictureName(String url) throws TransformerException, IOException {
        PictureInfo pictureInfo = getPictureInfo(url);
        return (pictureInfo != null) ? pictureInfo.getName() : null;
    }

    public static String getBase64Data(String url) throws TransformerException, IOException {
        PictureInfo pictureInfo = getPictureInfo(url);
        // The stored bytes are encoded again on every call; nothing caches the Base64 text.
        return (pictureInfo != null) ? Base64.encodeBytes(pictureInfo.getData()) : null;
    }
    
    private static PictureInfo getPictureInfo(String url) {
        Map<String, PictureInfo> pictureInfos = threadPictureInfos.get();
        PictureInfo pictureInfo = pictureInfos.get(url);
        // containsKey is used rather than a null check, so a URL that failed and was stored as
        // null is not resolved again on this thread.
        if (!pictureInfos.containsKey(url)) {
            try {
                URIResolver uriResolver = threadUriResolver.get();
                // The resolver's result is cast to StreamSource; any other Source type fails the
                // cast and is logged and stored as null, like other read errors.
                StreamSource source = (StreamSource) uriResolver.resolve(url, null);
                byte[] data = null;
                if (source != null) {
                    data = StreamUtils.suckStreamThenClose(source.getInputStream());
                    if (data != null) {
                        pictureInfo = new PictureInfo(url, data);
                    }
                }                
            } catch (Exception e) {
                Logger.getLogger(PictureTool.class).error("Failed to read picture info: " + url, e);
            }
            pictureInfos.put(url, pictureInfo);
        }
        return pictureInfo;
    }
    
    private static class PictureInfo {
        private String url;
        private byte[] data;
        private String name;
        private Rectangle shape;
        
        /**
         * Pictures wider than this many pixels are scaled to this width with scaleToWidth.
         */
        private final static int MAX_WIDTH = 620;
        /**
         * Used when the image cannot be decoded, so width and height then both read as "200.0px".
         */
        private final static Rectangle DEFAULT_SHAPE = Rectangle.create(200.0, 200.0);
                
        public PictureInfo(String url, byte[] data) {
            this.url = url;
            this.data = data;
        }

        /**
         * The name is the counter plus the extension taken from the URL without its query, or from
         * the attachmentName parameter when there is one. For example, "img/a.png?v=2" with counter
         * at 7 gives "7.png", "workitemimg:/p/d.doc?attachmentName=a.png" gives "7.png", and a file
         * name with no dot gives "7". The name is computed once per info, so the same URL keeps the
         * same name within a run.
         */
        public String getName() {
            if (name == null) {
                String baseUrl = url;
                int idx = url.indexOf('?');
                // attachmentName is checked before the query is cut off, and everything after the
                // last '=' is taken, whichever parameter that '=' belongs to.
                if (url.contains("attachmentName=")) {
                    baseUrl = url.substring(url.lastIndexOf('=') + 1);
                } else if (idx >= 0) {
                    baseUrl = url.substring(0, idx);
                }
                idx = baseUrl.lastIndexOf('.');
                String suffix = "";
                // The dot counts only when it comes after the last '/', so "a.b/c" gives no
                // suffix: its dot is at 1 and its slash at 3.
                if (idx > baseUrl.lastIndexOf('/')) {
                    suffix = baseUrl.substring(idx);
                }
                name = counter.incrementAndGet() + suffix;
            }
            return name;
        }

        public String getWidth() {
            return formatSize(getShape().width);
        }
        
        public String getHeight() {
            return formatSize(getShape().height);
        }

        /**
         * Decoded once on first use and kept, so width and height share a single decode.
         */
        private Rectangle getShape() {
            if (shape == null) {
                shape = getShape(data);
            }
            return shape;
        }

        /**
         * Rounds half up to one decimal, starting from the double's shortest decimal text: 412.35
         * gives "412.4px", and a whole 200 gives "200.0px".
         */
        private static String formatSize(double d) {
            BigDecimal bd = new BigDecimal(Double.toString(d));
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            return bd.doubleValue() + "px";
        }
        
        private static Rectangle getShape(byte[] binData) {
            try {                
                // ImageIO.read returns null when no reader knows the format; the getWidth call on
                // that null is caught below like any other failure, giving DEFAULT_SHAPE.
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(binData));
                Rectangle rect = Rectangle.create(img.getWidth(), img.getHeight());
                if (rect.width > MAX_WIDTH) {
                    rect = rect.scaleToWidth(MAX_WIDTH);
                }
                return rect;
            } catch (Exception e) {
                Logger.getLogger(AttachmentUtils.class).error("Failed to determine image size", e);
                return DEFAULT_SHAPE;
            }
        }
        
        public byte[] getData() {
            return data;
        }        
    }
}

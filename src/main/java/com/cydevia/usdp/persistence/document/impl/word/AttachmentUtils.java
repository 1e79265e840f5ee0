/*
 * Builds WordprocessingML picture paragraphs that embed image bytes as Base64 in a w:binData
 * element, and reads such embedded data back. createPictureElement measures the image, fills a
 * MessageFormat template with caption, data, size and a counter-prefixed name, and parses the
 * result into an Element. getAttachmentIds and getBinData scan w:binData elements through an
 * INodeDelegate and identify each one by the last path segment of its w:name.
 */
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.core.util.Base64;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.Rectangle;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * Class encapsulates logic of the work with word attachments
 *
 */
public class AttachmentUtils {

    /**
     * Static, so the sequence continues across every picture created in the JVM and prefixes the
     * embedded name.
     */
    private static long counter = 0;

    /**
     * Images wider than this many pixels are scaled down to it, while height alone is never
     * capped.
     */
    private static final int MAX_WIDTH = 620;
    private static final Rectangle DEFAULT_SHAPE = Rectangle.create(200, 200);

    private static final String BINDATA_NAME = "w:name";
    private static final String W_BINDATA_ELEMENT = "w:binData";

    /**
     * Placeholders: {0} caption, {1} Base64 data, {2} width and {3} height in px, {4} the name
     * shared by w:name and the imagedata src, which is how the shape finds its data.
     */
    private static String TEMPLATE_PAR = "<w:p><w:pPr><w:rPr><w:lang w:val=\"EN-US\"/></w:rPr></w:pPr><w:r><w:rPr><w:lang w:val=\"EN-US\"/></w:rPr><w:pict><v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\"/><w:binData w:name=\"wordml://{4}\">{1}</w:binData><v:shape id=\"_x0000_i1029\" type=\"_x0000_t75\" style=\"width:{2}px;height:{3}px\"><v:imagedata src=\"wordml://{4}\" o:title=\"\"/></v:shape></w:pict></w:r><w:r><w:rPr><w:br w:type=\"text-wrapping\" w:clear=\"all\"/></w:rPr></w:r><w:r><w:t>{0}</w:t></w:r><w:r><w:rPr><w:br w:type=\"text-wrapping\" w:clear=\"all\"/></w:rPr></w:r><w:r><w:rPr><w:br w:type=\"text-wrapping\" w:clear=\"all\"/></w:rPr></w:r></w:p>";

    public static Element createPictureParagraph(String imageName, byte[] binData) {
        return createPictureElement(TEMPLATE_PAR, imageName, binData);
    }

    public static Element createPictureElement(String pattern, String imageName, byte[] binData) {
        counter++; // the counter to generate unique ids
        Rectangle rect = getShape(binData);
        String width = formatSize(rect.width);
        String height = formatSize(rect.height);
        String bindata = Base64.encodeBytes(binData);
        String newParStr = MessageFormat.format(pattern, EscapeChars.forXML(imageName),
                bindata, width, height, EscapeChars.forXML(counter +imageName));
        try {
            return DOMHelper.parseElement(newParStr);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String formatSize(double size) {
        // Rounds the decimal string form to one place, so 123.45 yields "123.5" and 200 yields
        // "200.0".
        BigDecimal bd = new BigDecimal(Double.toString(size));
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return String.valueOf(bd.doubleValue());
    }

    private static Rectangle getShape(byte[] binData) {
        try {
            // ImageIO.read returns null for unrecognized formats, and the NullPointerException
            // that follows falls into the catch and yields DEFAULT_SHAPE.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(binData));
            Rectangle rect = Rectangle.create(img.getWidth(), img.getHeight());
            if (rect.width > MAX_WIDTH)
                rect = rect.scaleToWidth(MAX_WIDTH);
            return rect;
        } catch (Exception e) {
            Logger.getLogger(AttachmentUtils.class).error("Failed to determine image size", e);
            return DEFAULT_SHAPE;
        }
    }

    /**
     * Names come back in document order, duplicates included.
     */
    public static String[] getAttachmentIds(INodeDelegate node, Object element) {
        Collection attachments = new LinkedList();
        for (Iterator binDataIt = node.getElementsByTagName(element, W_BINDATA_ELEMENT).iterator(); binDataIt.hasNext();) {
            Object binData = binDataIt.next();
            String name = getAttachmentName(node, binData);
            attachments.add(name);
        }
        return (String[]) attachments.toArray(new String[attachments.size()]);
    }

    public static byte[] getBinData(INodeDelegate node, Object element, String name) {
        for (Iterator binDataIt = node.getElementsByTagName(element, W_BINDATA_ELEMENT).iterator(); binDataIt.hasNext();) {
            Object binData = binDataIt.next();

            String aname = getAttachmentName(node, binData);
            // The first match wins, and null is returned when no name matches.
            if (aname.equals(name)) {
                String dataStr = node.getContainedText(binData, false);
                return Base64.decode(dataStr);
            }
        }
        return null;
    }

    private static String getAttachmentName(INodeDelegate node, Object binData) {
        String aname = node.getAttribute(binData, BINDATA_NAME);
        int idx = aname.lastIndexOf("/");
        if (idx != -1)
            aname = aname.substring(idx + 1);
        return aname;
    }

}

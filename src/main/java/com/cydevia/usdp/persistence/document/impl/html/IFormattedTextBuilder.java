package com.cydevia.usdp.persistence.document.impl.html;

import com.cydevia.core.util.graphics.Color;

/**
 * Receives formatted text as nested on/off pairs. Each call with on set to true is later matched
 * by the same call with on set to false and the same value.
 */
public interface IFormattedTextBuilder {

    /**
     * Adds a plain text block without any style info
     */
    public void text(String content);

    /**
     * Starts or stops a bold text block
     * @param on true or false
     * @param bold whether the text is bold
     */
    public void fontWeight(boolean on, boolean bold);

    /**
     * Starts or stops an italic text block
     *
     * @see #fontWeight(boolean, boolean)
     */
    public void fontStyle(boolean on, boolean italic);

    /**
     * Starts or stops a block of text with the style <code>text-decoration: underline</code>
     * @param on true or false
     * @param underlined whether the text is underlined
     */
    public void textDecoration(boolean on, boolean underlined);

    /**
     * Starts or stops a font color
     * @param on true or false
     * @param color the font color
     */
    public void fontColor(boolean on, Color color);

    /**
     * Starts or stops a block with the given font-family
     * @param on
     * @param family
     */
    public void fontFamily(boolean on, String family);

    /**
     * Starts or stops a paragraph
     * @param on
     */
    public void paragraph(boolean on);

    /**
     * href is passed on both the opening and the closing call.
     */
    public void anchor(boolean on, String href);

    public void list(boolean on);
    public void listItem(boolean on);
    /**
     * Unpaired: emitted once for each br element.
     */
    public void newLine();
}

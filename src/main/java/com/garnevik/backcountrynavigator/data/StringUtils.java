package com.garnevik.backcountrynavigator.data;

/**
 * Text helpers for the XML exporters.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Wraps text in a CDATA section, so markup in names and descriptions is kept as text. A "]]>"
     * inside the text is split over two sections, because it would end the first one.
     */
    public static String stringAsCData(String text) {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }
}

/*
 * Builds an XML string in memory by driving Android's XmlSerializer into a StringWriter through
 * chainable calls that each return the builder. An exception from setup or from any serializer
 * call clears the shared valid flag and is not passed on. Later calls still run, but toString then
 * yields an empty string. Callers must follow the serializer's order: attributes go directly after
 * startTag, and each startTag needs its endTag before toString, which only flushes.
 */
package com.nornevo.android.crypto;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class XmlBuilder {

    // -------------------------------------------
    // Variables
    // -------------------------------------------

    private XmlSerializer serializer;
    private StringWriter writer;

    // false once the serializer could not be set up or any call to it has failed
    private boolean valid;

    // -------------------------------------------
    // Constructors
    // -------------------------------------------

    public XmlBuilder() {
        this(false);
    }

    /**
     * With addDocuementHead true, writes an XML declaration for UTF-8 with standalone set to true
     * before any content.
     */
    public XmlBuilder(boolean addDocuementHead) {
        try {
            valid = true;
            writer = new StringWriter();
            serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            if (addDocuementHead) {
                serializer.startDocument("UTF-8", true);
            }

        } catch (IOException e) {
            valid = false;
        }
    }

    public XmlBuilder endTag(String name) {
        try {
            serializer.endTag("",name);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            valid = false;
        }
        return this;
    }

    /**
     * Must come right after startTag, before any text or child element; otherwise the serializer
     * throws and the builder is marked invalid.
     */
    public XmlBuilder addAttribute(String name, String value) {
        try {
            serializer .attribute("", name, value);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            valid = false;
        }
        return this;
    }

    public XmlBuilder startTag(String name) {
        try {
            serializer.startTag("", name);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            valid = false;
        }
        return this;
    }

    public XmlBuilder addText(String value) {
        try {
            serializer.text(value);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            valid = false;
        }
        return this;
    }

    /**
     * Writes a whole element, so addElement("a", "b") adds <a>b</a>; a failure partway can leave
     * the tag open and marks the builder invalid.
     */
    public XmlBuilder addElement(String tagName, String value) {
        try {
            serializer.startTag("", tagName).text(value).endTag("", tagName);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            valid = false;
        }
        return this;
    }

    /**
     * Closing a StringWriter has no effect, so toString still returns the text afterwards.
     */
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes pending output and returns all text written so far, or an empty string once any step
     * has failed, including this flush.
     */
    @Override
    public String toString() {
        if (valid) {
            try {
                serializer.flush();
                return writer.toString();
            } catch (IOException e) {
                valid = false;
            }
        }
        return "";
    }
}

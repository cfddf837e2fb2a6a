/*
 * Abstract base for importers that read XML through a pull parser. A caller supplies the database
 * at construction and sets the parser and an ImportListener; subclasses implement importFile.
 */
package com.garnevik.backcountrynavigator.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * Base class for XML-based file importers.
 *
 */

public abstract class FileImporter
{
    /**
     * This class never assigns these bounds or bounded, so they stay null and false unless set
     * elsewhere.
     */
    public Double minlat,minlon,maxlat,maxlon;
    XmlPullParser parser;
    ImportListener iListener;
    public boolean bounded=false;
    BCNMapDatabase bdb;

    public FileImporter(BCNMapDatabase db)
    {
        this.bdb=db;
    }

    public ImportListener getIListener() {
        return iListener;
    }
    public void setIListener(ImportListener IL) {
        this.iListener = IL;
    }

    public XmlPullParser getParser() {
        return parser;
    }

    public void setParser(XmlPullParser parser) {
        this.parser = parser;
    }

    /**
     * The base class never sets parser, so it is null here unless setParser was called first.
     */
    public abstract void importFile() throws XmlPullParserException, IOException;


}

package com.garnevik.backcountrynavigator.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Takes the KML document out of a KMZ (zip) archive: doc.kml, or else the first .kml entry.
 */
public class KMZExtractor {

    private ZipInputStream zis;

    public KMZExtractor() {
    }

    /**
     * Reads the archive and returns its KML document. The document is kept in memory, so the
     * returned stream stays readable after closeResources.
     *
     * @throws IOException when the archive can't be read or holds no .kml entry
     */
    public InputStream extractKML(InputStream kmz) throws IOException {
        zis = new ZipInputStream(kmz);
        byte[] kml = null;
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String name = entry.getName().toLowerCase();
            if (!entry.isDirectory() && name.endsWith(".kml")) {
                boolean isDoc = name.equals("doc.kml") || name.endsWith("/doc.kml");
                if (kml == null || isDoc) {
                    kml = readEntry(zis);
                    if (isDoc)
                        break;
                }
            }
        }
        if (kml == null)
            throw new IOException("No KML document in the KMZ file");
        return new ByteArrayInputStream(kml);
    }

    private static byte[] readEntry(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public void closeResources() {
        try {
            if (zis != null)
                zis.close();
        } catch (IOException e) {
            // nothing left to read from it
        }
        zis = null;
    }
}

/*
 * Part of the stub server: a replacement for the web sites that offer mapsforge map styles as
 * links MapStyleImportActivity opens (its scheme stands for http). /mapstyles/<name>.xml is a
 * small render theme with a style menu, /mapstyles/<name>.zip a zip holding <name>.xml, and any
 * other name a plain text file, which is not a theme.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StyleHandler implements HttpHandler {
    public static final String PATH = "/mapstyles/";

    static final String THEME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#F4F0E0\">\n"
            + "  <stylemenu id=\"stub\" defaultvalue=\"outdoor\" defaultlang=\"en\">\n"
            + "    <layer id=\"water\" enabled=\"true\"><name lang=\"en\" value=\"Water\"/><cat id=\"water\"/></layer>\n"
            + "    <layer id=\"outdoor\" visible=\"true\"><name lang=\"en\" value=\"Outdoor\"/><cat id=\"roads\"/><overlay id=\"water\"/></layer>\n"
            + "  </stylemenu>\n"
            + "  <rule cat=\"water\" e=\"way\" k=\"natural\" v=\"water\"><area fill=\"#4080D0\"/></rule>\n"
            + "  <rule cat=\"roads\" e=\"way\" k=\"highway\" v=\"*\"><line stroke=\"#806040\" stroke-width=\"2\"/></rule>\n"
            + "</rendertheme>\n";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        if (name.endsWith(".xml")) {
            StubServer.send(ex, 200, "text/xml", THEME.getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(name.substring(0, name.length() - 4) + ".xml"));
                zip.write(THEME.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            StubServer.send(ex, 200, "application/zip", bytes.toByteArray());
        } else {
            StubServer.send(ex, 200, "text/plain", ("just text, no map style: " + name).getBytes(StandardCharsets.UTF_8));
        }
    }
}

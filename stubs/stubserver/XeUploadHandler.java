/*
 * Stub server handler standing in for the BCNav XE upload service (XeAPIService.uploadTrip,
 * POST <base>/bcnavxe/upload): a multipart form with the parts file (the trip's KML file), trekName,
 * trekFolder, hash and username. It knows one user, "hiker" with the hash "c0ffee42": for it and
 * a non-empty KML file it keeps the upload and answers 200 {"payload":{"trip_id":"<n>"}}; anything
 * else gets 400/401 {"responseText":"..."}, the fields ExportFileActivity reads.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XeUploadHandler implements HttpHandler {
    static final String USER = "hiker";
    static final String HASH = "c0ffee42";

    /** One kept upload: the form's text fields, the file's name and content. */
    public static class Upload {
        public final Map<String, String> fields;
        public final String fileName;
        public final String fileContent;

        Upload(Map<String, String> fields, String fileName, String fileContent) {
            this.fields = fields;
            this.fileName = fileName;
            this.fileContent = fileContent;
        }
    }

    private static final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

    /** The uploads accepted so far, oldest first. */
    public static List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!"POST".equals(ex.getRequestMethod()) || m == null || !m.find()) {
            answer(ex, 400, "{\"responseText\":\"multipart form expected\"}");
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> fields = new HashMap<>();
        String fileName = null, fileContent = null;
        // Parts are separated by "--boundary"; each has headers, a blank line, then its content.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(m.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0)
                continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            content = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find())
                continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.group(1).equals("file") && file.find()) {
                fileName = file.group(1);
                fileContent = content;
            } else {
                fields.put(name.group(1), content);
            }
        }
        if (!USER.equals(fields.get("username")) || !HASH.equals(fields.get("hash"))) {
            answer(ex, 401, "{\"responseText\":\"unknown user or hash\"}");
            return;
        }
        if (fileContent == null || !fileContent.contains("<kml") || isEmpty(fields.get("trekName"))
                || isEmpty(fields.get("trekFolder"))) {
            answer(ex, 400, "{\"responseText\":\"a KML file, trekName and trekFolder are needed\"}");
            return;
        }
        uploads.add(new Upload(fields, fileName, fileContent));
        answer(ex, 200, "{\"payload\":{\"trip_id\":\"" + (1000 + uploads.size()) + "\"}}");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        StubServer.send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}

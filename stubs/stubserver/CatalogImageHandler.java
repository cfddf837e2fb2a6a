/*
 * Part of the stub server: a replacement for the image host of the map source catalogue
 * (firebase-database.json names the images; the app asks for thumbnails under /thumb/ and
 * banners under /images/). Each .png or .jpg name gets a drawn picture: a colour made from the
 * name, with the name written on it; thumbnails are 192 pixels square, banners 600 x 282.
 * Other names are 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class CatalogImageHandler implements HttpHandler {
    public static final String[] PATHS = {"/thumb/", "/images/"};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String format = name.endsWith(".png") ? "png" : name.endsWith(".jpg") ? "jpg" : null;
        if (format == null) {
            StubServer.send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean banner = path.startsWith("/images/");
        BufferedImage img = new BufferedImage(banner ? 600 : 192, banner ? 282 : 192, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.4f, 0.9f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(name, 10, img.getHeight() / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        StubServer.send(ex, 200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }
}

/*
 * Part of the stub server: a replacement for the online tile servers the map sources name (e.g.
 * tile.openstreetmap.org/{z}/{x}/{y}.png). Any path ending in /z/x/y.png (or .jpg) gets a drawn
 * 256-pixel tile: a colour made from z, x and y, a border and "z/x/y" written on it, so every tile
 * differs. Tiles outside the world's grid at that level are 404, as on a real tile server.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileHandler implements HttpHandler {
    static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.(png|jpg|jpeg)$");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = TILE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StubServer.send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        if (z > 22 || x >= (1 << z) || y >= (1 << z)) {
            StubServer.send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String format = m.group(4).equals("png") ? "png" : "jpg";
        StubServer.send(ex, 200, "image/" + (format.equals("png") ? "png" : "jpeg"), draw(z, x, y, format));
    }

    static byte[] draw(int z, int x, int y, String format) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Light colours, so neighbouring tiles differ and the text stays readable
        g.setColor(Color.getHSBColor(((x * 7 + y * 13 + z * 3) % 24) / 24f, 0.35f, 0.95f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(z + "/" + x + "/" + y, 20, 136);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}

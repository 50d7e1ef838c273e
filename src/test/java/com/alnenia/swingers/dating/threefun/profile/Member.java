/*
 * Registers a user on the server with its own session cookie, applies any /user/update fields, and
 * sends later requests as that user through post. upload sends a generated JPEG as the multipart
 * part "file" with the same cookie. jpeg and jpegFile make single-colour images of a given size,
 * in memory or on disk.
 */
package com.alnenia.swingers.dating.threefun.profile;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.quavimex.android.utils.MD5Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** A user set up straight on the stand-in server, with its own session; and small helpers. */
final class Member {
    static final String PASSWORD = "secret123";
    final String email;
    final String id;
    /**
     * A one-element holder passed to every AppRun.post, so the callee can fill in the session;
     * upload sends cookie[0] as the Cookie header, so it needs the constructor to have run.
     */
    final String[] cookie = new String[1];

    /** Registered, then given the /user/update fields (name/value pairs). */
    Member(String name, int gender, String birthday, String... update) throws IOException {
        email = AppRun.newEmail(name.toLowerCase());
        // The password goes out as the 32-character MD5 hex of PASSWORD, while the tests log in
        // with PASSWORD in plain text.
        String reply = AppRun.post("/user/register", cookie, "email", email, "password", MD5Util.get32MD5String(PASSWORD),
                "username", name, "gender", String.valueOf(gender), "birthday", birthday);
        id = JSON.parseObject(reply).getString("usr_id");
        // update holds name, value pairs, for example "about_me", "Hello there"; with none the
        // call is skipped.
        if (update.length > 0) post("/user/update", update);
    }

    String post(String path, String... fields) throws IOException {
        return AppRun.post(path, cookie, fields);
    }

    /** Uploads a made-up JPEG as the app does (multipart part "file"); returns the reply. */
    String upload(String path) throws IOException {
        // The base URL comes from the threefun.api.url property, defaulting to port 8080 on
        // localhost; a path starting with a slash replaces the base's own path when resolved.
        URI api = URI.create(System.getProperty("threefun.api.url", "http://127.0.0.1:8080/"));
        HttpURLConnection c = (HttpURLConnection) api.resolve(path).toURL().openConnection();
        // nanoTime makes a boundary that is unlikely to appear inside the JPEG bytes.
        String boundary = "b" + System.nanoTime();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookie[0]);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            // The body is the opening boundary, the part headers, a blank line, the image bytes
            // and then the closing boundary, which ends in two dashes.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(jpeg(64, 48));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an error status, so a refused upload fails the
        // calling test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static byte[] jpeg(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A random colour gives each image different bytes.
        g.setColor(new Color((int) (Math.random() * 0xffffff)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }

    static File jpegFile(File file, int w, int h) throws IOException {
        // mkdirs makes any missing folders; if they can't be made, Files.write throws.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), jpeg(w, h));
        return file;
    }

}

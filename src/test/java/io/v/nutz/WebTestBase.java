/*
 * Every test class extends this base. startApp brings the program up at most once per JVM, guarded
 * by the static dao. The helpers then post forms as a user and decode the answers as JSON, HTML,
 * Pagination rows or zip entries. JUnit runs this superclass @BeforeClass before each subclass's
 * own, so dao is set by the time a subclass clears its tables.
 */
package io.v.nutz;

import io.v.nutz.stubs.FtpStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.Files;
import org.nutz.lang.Streams;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program once per run (FTP stand-in, then the NutzBoot app against MariaDB)
 * and calls its handlers over HTTP as a signed-in user.
 */
public abstract class WebTestBase {
    protected static final String P = "http://127.0.0.1:8080/platform/wakeshome";
    /**
     * Sign-in names; send derives each password by appending 123.
     */
    protected static final String ADMIN = "admin", TEACHER = "teacher";
    /**
     * Shared by all subclasses, and also the flag that the app is already running.
     */
    protected static Dao dao;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startApp() throws Exception {
        if (dao == null) {
            FtpStandIn.start();
            NbApp app = new NbApp(MainLauncher.class);
            // A failed start stops here rather than leaving dao null for every later test.
            if (!app.execute()) {
                throw new IllegalStateException("the program did not start");
            }
            // The app's own Dao, so rows that tests insert or check are the ones the handlers see.
            dao = app.getAppContext().getIoc().get(Dao.class);
        }
    }

    protected static void clear(String... tables) {
        for (String table : tables) {
            dao.clear(table);
        }
    }

    /** POSTs form fields (name, value, ...) as the user (null: not signed in). */
    protected static HttpResponse<byte[]> send(String user, String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // fields come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        // Only values are URL-encoded, e.g. ("mobile","1 1") gives mobile=1+1, so names must need
        // no encoding.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(P + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (user != null) {
            // For example, admin signs in as admin:admin123, Base64-encoded.
            String password = user + "123";
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
        }
        // The body is kept as bytes, so the same call serves JSON, HTML, docx and zip answers.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    protected static NutMap post(String user, String path, String... fields) throws Exception {
        return Json.fromJson(NutMap.class, new String(send(user, path, fields).body(), StandardCharsets.UTF_8));
    }

    protected static String page(String user, String path) throws Exception {
        return new String(send(user, path).body(), StandardCharsets.UTF_8);
    }

    protected static NutMap data(NutMap result) {
        return result.getAs("data", NutMap.class);
    }

    /** The rows of a Pagination answer. */
    protected static List<NutMap> rows(NutMap result) {
        return data(result).getList("list", NutMap.class);
    }

    protected static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Directories are skipped, and entries keep their zip order.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    // Reading to the end yields only the current entry, since ZipInputStream
                    // reports the end at each entry boundary.
                    entries.put(entry.getName(), Streams.readBytes(in));
                }
            }
        }
        return entries;
    }

    /** Puts a file into the FTP stand-in's folder and answers its Sys_file JSON. */
    protected static String ftpFile(String id, String name, String content) {
        // The file is written under ftp-root at the same /t/id path that the JSON gives as
        // filepath, so the two must agree.
        Files.write(new File("ftp-root/t/" + id), content);
        return Json.toJson(new NutMap("id", id).setv("filename", name).setv("filepath", "/t/" + id));
    }
}

/*
 * Stand-in for the WebStart web server and the CSIP data-handler service that the bootloader
 * downloads from. One local HTTP server answers from a folder of plain files (stubs/server/www):
 *   /wepstart/...                               the files under www/wepstart; "${server}" in a .jnlp
 *                                               becomes this server's address, and a .jnlp goes
 *                                               gzip-encoded to a client that accepts gzip
 *   /csip-weps-dataHandler/d/dataHandler/1.1    GET: the data version (www/dataHandler/version.txt);
 *                                               POST: listAllPackages, listPackageFiles, getPackageFile,
 *                                               for the packages www/dataHandler/<type>/<mode>/<folder>/<file>
 *   /csip-weps-dataHandler/q/<package>/<file>   the package files
 * A folder whose name ends in .zip or .jar is served as that archive, built at start; a .java file
 * in it is compiled first.
 *
 * Usage: StandInServer PORT [FOLDER]   (FOLDER defaults to stubs/server/www)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import csip.utils.JSONUtils;

public class StandInServer {

    public static final String DATA_HANDLER = "/csip-weps-dataHandler/d/dataHandler/1.1";
    public static final String PACKAGE_FILES = "/csip-weps-dataHandler/q/";

    private final Path root;
    private final Path dataDir;
    private final Map<Path, byte[]> archives = new HashMap<>();
    private final HttpServer server;

    public StandInServer(int port, Path folder) throws IOException {
        root = folder.toAbsolutePath().normalize();
        dataDir = root.resolve("dataHandler");
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path dir : paths.filter(StandInServer::isArchiveFolder).collect(Collectors.toList())) {
                archives.put(dir, zipFolder(dir));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wepstart/", ex -> serve(ex, root.resolve(ex.getRequestURI().getRawPath().substring(1))));
        server.createContext(PACKAGE_FILES,
                ex -> serve(ex, dataDir.resolve(ex.getRequestURI().getRawPath().substring(PACKAGE_FILES.length()))));
        server.createContext(DATA_HANDLER, this::dataHandler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/server/www");
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), folder);
        System.out.println("Serving " + server.root + " at http://localhost:" + server.getPort());
    }

    private static boolean isArchiveFolder(Path path) {
        String name = path.getFileName().toString();
        return Files.isDirectory(path) && (name.endsWith(".zip") || name.endsWith(".jar"));
    }

    private static byte[] zipFolder(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addFolder(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addFolder(ZipOutputStream zip, Path dir, String prefix) throws IOException {
        for (Path path : list(dir)) {
            String name = prefix + path.getFileName();
            if (isArchiveFolder(path)) {
                addEntry(zip, name, zipFolder(path));
            } else if (Files.isDirectory(path)) {
                addFolder(zip, path, name + "/");
            } else if (name.endsWith(".java")) {
                Path classes = Files.createTempDirectory("stand-in-classes");
                if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), path.toString()) != 0) {
                    throw new IOException("Unable to compile " + path);
                }
                addFolder(zip, classes, prefix);
                FileUtils.deleteDirectory(classes.toFile());
            } else {
                addEntry(zip, name, Files.readAllBytes(path));
            }
        }
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.sorted().collect(Collectors.toList());
        }
    }

    private static long lastModified(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            return paths.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    private static String address(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private void serve(HttpExchange exchange, Path file) throws IOException {
        byte[] content = archives.get(file);
        if (content == null && file.toString().endsWith(".jnlp") && Files.isRegularFile(file)) {
            content = Files.readString(file).replace("${server}", address(exchange)).getBytes(StandardCharsets.UTF_8);
            // as a web server that compresses its text files, gzip for a client that accepts it
            String encodings = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (encodings != null && encodings.contains("gzip")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                    gzip.write(content);
                }
                content = bytes.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
        }
        if (content == null && !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found: " + exchange.getRequestURI());
            return;
        }
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(lastModified(file)).atZone(ZoneOffset.UTC));
        exchange.getResponseHeaders().set("Last-Modified", date);
        exchange.sendResponseHeaders(200, content != null ? content.length : Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            if (content != null) {
                out.write(content);
            } else {
                Files.copy(file, out);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private void dataHandler(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String version = Files.readString(dataDir.resolve("version.txt")).trim();
                answer = new JSONObject().put("metainfo", new JSONObject().put("status", "Finished")
                        .put("version", "WEPS-DataHandler 1.1, data version:" + version));
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = dataRequest(JSONUtils.preprocess(request.getJSONArray("parameter")), address(exchange));
            }
        } catch (JSONException | IOException ex) {
            answer = failed(ex.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, answer.toString());
    }

    private JSONObject dataRequest(Map<String, JSONObject> params, String address) throws JSONException, IOException {
        String request = params.get("dataRequest").getString("value");
        JSONArray value = new JSONArray();
        if (request.equals("listAllPackages")) {
            for (Path type : list(dataDir)) {
                for (Path mode : Files.isDirectory(type) ? list(type) : List.<Path>of()) {
                    String packageName = type.getFileName() + "/" + mode.getFileName();
                    value.put(new JSONObject().put("packageName", packageName).put("resourceID", packageName));
                }
            }
            return result(new JSONObject().put("name", "packages").put("value", value));
        }
        String packageId = params.get("packageId").getString("value");
        Path packageDir = dataDir.resolve(packageId);
        if (packageId.isEmpty() || !Files.isDirectory(packageDir)) {
            return failed("Unknown package: " + packageId);
        }
        if (request.equals("listPackageFiles")) {
            for (Path folder : list(packageDir)) {
                for (Path file : list(folder)) {
                    value.put(new JSONObject().put("name", "file").put("value", folder.getFileName() + "/" + file.getFileName()));
                }
            }
            return result(new JSONObject().put("name", "files").put("value", value));
        }
        if (request.equals("getPackageFile")) {
            String fileName = params.get("fileName").getString("value");
            if (!Files.exists(packageDir.resolve(fileName))) {
                return failed("Unknown file: " + fileName);
            }
            String url = address + PACKAGE_FILES + packageId + "/" + fileName;
            return result(new JSONObject().put("name", new File(fileName).getName()).put("value", url));
        }
        return failed("Unknown dataRequest: " + request);
    }

    private static JSONObject result(JSONObject entry) throws JSONException {
        return new JSONObject().put("metainfo", new JSONObject().put("status", "Finished"))
                .put("result", new JSONArray().put(entry));
    }

    private static JSONObject failed(String error) {
        try {
            return new JSONObject().put("metainfo", new JSONObject().put("status", "Failed").put("error", error));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

// Stand-in for the Google Drive server (Drive v3 REST), which cannot be reached here: a small
// HTTP server on loopback (NanoHTTPD) that keeps the files in a local folder (<id>.json for the
// metadata, <id>.bin for the bytes) and answers the calls the app's drive.DriveHelper makes, so
// the real Drive client (google-api-services-drive) talks to it:
//   GET  /drive/v3/files?q=...              list; q holds clauses joined by "and":
//                                           'ID' in parents, name = '...', mimeType = / != '...',
//                                           trashed = false
//   POST /drive/v3/files                    create from JSON metadata (a folder)
//   POST /upload/drive/v3/files             upload, uploadType=multipart (metadata + bytes) or media
//   GET  /drive/v3/files/ID                 metadata; with alt=media the bytes (the client asks
//                                           for those under /download/drive/v3/files/ID)
// "root" is the id of My Drive. Every call needs "Authorization: Bearer <token>" (401 without);
// request bodies may come chunked and gzip-encoded, as the client sends them. Errors are answered
// in Drive's JSON error form. A run starts it and points the client at it through the system
// property DriveHelper.ROOT_URL_PROPERTY ("drive.root.url") = getRootUrl().
package drive.server;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers Drive v3 file calls from a folder on disk. It loads every saved metadata file when
 * constructed, and writes each new file's metadata and bytes before adding it to the in-memory map
 * that list and get calls read. Unlike Drive, it has no trash, updates or deletes, no paging and
 * no field selection, so each list returns every match with its full metadata.
 */
public class DriveServer extends NanoHTTPD {

    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final File dir;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();

    /** Serves the files kept in dir (made if missing) on a free loopback port once started. */
    public DriveServer(File dir) throws IOException {
        super("localhost", 0);
        this.dir = dir;
        dir.mkdirs();
        File[] kept = dir.listFiles((d, name) -> name.endsWith(".json"));
        for (File f : kept) {
            JsonObject meta = JsonParser.parseString(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            files.put(meta.get("id").getAsString(), meta);
        }
    }

    public String getRootUrl() {
        return "http://localhost:" + getListeningPort() + "/";
    }

    /** The bytes kept for a file, or null when there is no such file. */
    public synchronized byte[] getContent(String id) throws IOException {
        File f = new File(dir, id + ".bin");
        return files.containsKey(id) && f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The files whose metadata match q (the list call's filter). */
    public synchronized List<JsonObject> query(String q) {
        List<String> tokens = tokenize(q == null ? "" : q);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject meta : files.values()) {
            if (matches(meta, tokens)) {
                found.add(meta);
            }
        }
        return found;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            byte[] body = readBody(session);
            String auth = session.getHeaders().get("authorization");
            // Any non-empty bearer token passes here, whereas Drive rejects tokens it did not
            // issue or that have expired.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                return error(Response.Status.UNAUTHORIZED, "Login Required.");
            }
            String uri = session.getUri();
            Map<String, String> params = session.getParms();
            boolean get = session.getMethod() == Method.GET;
            boolean post = session.getMethod() == Method.POST;
            // The fields and pageSize parameters are ignored and no nextPageToken is sent, unlike
            // Drive, which pages results and by default returns only kind, id, name and mimeType
            // for each file.
            if (uri.equals("/drive/v3/files") && get) {
                JsonArray list = new JsonArray();
                for (JsonObject meta : query(params.get("q"))) {
                    list.add(meta);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("kind", "drive#fileList");
                answer.add("files", list);
                return json(answer);
            }
            if (uri.equals("/drive/v3/files") && post) {
                return json(create(parse(body), null, null));
            }
            if (uri.equals("/upload/drive/v3/files") && post) {
                return upload(params.get("uploadType"), session.getHeaders().get("content-type"), body);
            }
            if (uri.startsWith("/download/")) {
                uri = uri.substring("/download".length());
            }
            // The alias "root" is not a stored file here, so asking for its metadata gives 404,
            // whereas Drive answers with the My Drive folder.
            if (uri.startsWith("/drive/v3/files/") && get) {
                String id = uri.substring("/drive/v3/files/".length());
                JsonObject meta;
                synchronized (this) {
                    meta = files.get(id);
                }
                if (meta == null) {
                    return error(Response.Status.NOT_FOUND, "File not found: " + id + ".");
                }
                if (!"media".equals(params.get("alt"))) {
                    return json(meta);
                }
                File content = new File(dir, id + ".bin");
                if (!content.exists()) {
                    return error(Response.Status.FORBIDDEN, "Only files with binary content can be downloaded.");
                }
                return newFixedLengthResponse(Response.Status.OK, meta.get("mimeType").getAsString(),
                        new FileInputStream(content), content.length());
            }
            return error(Response.Status.NOT_FOUND, "Not Found");
        } catch (IllegalArgumentException | IllegalStateException e) {
            return error(Response.Status.BAD_REQUEST, "Invalid Value: " + e.getMessage());
        } catch (IOException e) {
            return error(Response.Status.INTERNAL_ERROR, e.toString());
        }
    }

    private Response upload(String uploadType, String contentType, byte[] body) throws IOException {
        if ("media".equals(uploadType)) {
            return json(create(new JsonObject(), body, contentType));
        }
        // Resumable uploads, which Drive accepts, end here as a 400 error.
        if (!"multipart".equals(uploadType) || contentType == null || !contentType.contains("boundary=")) {
            throw new IllegalArgumentException("uploadType " + uploadType);
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        List<String> partTypes = new ArrayList<>();
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            int start = at + mark.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, mark, headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new IllegalArgumentException("multipart body");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            String type = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            int end = next - 2; // the CRLF before the next boundary
            byte[] part = new byte[end - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, part, 0, part.length);
            parts.add(part);
            partTypes.add(type);
            at = next;
        }
        if (parts.size() != 2) {
            throw new IllegalArgumentException("multipart needs metadata and media");
        }
        return json(create(parse(parts.get(0)), parts.get(1), partTypes.get(1)));
    }

    private synchronized JsonObject create(JsonObject meta, byte[] content, String contentType) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        // Only name, mimeType and parents are taken from the request metadata, whereas Drive also
        // keeps fields such as description or appProperties.
        file.addProperty("name", meta.has("name") ? meta.get("name").getAsString() : "Untitled");
        String mime = meta.has("mimeType") ? meta.get("mimeType").getAsString()
                : contentType != null ? contentType : "application/octet-stream";
        file.addProperty("mimeType", mime);
        JsonArray parents = new JsonArray();
        if (meta.has("parents")) {
            for (JsonElement parent : meta.getAsJsonArray("parents")) {
                String parentId = parent.getAsString();
                JsonObject folder = files.get(parentId);
                if (!parentId.equals("root") && (folder == null || !FOLDER_MIME.equals(folder.get("mimeType").getAsString()))) {
                    throw new IllegalArgumentException("parent " + parentId);
                }
                parents.add(parentId);
            }
        } else {
            parents.add("root");
        }
        file.add("parents", parents);
        file.addProperty("createdTime", new DateTime(new Date(), TimeZone.getTimeZone("UTC")).toStringRfc3339());
        if (!FOLDER_MIME.equals(mime)) {
            byte[] bytes = content == null ? new byte[0] : content;
            Files.write(new File(dir, id + ".bin").toPath(), bytes);
            file.addProperty("size", String.valueOf(bytes.length));
        }
        Files.write(new File(dir, id + ".json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        files.put(id, file);
        return file;
    }

    /** Splits q into words and quoted values; a quoted value keeps its opening quote as a mark. */
    private static List<String> tokenize(String q) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder("'");
                i++;
                while (i < q.length() && q.charAt(i) != '\'') {
                    if (q.charAt(i) == '\\') {
                        i++;
                    }
                    value.append(q.charAt(i++));
                }
                if (i++ >= q.length()) {
                    throw new IllegalArgumentException("unclosed quote in q");
                }
                tokens.add(value.toString());
            } else {
                int j = i;
                while (j < q.length() && !Character.isWhitespace(q.charAt(j)) && q.charAt(j) != '\'') {
                    j++;
                }
                tokens.add(q.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }

    private static boolean matches(JsonObject meta, List<String> tokens) {
        boolean all = true;
        for (int i = 0; i < tokens.size(); i += 4) {
            // Clauses can only be joined by "and"; Drive's "or", "not", parentheses and operators
            // such as contains fail here with 400.
            if (i + 2 >= tokens.size() || (i + 3 < tokens.size() && !tokens.get(i + 3).equals("and"))) {
                throw new IllegalArgumentException("q");
            }
            String left = tokens.get(i), op = tokens.get(i + 1), right = tokens.get(i + 2);
            if (op.equals("in") && right.equals("parents") && left.startsWith("'")) {
                boolean in = false;
                for (JsonElement parent : meta.getAsJsonArray("parents")) {
                    in |= parent.getAsString().equals(left.substring(1));
                }
                all &= in;
            } else if ((op.equals("=") || op.equals("!=")) && (left.equals("name") || left.equals("mimeType") || left.equals("trashed"))) {
                // Every file counts as not trashed, so "trashed = true" matches nothing, while
                // Drive keeps a real trashed flag per file.
                String value = left.equals("trashed") ? "false" : meta.get(left).getAsString();
                String wanted = right.startsWith("'") ? right.substring(1) : right;
                all &= value.equals(wanted) == op.equals("=");
            } else {
                throw new IllegalArgumentException("q clause " + left + " " + op + " " + right);
            }
        }
        return all;
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        Map<String, String> headers = session.getHeaders();
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            DataInputStream data = new DataInputStream(in);
            while (true) {
                String line = readLine(in);
                int size = Integer.parseInt(line.split(";")[0].trim(), 16);
                if (size == 0) {
                    while (!readLine(in).isEmpty()) {
                        // trailers
                    }
                    break;
                }
                byte[] chunk = new byte[size];
                data.readFully(chunk);
                out.write(chunk);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            byte[] bytes = new byte[Integer.parseInt(headers.get("content-length").trim())];
            new DataInputStream(in).readFully(bytes);
            out.write(bytes);
        }
        byte[] body = out.toByteArray();
        if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            try (GZIPInputStream gzip = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = gzip.read(buf)) != -1) {
                    plain.write(buf, 0, n);
                }
            }
            body = plain.toByteArray();
        }
        return body;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject parse(byte[] json) {
        return json.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Response json(JsonObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", body.toString());
    }

    private static Response error(Response.Status status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status.getRequestStatus());
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", body.toString());
    }
}

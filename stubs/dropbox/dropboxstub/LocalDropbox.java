/*
 * Serves every call from the local folder, and its list cursor is a readable "offset:path" string
 * in place of the service's opaque one.
 */
package dropboxstub;

import com.dropbox.core.http.HttpRequestor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Dropbox API service (api.dropboxapi.com, content.dropboxapi.com), which can't be
 * had here. It is the Dropbox SDK's HttpRequestor, so the SDK's own client sends its requests here
 * instead of to the network, and it answers them from the files kept in a local folder: upload,
 * download, list_folder (+continue), delete_v2 and auth/token/revoke, with the service's error
 * bodies for a missing path (409) and a refused access token (401).
 */
public class LocalDropbox extends HttpRequestor {

    /** Entries per list_folder page: small, so a client must follow has_more as the service asks. */
    private static final int PAGE = 2;

    private final File root;
    private final Set<String> tokens = new HashSet<>();
    private final Set<String> expired = new HashSet<>();

    public LocalDropbox(File root) {
        this.root = root;
    }

    /** A new access token for the account, as the sign-in hands it out. */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    /** Every token handed out so far expires. */
    public void expireTokens() {
        expired.addAll(tokens);
        tokens.clear();
    }

    /** The local file behind a Dropbox path. */
    public File file(String path) {
        return new File(root, path);
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("GET " + url + " is not served here");
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("PUT " + url + " is not served here");
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            public OutputStream getBody() { return body; }
            public void close() { }
            public void abort() { }
            public Response finish() throws IOException {
                try {
                    return serve(new URL(url).getPath(), headers, body.toByteArray());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private synchronized Response serve(String route, Iterable<Header> headers, byte[] body)
            throws IOException, JSONException {
        String token = null;
        String arg = new String(body, StandardCharsets.UTF_8);
        for (Header h : headers) {
            if (h.getKey().equalsIgnoreCase("Authorization")) token = h.getValue().replaceFirst("^Bearer ", "");
            if (h.getKey().equalsIgnoreCase("Dropbox-API-Arg")) arg = h.getValue();
        }
        if (!tokens.contains(token)) {
            return error(401, expired.contains(token) ? "expired_access_token" : "invalid_access_token", null);
        }
        if (route.equals("/2/auth/token/revoke")) {
            tokens.remove(token);
            return json(200, "null");
        }
        JSONObject args = new JSONObject(arg);
        if (route.equals("/2/files/list_folder/continue")) {
            String[] cursor = args.getString("cursor").split(":", 2);
            return list(cursor[1], Integer.parseInt(cursor[0]));
        }
        String path = args.getString("path");
        File f = file(path);
        switch (route) {
            case "/2/files/upload":
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                return json(200, meta(f, path).toString());
            case "/2/files/list_folder":
                // Options such as recursive are ignored here, and a path naming a file gives
                // not_found, where the service answers not_folder.
                return f.isDirectory() ? list(path, 0) : error(409, "path", "not_found");
            case "/2/files/download":
                // A folder path gives not_found here, where the service answers not_file.
                if (!f.isFile()) return error(409, "path", "not_found");
                return new Response(200, new ByteArrayInputStream(Files.readAllBytes(f.toPath())),
                        Collections.singletonMap("Dropbox-API-Result", Collections.singletonList(meta(f, path).toString())));
            case "/2/files/delete_v2":
                if (!f.exists()) return error(409, "path_lookup", "not_found");
                JSONObject deleted = meta(f, path);
                // Only a file or an empty folder is removed here, while the service deletes a
                // folder together with its contents.
                f.delete();
                return json(200, new JSONObject().put("metadata", deleted).toString());
            default:
                return json(400, "Unknown API function: " + route);
        }
    }

    /** One page of a folder's entries, in name order, from the given offset. */
    private Response list(String path, int from) throws JSONException {
        String[] names = file(path).list();
        Arrays.sort(names);
        JSONArray entries = new JSONArray();
        int to = Math.min(names.length, from + PAGE);
        for (int i = from; i < to; i++) {
            entries.put(meta(file(path + "/" + names[i]), path + "/" + names[i]));
        }
        return json(200, new JSONObject().put("entries", entries).put("cursor", to + ":" + path)
                .put("has_more", to < names.length).toString());
    }

    private static JSONObject meta(File f, String path) throws JSONException {
        JSONObject m = new JSONObject().put(".tag", f.isDirectory() ? "folder" : "file").put("name", f.getName())
                .put("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()))
                .put("path_lower", path.toLowerCase()).put("path_display", path);
        if (f.isFile()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = iso.format(new Date(f.lastModified()));
            // File metadata here has no content_hash, which the service includes, and both times
            // are the local file's modification time.
            m.put("client_modified", date).put("server_modified", date)
                    .put("rev", String.format("%016x", f.lastModified())).put("size", f.length());
        }
        return m;
    }

    /** The service's error body: {"error_summary": "...", "error": {".tag": tag[, tag: {".tag": sub}]}}. */
    private static Response error(int status, String tag, String sub) throws JSONException {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (sub != null) error.put(tag, new JSONObject().put(".tag", sub));
        String summary = tag + "/" + (sub == null ? "" : sub + "/");
        return json(status, new JSONObject().put("error_summary", summary).put("error", error).toString());
    }

    private static Response json(int status, String text) {
        return new Response(status, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                Collections.singletonMap("Content-Type", Collections.singletonList("application/json")));
    }
}

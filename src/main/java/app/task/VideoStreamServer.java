/*
 * Serves files from the app directory over local HTTP with NanoHTTPD, reading every byte through
 * XorInputStream. serve parses request bodies for PUT and POST, then sends every method to
 * serveFile. serveFile resolves the request URI under the app directory, rejects paths that leave
 * it, and answers either a byte range as 206 video/mp4 with a Content-Range header or the whole
 * file as 200 with a MIME type from its extension. It returns null when the path is rejected or
 * the file cannot be opened.
 */
package app.task;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.util.AppLog;
import app.util.StorageUtils;
import app.util.StorageUtils.XorInputStream;
import fi.iki.elonen.NanoHTTPD;

public class VideoStreamServer extends NanoHTTPD {

    public VideoStreamServer(String hostname, int port) {
        super(hostname, port);
    }

    private Response serveFile(IHTTPSession request){
        String uri = request.getUri();
        AppLog.logError("getResponse", "url =" + uri);
        String appDirPath = StorageUtils.getAppDirectory().getPath();
        // The request URI, such as /v/clip.mp4, is joined to the app directory path.
        File file = new File(appDirPath, uri);
        // Canonical paths resolve segments like .., so a URI such as /../other resolves outside
        // the directory and is rejected.
        if (!isInsideDirectory(new File(appDirPath, ""), file)) {
            AppLog.logError("getResponse", "path outside app directory =" + uri);
            return null;
        }

        long size = file.length();
        Map<String,String> headers = request.getHeaders();
        // NanoHTTPD stores header names in lower case, so the lower-case key matches any casing
        // the client sent.
        if(headers.containsKey("range")){
            String range = headers.get("range");
            // Parses a single bytes=start-end range that has a start offset. Example: bytes=100-
            // gives start 100 and end size-1, while bytes=100-199 gives end 199.
            long start = Long.parseLong(range.substring(range.indexOf("=") + 1, range.indexOf("-")));
            long end = file.length() - 1;
            AppLog.logError("getResponse", " range = " + range);
            // The end is read only when characters follow the dash; otherwise it stays at the last
            // byte.
            if (range.indexOf("-") < range.length() - 1) {
                end = Long.parseLong(range.substring(range.indexOf("-") + 1));
            }
            FileInputStream fileInputStream;
            InputStream inputStream;
            try {
                fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            try {
                // Skipping to start before wrapping makes the response body begin at the requested
                // offset.
                fileInputStream.skip(start);
            } catch (IOException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
            }

            inputStream = new XorInputStream(fileInputStream);
            // Example: start 100 and end 199 give a length of 100 bytes.
            long len = end - start + 1;
            // Range responses always use video/mp4, unlike full responses, which look up the type.
            Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT,"video/mp4", inputStream, len);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
            AppLog.logError("getResponse", " Content-Range = bytes " + start + "-" + end + "/" + size);
            return response;
        }
        else{
            AppLog.logError("getResponse", "no range size = " + size);
            try {
                InputStream inputStream = new XorInputStream(new FileInputStream(file));
                return newFixedLengthResponse(Response.Status.OK,getMimeType(file.getName()) , inputStream, file.length());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator stops a sibling such as /app2 from matching /app, and it also
            // rejects the base directory itself.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getMimeType(String fileName){
        try{
            // With no dot, lastIndexOf gives -1, so the whole name is used as the extension; any
            // failed lookup falls back to video/mp4.
            String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if (mimeType != null) return mimeType;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return "video/mp4";
    }
    @Override
    public Response serve(IHTTPSession request) {
        // parseBody fills this map for PUT and POST, and it is not read afterwards.
        Map<String, String> files = new HashMap<String, String>();

        Method method = request.getMethod();
        AppLog.logError("getResponse", "method =" + method.name());

        // A body parse failure returns 500 for an IOException or the status carried by a
        // ResponseException.
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                request.parseBody(files);
            } catch (IOException ioe) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return newFixedLengthResponse(re.getStatus(), "text/plain", re.getMessage());
            }
        }

        // Every method, including PUT and POST, is answered as a file read.
        return serveFile(request);
    }


}

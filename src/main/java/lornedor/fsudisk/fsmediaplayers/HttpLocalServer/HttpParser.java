package lornedor.fsudisk.fsmediaplayers.HttpLocalServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Collects one HTTP request from the player, reads its byte range, and splits a response into
 * its headers and what follows them.
 */
public class HttpParser {
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();

    /**
     * The addresses are those HttpLocalServer passes; reading a request and splitting a response
     * need none of them.
     */
    public HttpParser(String localHost, int localPort, String remoteHost, int remotePort) {
    }

    /**
     * Adds size bytes of buf to the request read so far. Returns the whole request once its
     * headers have ended with a blank line, otherwise null.
     */
    public byte[] getRequestBody(byte[] buf, int size) {
        mRequest.write(buf, 0, size);
        byte[] request = mRequest.toByteArray();
        if (indexOf(request, request.length, HEADER_END) < 0) {
            return null;
        }
        mRequest.reset();
        return request;
    }

    /**
     * Reads "Range: bytes=a-b" (b - a + 1 bytes from a) or "bytes=a-" (from a to the end). Returns
     * null when the first line is not a request line.
     */
    public Config.HttpRequest getProxyRequest(byte[] request) {
        String[] lines = new String(request, StandardCharsets.ISO_8859_1).split("\r\n");
        if (lines[0].split(" ").length < 3) {
            return null;
        }
        Config.HttpRequest httpRequest = new Config.HttpRequest();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].toLowerCase(Locale.ENGLISH);
            if (!line.startsWith("range:")) {
                continue;
            }
            String range = line.substring("range:".length()).trim();
            if (!range.startsWith("bytes=")) {
                continue;
            }
            String[] ends = range.substring("bytes=".length()).split("-", -1);
            try {
                httpRequest._rangeBeginOffset = Long.parseLong(ends[0].trim());
                if (ends.length > 1 && ends[1].trim().length() > 0) {
                    httpRequest._rangeLength = Long.parseLong(ends[1].trim()) - httpRequest._rangeBeginOffset + 1;
                }
            } catch (NumberFormatException e) {
                // A range the server cannot serve, such as a suffix "bytes=-500", asks for the
                // whole file.
                httpRequest._rangeBeginOffset = 0;
                httpRequest._rangeLength = -1;
            }
        }
        return httpRequest;
    }

    /**
     * Splits the first length bytes of headers at the blank line that ends them; without one, all
     * of them are headers.
     */
    public Config.HttpResponse getProxyResponse(byte[] headers, int length) {
        Config.HttpResponse response = new Config.HttpResponse();
        int end = indexOf(headers, length, HEADER_END);
        end = end < 0 ? length : end + HEADER_END.length;
        response._body = Arrays.copyOfRange(headers, 0, end);
        response._other = end < length ? Arrays.copyOfRange(headers, end, length) : null;
        return response;
    }

    private static int indexOf(byte[] data, int length, byte[] pattern) {
        for (int i = 0; i + pattern.length <= length; i++) {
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
}

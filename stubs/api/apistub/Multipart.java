// Part of the small stand-in of the channel's API server, used to run and test the app here
// (the real server can't be had): a reader of multipart/form-data request bodies.
package apistub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts of a multipart/form-data body: text fields by name, and the bytes of file parts. */
final class Multipart {
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"");
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    final Map<String, String> fields = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    /** Splits the body on the boundary that the Content-Type header names; works on bytes so binary parts stay whole. */
    static Multipart parse(String contentType, byte[] body) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                boundary = param.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("multipart body without a boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        Multipart result = new Multipart();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart body without its boundary");
        }
        pos += delimiter.length;
        // After each delimiter comes either "--" (the end) or a line break and the next part.
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headerStart = indexOf(body, new byte[] {'\r', '\n'}, pos) + 2;
            int headerEnd = indexOf(body, HEADER_END, headerStart);
            int next = headerEnd < 0 ? -1 : indexOf(body, separator, headerEnd + HEADER_END.length);
            if (headerStart < 2 || next < 0) {
                throw new IllegalArgumentException("truncated multipart body");
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + HEADER_END.length, next);
            result.add(headers, content);
            pos = next + separator.length;
        }
        return result;
    }

    private void add(String headers, byte[] content) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            String disposition = line.substring(line.indexOf(':') + 1);
            Matcher name = NAME.matcher(disposition);
            if (!name.find()) {
                return;
            }
            if (FILENAME.matcher(disposition).find()) {
                files.put(name.group(1), content);
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

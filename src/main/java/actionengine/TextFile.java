/*
 * Loads a resource fully into memory and reads it back as trimmed text lines, with static helpers
 * that read a resource as UTF-8 text and split strings. The constructor fills data through
 * readBytes and, when that succeeds, wraps it in a ByteArrayInputStream. readLine and readLines
 * walk data with the shared position cursor rather than that stream. close drops data and closes
 * the stream, after which both line readers return null.
 */
package actionengine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class TextFile {

    /**
     * Entire resource contents, or null when the resource could not be opened.
     */
    public byte[] data;


    /**
     * Index into data of the next byte readLine will consume.
     */
    int position = 0;

    private InputStream stream;

    TextFile(String fileName) {
        this.data = readBytes(fileName);

        if (data != null) {
            openStream();
        }
    }

    /**
     * Picks the sequence length from the signed lead byte: b>>7 == 0 for 0xxxxxxx, b>>5 == -2 for
     * 110xxxxx and b>>4 == -2 for 1110xxxx. For example, 0xC3 0xA9 gives 0xC0 + 0x29 = 0xE9. Bytes
     * matching none of these are skipped, and chars, sized for the worst case, is trimmed to i.
     */
    public static final String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int i = 0;

        for (int j = 0; j < bytes.length; j++) {
            byte b = bytes[j];

            if ((b >> 7) == 0) {
                chars[i++] = (char)b;
            } else if ((b >> 5) == -2) {
                chars[i] = (char)((b & 0x1F) << 6);
                chars[i++] += (char)(bytes[++j] & 0x3F);
            } else if ((b >> 4) == -2) {
                chars[i] = (char)((b & 0xF) << 12);
                chars[i] += (char)((bytes[++j] & 0x3F) << 6);
                chars[i++] += (char)(bytes[++j] & 0x3F);
            }
        }

        return new String(chars, 0, i);
    }

    final void close() {
        data = null;

        try {
            if (stream != null) {
                stream.close();
            }
            stream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the resource cannot be opened; otherwise it returns every byte read, even
     * if a read error stopped it early.
     */
    final byte[] readBytes(String fileName) {
        InputStream resourceStream = null;
        resourceStream = openResource(fileName);

        if (resourceStream == null) {
            return null;
        }

        byte[][] chunks = null;
        // Starts with 32 chunk slots and doubles when full, so reaching index 32 copies into 64
        // slots; the 1-byte placeholders are replaced before use.
        chunks = new byte[32][1];

        // read in 1024 byte chunks until a chunk comes back short
        int index = -1;
        int len = 0;
        int fileLen = 0;

        // Each chunk is filled until full or until read returns nothing more, and the loop
        // continues only while the last chunk came back full. A 2500-byte file uses chunks of
        // 1024, 1024 and 452 bytes, while exactly 2048 bytes ends with an empty third chunk.
        while (len == 1024 || index == -1) {
            index++;
            if (index == chunks.length) {
                byte[][] grown = new byte[index * 2][];
                System.arraycopy(chunks, 0, grown, 0, index);
                chunks = grown;
            }
            chunks[index] = new byte[1024];
            len = 0;

            try {
                // a read may return fewer bytes than asked before the end: fill the chunk
                int n;
                while (len < 1024 && (n = resourceStream.read(chunks[index], len, 1024 - len)) > 0) {
                    len += n;
                }
            } catch (Exception ex) {
            }

            if (len < 0) {
                len = 0;
            }

            fileLen += len;
        }

        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex1) {
        }

        // Every chunk before the last is full, so copying 1024 bytes from each and len from the
        // last rebuilds the file in order.
        byte[] rawBytes = new byte[fileLen];
        fileLen = 0;

        try {
            for (int i = 0; i <= index; i++) {
                int copyLen = i < index ? 1024 : len;
                System.arraycopy(chunks[i], 0, rawBytes, fileLen, copyLen);
                fileLen += copyLen;
            }
        } catch (Exception e) {
            System.out.println("TextFile read file error");
            e.printStackTrace();
        }

        return rawBytes;
    }

    private InputStream openResource(String name) {
        try {
            System.out.println("???????????????=" + name);
            return getClass().getResourceAsStream(name);
        } catch (Exception ex) {
            return null;
        }
    }

    final void openStream() {
        stream = new ByteArrayInputStream(data);
    }

    public static final String readTextResource(String filePath) {
        InputStream readStream = null;
        byte[] bytes = null;
        boolean fileLost = false;

        try {
            // Resolves filePath through the String class; returns null when the resource is
            // missing or on any error.
            readStream = "".getClass().getResourceAsStream(filePath);

            if (readStream == null) {
                fileLost = true;
            } else {
                bytes = readStreamFully(readStream);
                readStream.close();
            }

            if (fileLost) {
                return null;
            }

            return decodeUtf8(bytes);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Starts at available()+1 bytes, so even a zero estimate leaves room to read, and grows by
     * 1024 whenever full. It reads until -1 and then trims the result to exactly the bytes read.
     */
    public static final byte[] readStreamFully(InputStream inputstream)
        throws IOException {
        int count;
        int offset = count = 0;
        byte[] buffer;
        buffer = new byte[inputstream.available() + 1];
        byte[] tmp = null;
        offset = 0;
        count = 0;

        while ((count = inputstream.read(buffer, offset,
                                         buffer.length - offset)) != -1) {
            offset += count;

            if (offset == buffer.length) {
                tmp = new byte[buffer.length + 1024];
                System.arraycopy(buffer, 0, tmp, 0, offset);
                buffer = tmp;
                tmp = null;
            }
        }

        tmp = new byte[offset];
        System.arraycopy(buffer, 0, tmp, 0, offset);
        buffer = null;
        System.gc();

        return tmp;
    }

    /**
     * Gathers lines until position reaches the end and drops empty ones; because \r and \n each
     * end a line, "a\r\nb" yields "a", a dropped empty line, then "b".
     */
    public final String[] readLines() {
        Vector v = new Vector();
        String s = "";

        if (data == null) {
            return null;
        }

        while (position != data.length) {
            s = readLine();

            if (s.length() > 0) {
                v.addElement(s);
            }
        }

        String[] arr = new String[v.size()];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = (String)v.elementAt(i);
        }

        v.removeAllElements();
        v = null;

        return arr;
    }

    public final String readLine() {
        if (data == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        char ch = 0;
        int lastLength = 0;

        // Each byte becomes one char with no UTF-8 decoding. lastLength also counts the
        // terminator, so position moves past it.
        for (int i = position; i < data.length; i++) {
            lastLength++;
            ch = (char)data[i];

            if (ch == '\r' || ch == '\n') {
                break;
            }

            sb.append(ch);
        }

        position += lastLength;

        return sb.toString().trim();
    }

    /**
     * Collects the text before each separator occurrence, advancing one character past each match.
     * Text after the last separator is not kept, and input without a separator returns null; for
     * example, "a,b,c" split on "," gives {"a","b"}.
     */
    public static final String[] split(String str, String separator) {
        Vector v = new Vector();

        while (str.indexOf(separator) != -1) {
            v.addElement(str.substring(0, str.indexOf(separator)));
            str = str.substring(str.indexOf(separator) + 1, str.length());
        }
        if (v.size() == 0) {
            return null;
        }

        String[] arr = new String[v.size()];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = (String)v.elementAt(i);
        }

        v = null;
        return arr;
    }
}

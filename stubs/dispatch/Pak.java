// Stand-in for the dispatch server, which can't be had here: the packet format that the app's
// app.errors.PakConnection and ServerConnection write and read.
package dispatch;

import java.io.*;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 0xFF, command, length (2 bytes), flags, body of that length, 0xFE. A body is fields (code,
 * size in 2 bytes, data) closed by 0xFD. Strings are writeUTF strings. Nothing is escaped.
 */
public record Pak(int command, int flags, Map<Integer, byte[]> fields) {
    public static final int START = 0xFF, END = 0xFE, FIELD_END = 0xFD;

    /** The data of a field as a stream, or null when there is no such field. */
    public DataInputStream field(int code) {
        byte[] data = fields.get(code);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Reads one packet; bytes before a start byte are skipped, as the app does. */
    public static Pak read(DataInputStream in) throws IOException {
        for (int b = 0; b != START; b = in.read()) if (b < 0) throw new EOFException();
        int command = in.readUnsignedByte();
        byte[] body = new byte[in.readUnsignedShort()];
        Pak pak = new Pak(command, in.readUnsignedByte(), new LinkedHashMap<>()); // fields in order
        in.readFully(body);
        if (in.readUnsignedByte() != END) throw new IOException("no end byte after " + command);
        DataInputStream fields = new DataInputStream(new ByteArrayInputStream(body));
        for (int code = fields.read(); code >= 0 && code != FIELD_END; code = fields.read())
            pak.fields.put(code, fields.readNBytes(fields.readUnsignedShort()));
        return pak;
    }

    /** A whole packet around a body. */
    public static byte[] build(int command, int flags, byte[] body) {
        return join(new byte[] {(byte) START, (byte) command, (byte) (body.length >> 8), (byte) body.length,
                (byte) flags}, body, new byte[] {(byte) END});
    }

    /** A body of one field, closed by 0xFD. */
    public static byte[] oneField(int code, byte[] data) {
        return join(new byte[] {(byte) code, (byte) (data.length >> 8), (byte) data.length}, data,
                new byte[] {(byte) FIELD_END});
    }

    /** A string as writeUTF writes it: 2-byte length, then modified UTF-8. */
    public static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) bytes.writeBytes(part);
        return bytes.toByteArray();
    }
}

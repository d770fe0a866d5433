package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** UPC-A encoding and a plain grayscale PNG writer (no AWT). */
final class Barcode {
    private static final String[] L = {"0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011",
            "0110111", "0001011"};

    private Barcode() {}

    static int checkDigit(String eleven) {
        int odd = 0, even = 0;
        for (int k = 0; k < 11; k++) {
            int d = eleven.charAt(k) - '0';
            if (k % 2 == 0) odd += d; else even += d;
        }
        return (10 - (odd * 3 + even) % 10) % 10;
    }

    /** The 95 modules of a UPC-A code; null when the number is not 11 digits or 12 digits with a valid check digit. */
    static String upca(String number) {
        if (number == null || !number.matches("\\d{11,12}")) return null;
        String n = number.length() == 11 ? number + checkDigit(number) : number;
        if (n.charAt(11) - '0' != checkDigit(n)) return null;
        StringBuilder b = new StringBuilder("101");
        for (int k = 0; k < 12; k++) {
            String l = L[n.charAt(k) - '0'];
            if (k == 6) b.append("01010");
            if (k < 6) b.append(l);
            else for (char c : l.toCharArray()) b.append(c == '0' ? '1' : '0');
        }
        return b.append("101").toString();
    }

    /** PNG of the bars, centred, width x height pixels. */
    static byte[] png(String modules, int width, int height) throws IOException {
        int unit = Math.max(1, width / (modules.length() + 18));
        int left = (width - unit * modules.length()) / 2;
        byte[] row = new byte[width + 1];
        for (int x = 0; x < width; x++) {
            int m = (x - left) / unit;
            boolean bar = x >= left && m < modules.length() && modules.charAt(m) == '1';
            row[x + 1] = (byte) (bar ? 0 : 255);
        }
        byte[] pixels = new byte[row.length * height];
        for (int y = 0; y < height; y++) System.arraycopy(row, 0, pixels, y * row.length, row.length);
        return gray(width, height, pixels);
    }

    /** A plain filled image (circular pages, thumbnails). */
    static byte[] plain(int width, int height, int shade) throws IOException {
        byte[] pixels = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) pixels[y * (width + 1) + x + 1] = (byte) (((x / 20 + y / 20) % 2 == 0) ? shade : shade + 30);
        return gray(width, height, pixels);
    }

    private static byte[] gray(int width, int height, byte[] filtered) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(hdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 0, 0, 0, 0});
        chunk(out, "IHDR", hdr.toByteArray());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(filtered);
        d.close();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}

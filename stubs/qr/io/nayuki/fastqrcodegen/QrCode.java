package io.nayuki.fastqrcodegen;

/**
 * Stand-in for the fast QR library, which no registry serves: only what PhoneAdd calls, handed
 * on to the served io.nayuki:qrcodegen, which makes the same symbols.
 */
public final class QrCode {
    /**
     * Only MEDIUM exists here; the library's enum also has LOW, QUARTILE and HIGH.
     */
    public enum Ecc {
        MEDIUM(io.nayuki.qrcodegen.QrCode.Ecc.MEDIUM);

        final io.nayuki.qrcodegen.QrCode.Ecc level;

        Ecc(io.nayuki.qrcodegen.QrCode.Ecc level) { this.level = level; }
    }

    public final int size;
    private final io.nayuki.qrcodegen.QrCode code;

    private QrCode(io.nayuki.qrcodegen.QrCode code) {
        this.code = code;
        this.size = code.size;
    }

    public static QrCode encodeText(CharSequence text, Ecc ecl) {
        return new QrCode(io.nayuki.qrcodegen.QrCode.encodeText(text, ecl.level));
    }

    public boolean getModule(int x, int y) { return code.getModule(x, y); }
}

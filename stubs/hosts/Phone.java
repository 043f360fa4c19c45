// Stand-in for the phone's side of tvlink.example pairing: looks up the TV's key for a code,
// seals a source to it the way PhoneAdd.open reads it, and posts the envelope. Run from the
// project root:
// java -Djdk.net.hosts.file=stubs/run/hosts -Djavax.net.ssl.trustStore=stubs/run/trust.p12
//      -Djavax.net.ssl.trustStorePassword=changeit stubs/hosts/Phone.java CODE 'SOURCE_JSON'
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Phone {
    static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    public static void main(String[] a) throws Exception {
        if (a.length != 2 || !a[0].matches("[A-Za-z0-9_-]{1,64}")
                || !a[1].matches("(?s)\\s*\\{.*\"type\"\\s*:\\s*\"(m3u|xtream|stalker)\".*}\\s*")) {
            System.err.println("usage: Phone CODE '{\"type\":\"m3u|xtream|stalker\",...}'");
            System.exit(2);
        }
        String[] tv = call("GET", "/api/add/phone?code=" + a[0], null);
        byte[] pub = Base64.getUrlDecoder().decode(field(tv[1], "pub"));

        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair eph = g.generateKeyPair();
        ECPublicKey ours = (ECPublicKey) eph.getPublic();
        ECPoint pt = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub, 1, 33)), new BigInteger(1, Arrays.copyOfRange(pub, 33, 65)));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(pt, ours.getParams())), true);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ka.generateSecret()), "HmacSHA256"));
        mac.update("maqzi-add-v1".getBytes(UTF_8));
        mac.update((byte) 1);
        byte[] key = mac.doFinal();

        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(a[1].getBytes(UTF_8));

        byte[] epk = new byte[65];
        epk[0] = 4;
        put(ours.getW().getAffineX(), epk, 1);
        put(ours.getW().getAffineY(), epk, 33);
        call("POST", "/api/add/share", String.format("{\"code\":\"%s\",\"epk\":\"%s\",\"iv\":\"%s\",\"ct\":\"%s\"}",
                a[0], B64.encodeToString(epk), B64.encodeToString(iv), B64.encodeToString(ct)));
        System.out.println("sent");
    }

    static void put(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, off + 32 - n, n);
    }

    /** One request; any answer but 200 ends the program with the server's error. */
    static String[] call(String method, String path, String body) throws Exception {
        HttpsURLConnection h = (HttpsURLConnection) new URL("https://tvlink.example" + path).openConnection();
        h.setRequestMethod(method);
        h.setConnectTimeout(8000);
        h.setReadTimeout(8000);
        if (body != null) {
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = h.getOutputStream()) { o.write(body.getBytes(UTF_8)); }
        }
        int code = h.getResponseCode();
        InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), UTF_8);
        if (code != 200) {
            String e = field(text, "error");
            System.err.println("error: " + (e.isEmpty() ? "HTTP " + code : e));
            System.exit(1);
        }
        return new String[]{String.valueOf(code), text};
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}

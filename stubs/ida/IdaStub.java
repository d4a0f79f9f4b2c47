/*
 * Stand-in for the IDA server and its auth manager, which can't be had here. It does their side of
 * the jobs for real, on localhost only: issues auth tokens, checks the partner's JWS signatures
 * against the certificate in the partner keystore, issues OTPs (printed on its output, where email
 * or SMS would go) and checks them, and answers an eKYC with the person's record from
 * stubs/people.json, encrypted to the partner. Its own key pair and certificate are made by keytool
 * at start. Start it from the project root:
 *   mvn -q test-compile exec:java -Dexec.mainClass=ida.IdaStub -Dexec.classpathScope=test
 */
package ida;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.mosip.kernel.core.util.CryptoUtil;
import io.mosip.kernel.core.util.HMACUtils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;

public class IdaStub {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int NONCE_LENGTH = 16;

    /** The service's shipped settings: partner alias, keystore password and key splitter. */
    private final Properties settings = new Properties();
    private final X509Certificate partnerCertificate;
    private final KeyStore.PrivateKeyEntry idaKey;
    private final Map<String, Map<String, Object>> people = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The OTP last issued for each individualId, until an eKYC uses it. */
    public final Map<String, String> otps = new ConcurrentHashMap<>();

    public IdaStub(Path keysDir) throws Exception {
        try (InputStream in = IdaStub.class.getResourceAsStream("/application.properties")) {
            settings.load(in);
        }
        String alias = settings.getProperty("mosip.partner.id");
        partnerCertificate = (X509Certificate) loadKey(keysDir.resolve(alias + ".p12"), alias,
                settings.getProperty("ida.keys.password")).getCertificate();
        Path own = Files.createTempDirectory("ida-stub").resolve("ida.p12");
        makeKeyStore(own, "ida", "ida-stub");
        idaKey = loadKey(own, "ida", "ida-stub");
        for (Map<String, Object> person : MAPPER.readValue(new File("stubs/people.json"),
                new TypeReference<List<Map<String, Object>>>() {})) {
            people.put((String) person.get("individualId"), person);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new IdaStub(Path.of("keys")).start(port);
        System.out.println("IDA stand-in listening on localhost:" + port);
    }

    /** Makes an RSA 2048 key pair with a self-signed certificate in a new PKCS12 file. */
    public static void makeKeyStore(Path file, String alias, String password) throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", password, "-dname", "CN=" + alias, "-validity", "365")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed for " + file);
        }
    }

    private static KeyStore.PrivateKeyEntry loadKey(Path file, String alias, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/authmanager", exchange -> handle(exchange, this::token));
        server.createContext("/otp", exchange -> handle(exchange, this::otp));
        server.createContext("/certificate", exchange -> handle(exchange, this::certificate));
        server.createContext("/ekyc", exchange -> handle(exchange, this::ekyc));
        server.start();
        return server;
    }

    private interface Handler {
        Object answer(HttpExchange exchange, String body) throws Exception;
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = handler.answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Refused e) {
            status = e.status;
            answer = Map.of("errors", List.of(error("IDA-STUB-" + status, e.getMessage())));
        } catch (Exception e) {
            status = 400;
            answer = Map.of("errors", List.of(error("IDA-STUB-400", String.valueOf(e))));
        }
        byte[] out = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("errorCode", code, "errorMessage", message);
    }

    /**
     * Checks only that a clientId is present and issues a random UUID as the token. The MOSIP auth
     * manager, unlike this stub, also checks the client's secret key before issuing a token.
     */
    private Object token(HttpExchange exchange, String body) throws Exception {
        if (MAPPER.readTree(body).path("request").path("clientId").asText().isEmpty()) {
            throw new Refused(400, "no clientId in request");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        exchange.getResponseHeaders().add("Set-Cookie", "Authorization=" + token + "; Path=/");
        return Map.of("response", Map.of("status", "success"));
    }

    /** Refuses a caller without an issued token or whose signature header does not sign the body. */
    private void checkCaller(HttpExchange exchange, String body) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !tokens.contains(cookie.replaceFirst("^Authorization=", ""))) {
            throw new Refused(401, "unknown auth token");
        }
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
                    AlgorithmIdentifiers.RSA_USING_SHA256));
            jws.setCompactSerialization(exchange.getRequestHeaders().getFirst("signature"));
            jws.setPayload(body);
            jws.setKey(partnerCertificate.getPublicKey());
            if (jws.verifySignature()) {
                return;
            }
        } catch (Exception e) {
            // refused below
        }
        throw new Refused(401, "signature does not match the partner certificate and body");
    }

    private Object otp(HttpExchange exchange, String body) throws Exception {
        checkCaller(exchange, body);
        JsonNode request = MAPPER.readTree(body);
        String individualId = request.path("individualId").asText();
        Map<String, Object> person = people.get(individualId);
        if (person == null) {
            return Map.of("errors", List.of(error("IDA-STUB-404", "individualId not found")));
        }
        String otp = String.format("%06d", RANDOM.nextInt(1_000_000));
        otps.put(individualId, otp);
        System.out.println("OTP for " + individualId + ": " + otp);
        Map<String, Object> response = new HashMap<>();
        String email = (String) person.get("email");
        String phone = (String) person.get("phone");
        for (JsonNode channel : request.path("otpChannel")) {
            if (channel.asText().equalsIgnoreCase("email")) {
                response.put("maskedEmail", mask(email, Math.max(0, email.indexOf('@') - 2)));
            } else if (channel.asText().equalsIgnoreCase("phone")) {
                response.put("maskedMobile", mask(phone, Math.max(0, phone.length() - 4)));
            }
        }
        return Map.of("response", response);
    }

    private static String mask(String value, int hidden) {
        return "X".repeat(hidden) + value.substring(hidden);
    }

    private Object certificate(HttpExchange exchange, String body) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(idaKey.getCertificate().getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        return Map.of("response", Map.of("certificate", pem));
    }

    private Object ekyc(HttpExchange exchange, String body) throws Exception {
        checkCaller(exchange, body);
        JsonNode request = MAPPER.readTree(body);
        String thumbprint = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(DigestUtils.sha256(idaKey.getCertificate().getEncoded()));
        if (!thumbprint.equals(request.path("thumbprint").asText())) {
            throw new Refused(400, "thumbprint is not that of the IDA certificate");
        }
        Base64.Decoder base64 = Base64.getUrlDecoder();
        SecretKey sessionKey = new SecretKeySpec(
                oaep(Cipher.DECRYPT_MODE, idaKey.getPrivateKey()).doFinal(base64.decode(request.path("requestSessionKey").asText())), "AES");
        byte[] identityRequest = decrypt(sessionKey, base64.decode(request.path("request").asText()));
        String hmac = new String(decrypt(sessionKey, base64.decode(request.path("requestHMAC").asText())), StandardCharsets.UTF_8);
        if (!HMACUtils2.digestAsPlainText(identityRequest).equals(hmac)) {
            throw new Refused(400, "requestHMAC does not match the request");
        }
        String individualId = request.path("individualId").asText();
        if (!otps.remove(individualId, MAPPER.readTree(identityRequest).path("otp").asText())) {
            return Map.of("response", Map.of("kycStatus", false),
                    "errors", List.of(error("IDA-STUB-OTP", "OTP is wrong, used or never issued")));
        }
        byte[] identityKey = new byte[32];
        RANDOM.nextBytes(identityKey);
        ByteArrayOutputStream identity = new ByteArrayOutputStream();
        identity.write(oaep(Cipher.ENCRYPT_MODE, partnerCertificate.getPublicKey()).doFinal(identityKey));
        identity.write(settings.getProperty("mosip.kernel.data-key-splitter").getBytes());
        identity.write(encrypt(new SecretKeySpec(identityKey, "AES"), MAPPER.writeValueAsBytes(people.get(individualId))));
        return Map.of("response", Map.of("kycStatus", true, "authToken", UUID.randomUUID().toString(),
                "identity", CryptoUtil.encodeToURLSafeBase64(identity.toByteArray())));
    }

    private static Cipher oaep(int mode, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher;
    }

    /** AES-GCM: ciphertext with its tag, then the nonce. */
    private static byte[] encrypt(SecretKey key, byte[] data) throws Exception {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cipher.doFinal(data));
        out.write(nonce);
        return out.toByteArray();
    }

    private static byte[] decrypt(SecretKey key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(data, data.length - NONCE_LENGTH, data.length)));
        return cipher.doFinal(data, 0, data.length - NONCE_LENGTH);
    }
}

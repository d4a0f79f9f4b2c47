/*
 * Runs the real application against IdaStub on a free local port. The property source makes the
 * partner keystore, starts the stub and points every ida.*.url at it before the context starts.
 * Tests post JSON to /otp/request and /api/ekyc and read issued OTPs straight from the stub's otps
 * map. The stub and that map are shared by all tests, so each eKYC test first requests a fresh
 * OTP, which overwrites any left by an earlier test.
 */
package et.fayda.ida;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import et.fayda.ida.util.KeyMgrUtil;

import ida.IdaStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The OTP and eKYC jobs through the service's HTTP entry, against the IDA stand-in of stubs/ on a
 * free port, with a partner keystore made for the run.
 */
@SpringBootTest(classes = IdaApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IdaJobsTest {

    private static final String PERSON = "3456789012";
    /**
     * This must equal mosip.partner.id in the shipped settings, because IdaStub opens the keystore
     * named after that alias in keysDir and fails to start otherwise.
     */
    private static final String PARTNER = "mpartner-tech5-lora";

    @TempDir
    static Path keysDir;

    static IdaStub stub;
    static HttpServer server;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private KeyMgrUtil keyMgrUtil;

    @DynamicPropertySource
    static void idaStandIn(DynamicPropertyRegistry registry) throws Exception {
        // The keystore password must be the shipped ida.keys.password, since neither IdaStub nor
        // KeyMgrUtil is given another.
        IdaStub.makeKeyStore(keysDir.resolve(PARTNER + ".p12"), PARTNER, "partnerpass");
        stub = new IdaStub(keysDir);
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = stub.start(0);
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        for (String name : List.of("authmanager", "otp", "certificate", "ekyc")) {
            registry.add("ida." + name + ".url", () -> url + name);
        }
        registry.add("ida.keys.dir", keysDir::toString);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    private Map<?, ?> requestOtp(String individualId, String... channels) {
        // The map is copied into a HashMap because Map.of is immutable and otpChannel may be added
        // next.
        Map<String, Object> request = new HashMap<>(Map.of("individualId", individualId, "individualIdType", "UIN"));
        if (channels.length > 0) {
            request.put("otpChannel", List.of(channels));
        }
        return rest.postForObject("/otp/request", request, Map.class);
    }

    private Map<?, ?> ekyc(String otp) {
        return rest.postForObject("/api/ekyc", Map.of("individualId", PERSON, "individualIdType", "UIN",
                "transactionID", "1234567890", "otp", otp), Map.class);
    }

    @Test
    void requestOtpAnswersEachChannelMasked() {
        Map<?, ?> response = (Map<?, ?>) requestOtp(PERSON, "email", "phone").get("response");
        // The stub hides all but the last two characters before the @, so with the @ at index 7
        // five characters become X. The phone keeps its last four digits, so a ten-digit number
        // shows six X.
        assertEquals("XXXXX.t@example.com", response.get("maskedEmail"));
        assertEquals("XXXXXX4455", response.get("maskedMobile"));
        assertNotNull(stub.otps.get(PERSON));
    }

    @Test
    void requestOtpDefaultsToEmailAndPassesOnErrors() {
        // With no channel given, the reply must hold maskedEmail and nothing else.
        assertEquals(Map.of("maskedEmail", "XXXXX.t@example.com"), requestOtp(PERSON).get("response"));
        Map<?, ?> unknown = requestOtp("1111111111");
        // For an unknown individualId the stub answers with errors and no response, and the
        // service passes that reply on as it is.
        assertNull(unknown.get("response"));
        assertFalse(((List<?>) unknown.get("errors")).isEmpty());
    }

    @Test
    void performEkycDecryptsIdentityOnceForIssuedOtp() {
        requestOtp(PERSON);
        String otp = stub.otps.get(PERSON);
        Map<?, ?> ekyc = ekyc(otp);
        assertEquals(true, ekyc.get("kycStatus"));
        assertNotNull(ekyc.get("psut"));
        assertEquals("Almaz Tesfaye", ((Map<?, ?>) ekyc.get("identity")).get("name"));
        // A second use of the same OTP gets an empty map, since the stub removed the OTP on its
        // first match.
        assertEquals(Map.of(), ekyc(otp));
    }

    @Test
    void performEkycWithWrongOtpBringsNoIdentity() {
        requestOtp(PERSON);
        // Adding one modulo 1 000 000 always gives a different six-digit code; for example, 999999
        // becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(stub.otps.get(PERSON)) + 1) % 1_000_000);
        assertEquals(Map.of(), ekyc(wrong));
    }

    @Test
    void keyEntryIsNullWithoutFileOrAlias() throws Exception {
        assertNull(keyMgrUtil.getKeyEntry(keysDir.toString(), "absent"));
        Files.copy(keysDir.resolve(PARTNER + ".p12"), keysDir.resolve("other.p12"));
        // The copy holds only the partner alias, so alias other gives null even though the file
        // exists.
        assertNull(keyMgrUtil.getKeyEntry(keysDir.toString(), "other"));
        assertNotNull(keyMgrUtil.getKeyEntry(keysDir.toString(), PARTNER));
    }
}

/*
 * Builds and sends an eKYC request, then decrypts the identity in the reply. performEkyc fills the
 * envelope fields and serializes the inner request. kernelEncrypt encrypts that request with a
 * fresh symmetric key and wraps the key under the public key of a certificate fetched over HTTP.
 * The JSON is signed through AuthService and posted. On the way back, decryptIdentity unwraps the
 * session key with a private key from the local key directory (OAEP) and decrypts the data with
 * AES-GCM. Every call made through createTemplate first fetches an auth token, so each outbound
 * request also costs one auth-manager call.
 */
package et.fayda.ida.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import et.fayda.ida.dto.request.AuthRequestDTO;
import et.fayda.ida.dto.request.EncryptionRequestDto;
import et.fayda.ida.dto.request.RequestDTO;
import et.fayda.ida.dto.response.EncryptionResponseDto;
import et.fayda.ida.helper.CryptoUtility;
import et.fayda.ida.service.AuthService;
import et.fayda.ida.service.EkycService;
import et.fayda.ida.util.KeyMgrUtil;

import io.mosip.kernel.core.http.RequestWrapper;
import io.mosip.kernel.core.util.CryptoUtil;
import io.mosip.kernel.core.util.DateUtils;
import io.mosip.kernel.core.util.HMACUtils2;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class EkycServiceImpl implements EkycService {

	private static final Logger logger = LoggerFactory.getLogger(EkycServiceImpl.class);

	@Autowired
	private Environment env;

	@Autowired
	private AuthService authService;

	@Autowired
	private KeyMgrUtil keyMgrUtil;

	@Autowired
	private CryptoUtility cryptoUtil;

	@Value("${ida.ssl.verify:false}")
	private boolean sslVerify;

	@Value("${encryption.symmetric.algorithm}")
	private String symmetricAlgorithm;

	@Value("${encryption.asymmetric.algorithm}")
	private String asymmetricAlgorithm;

	@Value("${hmac.algorithm}")
	private String hmacAlgorithm;

	@Value("${certificate.type}")
	private String certificateType;

	@Value("${mosip.partner.id}")
	private String mosipPartnerId;

	@Value("${hash.algorithm}")
	private String hashAlgorithm;

	@Value("${mgf1.algorithm}")
	private String mgf1Algorithm;

	@Value("${mosip.kernel.data.key.splitter}")
	private String mosipKernelDataKeySplitter;

	/**
	 * Shared by request building and response parsing; with the java.time module and timestamps
	 * disabled, dates are written as ISO text rather than numeric arrays.
	 */
	private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

	/**
	 * Mutates the caller's DTO. The result is a map with kycStatus, psut and identity; a map
	 * holding only decryptionError if decryption fails; the raw body if it has no response object;
	 * or an empty map if the identity is not a string.
	 */
	@Override
	public Map<String, Object> performEkyc(AuthRequestDTO authRequestDTO) throws Exception {
		logger.info("[eKYC] Received request");

		/* ---------- prepare outer authRequestDTO ---------- */
		authRequestDTO.setRequestTime(getUTCCurrentDateTimeISOString());
		authRequestDTO.setTransactionID(authRequestDTO.getTransactionID());
		authRequestDTO.setId("mosip.identity.kyc");
		authRequestDTO.setVersion("1.0");
		authRequestDTO.setConsentObtained(true);

		// When no inner request exists, a new one is attached to the outer DTO, so the OTP and
		// timestamp below always have a target.
		RequestDTO requestDTO = Optional.ofNullable(authRequestDTO.getRequest()).orElseGet(() -> {
			RequestDTO dto = new RequestDTO();
			authRequestDTO.setRequest(dto);
			return dto;
		});
		// The OTP is copied into the inner block so it travels only inside the encrypted payload.
		requestDTO.setOtp(authRequestDTO.getOtp());
		requestDTO.setTimestamp(getUTCCurrentDateTimeISOString());

		// The inner DTO becomes a plain map; kernelEncrypt serializes it to the JSON text that is
		// both encrypted and digested.
		Map<String, Object> identityBlock = mapper.convertValue(requestDTO, Map.class);
		EncryptionRequestDto encryptionRequestDto = new EncryptionRequestDto();
		encryptionRequestDto.setIdentityRequest(identityBlock);

		EncryptionResponseDto encrypted = kernelEncrypt(encryptionRequestDto, false);
		// The thumbprint tells the receiver which certificate's key wrapped the session key.
		authRequestDTO.setThumbprint(encrypted.getThumbprint());

		// Converted after the thumbprint is set; the plaintext request entry is then replaced by
		// the encrypted text, so the inner block is never sent unencrypted.
		Map<String, Object> requestMap = mapper.convertValue(authRequestDTO, Map.class);
		requestMap.put("request", encrypted.getEncryptedIdentity());
		requestMap.put("requestSessionKey", encrypted.getEncryptedSessionKey());
		requestMap.put("requestHMAC", encrypted.getRequestHMAC());

		// Send to IDA
		String reqJson = mapper.writeValueAsString(requestMap);
		HttpHeaders headers = new HttpHeaders();
		// The signature covers exactly reqJson, and that same string is the body, so the request
		// must not be re-serialized after signing.
		headers.add("signature", authService.getSignature(reqJson));
		headers.setContentType(MediaType.APPLICATION_JSON);

		RestTemplate restTemplate = createTemplate();
		HttpEntity<String> httpEntity = new HttpEntity<>(reqJson, headers);

		String url = env.getProperty("ida.ekyc.url");

		try {
			// With RestTemplate's default error handler, non-2xx statuses raise
			// RestClientException subclasses, which the catch below wraps.
			ResponseEntity<Map> ekycResponse = restTemplate.exchange(url, HttpMethod.POST, httpEntity, Map.class);
			Map<String, Object> body = ekycResponse.getBody();

			if (body == null)
				throw new RuntimeException("Empty response from eKYC service");

			Object respObj = body.get("response");
			// An absent or non-object response entry, such as an error envelope, is passed back to
			// the caller unchanged.
			if (!(respObj instanceof Map)) {
				logger.warn("[eKYC] No 'response' object found. Returning raw body.");
				return body;
			}

			Map<String, Object> response = (Map<String, Object>) respObj;

			/* ---------------- Decrypt identity ---------------- */
			Map<String, Object> ekyc = new HashMap<>();

			Object identityObj = response.get("identity");

			// A string identity means encrypted data. Decryption failures are reported in the
			// result map rather than thrown.
			if (identityObj instanceof String) {
				try {
					Map<String, Object> decrypted = decryptIdentity(response);
					response.put("decryptedIdentity", decrypted);
					ekyc.put("kycStatus", response.get("kycStatus"));
					ekyc.put("psut", response.get("authToken"));
					ekyc.put("identity", decrypted);

				} catch (Exception ex) {
					ekyc.put("decryptionError", ex.getMessage());
				}
			} else {
				logger.warn("[eKYC] 'response.identity' not present. Nothing to decrypt.");
			}

			// If the identity was not a string, this map is still empty.
			return ekyc;

		} catch (RestClientException e) {
			throw new RuntimeException("eKYC request failed", e);
		}
	}

	/* ===== Decrypt response.identity ===== */
	@SuppressWarnings("unchecked")
	private Map<String, Object> decryptIdentity(Map<String, Object> responseMap) throws Exception {
		// Handles two reply layouts: separate sessionKey and identity fields, or a single identity
		// blob in which the wrapped key and the data are joined by a splitter.
		logger.info("[eKYC-Decryption] Starting decryption flow");
		String identity = (String) responseMap.get("identity");
		String sessionKey = (String) responseMap.get("sessionKey");
		if (identity == null) {
			logger.error("[eKYC-Decryption] Response missing 'identity'");
			throw new RuntimeException("No identity field in eKYC response");
		}
		// A null entry stops the flow below, before any decoding.
		KeyStore.PrivateKeyEntry ekycKey = keyMgrUtil.getKeyEntry(keyMgrUtil.getKeysDirPath(), "mpartner-tech5-lora");
		
		if (ekycKey == null) {
			logger.error("[eKYC-Decryption] No private key entry found for alias 'ekyc'");
			throw new RuntimeException("No eKYC key found");
		}
		logger.info("[eKYC-Decryption] Private key loaded successfully");

		byte[] encSecKey;
		byte[] encKycData;

		// If sessionKey present → use both; else split concatenated identity
		if (sessionKey == null) {
			logger.info("[eKYC-Decryption] No 'sessionKey' provided. Splitting identity blob...");
			// The blob is cut at the first splitter occurrence. If no splitter is found, the whole
			// blob is taken as the key and the data part is empty.
			Map<String, String> parts = splitEncryptedData(identity);
			encSecKey = CryptoUtil.decodeURLSafeBase64(parts.get("encryptedSessionKey"));
			encKycData = CryptoUtil.decodeURLSafeBase64(parts.get("encryptedData"));
		} else {
			logger.info("[eKYC-Decryption] Using separate sessionKey + identity fields");
			encSecKey = CryptoUtil.decodeURLSafeBase64(sessionKey);
			encKycData = CryptoUtil.decodeURLSafeBase64(identity);
		}

		logger.info("[eKYC-Decryption] Decrypting session key with RSA...");
		// The unwrapped bytes become the AES key for the data.
		byte[] decSecKey = decryptSecretKey(ekycKey.getPrivateKey(), encSecKey);

		Cipher cipher = Cipher.getInstance(symmetricAlgorithm);

		// The trailing block-size bytes carry the nonce
		byte[] nonce = Arrays.copyOfRange(encKycData, encKycData.length - cipher.getBlockSize(), encKycData.length);
		// The data holds ciphertext followed by a nonce of block-size length. With AES the block
		// size is 16, so a 100-byte input yields 84 bytes of ciphertext plus tag and a 16-byte
		// nonce. Inputs shorter than the block size make copyOfRange throw.
		byte[] encryptedKycData = Arrays.copyOf(encKycData, encKycData.length - cipher.getBlockSize());

		// Perform symmetric (AES) decryption
		SecretKey secretKey = new SecretKeySpec(decSecKey, 0, decSecKey.length, "AES");
		// A 128-bit tag is taken from the end of the ciphertext part, and doFinal rejects data
		// whose tag does not verify.
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonce);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);

		// The plaintext must be JSON. It is parsed, pretty-printed and parsed again into a
		// string-keyed map.
		String ekycResponseText = mapper.writerWithDefaultPrettyPrinter()
				.writeValueAsString(mapper.readValue(cipher.doFinal(encryptedKycData), Object.class));
		Map<String, Object> demographics = mapper.readValue(ekycResponseText, new TypeReference<Map<String, Object>>() {
		});

		System.out.println("ekyc response success");

		return demographics;
	}

	/* ---------- Helper: separate session key and data ---------- */
	private Map<String, String> splitEncryptedData(String dataUrlSafeB64) {
		// getRequiredProperty throws if the splitter property is unset. The splitter's bytes come
		// from the platform default charset.
		byte[] dataBytes = CryptoUtil.decodeURLSafeBase64(dataUrlSafeB64);
		byte[] splitter = env.getRequiredProperty("mosip.kernel.data-key-splitter").getBytes();
		byte[][] splits = splitAtFirstOccurance(dataBytes, splitter);
		// Both halves are re-encoded as URL-safe Base64 because the caller decodes them again.
		return Map.of("encryptedSessionKey", CryptoUtil.encodeToURLSafeBase64(splits[0]), "encryptedData",
				CryptoUtil.encodeToURLSafeBase64(splits[1]));
	}

	/**
	 * Example: data [1,2,#,#,3] with separator [#,#] gives index 2, so the parts are [1,2] and
	 * [3]. Later separator-like bytes stay in the second part.
	 */
	private static byte[][] splitAtFirstOccurance(byte[] strBytes, byte[] sepBytes) {
		int index = findIndex(strBytes, sepBytes);
		if (index >= 0) {
			byte[] first = Arrays.copyOfRange(strBytes, 0, index);
			byte[] second = Arrays.copyOfRange(strBytes, index + sepBytes.length, strBytes.length);
			return new byte[][] { first, second };
		} else {
			return new byte[][] { strBytes, new byte[0] };
		}
	}

	// Index of the first occurrence of subarr within arr, or -1
	private static int findIndex(byte[] arr, byte[] subarr) {
		// An empty separator matches at 0. A separator longer than the array skips the loop and
		// returns -1.
		for (int i = 0; i <= arr.length - subarr.length; i++) {
			boolean found = true;
			for (int j = 0; j < subarr.length; j++) {
				if (arr[i + j] != subarr[j]) {
					found = false;
					break;
				}
			}
			if (found)
				return i;
		}
		return -1;
	}

	/* ===== Decrypt session key ===== */
	public byte[] decryptSecretKey(PrivateKey privKey, byte[] encKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		// The digest, MGF name, fixed MGF1 SHA-256 and default empty label must match the sender's
		// wrapping, or doFinal fails with a padding error.
		Cipher cipher = Cipher.getInstance(asymmetricAlgorithm);
		OAEPParameterSpec oaepParams = new OAEPParameterSpec(hashAlgorithm, mgf1Algorithm, MGF1ParameterSpec.SHA256,
				PSource.PSpecified.DEFAULT);
		cipher.init(Cipher.DECRYPT_MODE, privKey, oaepParams);
		return cipher.doFinal(encKey, 0, encKey.length);
	}

	/**
	 * Each call makes a new session key, and each output is URL-safe Base64 without padding. The
	 * HMAC field is the plain-text digest of the identity JSON, encrypted under the same session
	 * key.
	 */
	private EncryptionResponseDto kernelEncrypt(EncryptionRequestDto dto, boolean isInternal) throws Exception {

		EncryptionResponseDto out = new EncryptionResponseDto();
		String identityBlock = mapper.writeValueAsString(dto.getIdentityRequest());

		// symmetric encryption
		SecretKey secretKey = cryptoUtil.genSecKey();
		byte[] encryptedIdentity = cryptoUtil.symmetricEncrypt(identityBlock.getBytes(), secretKey);
		out.setEncryptedIdentity(Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedIdentity));

		// asymmetric wrap secret key
		X509Certificate cert = getCertificateForEncryption(identityBlock, isInternal);
		byte[] encSessionKey = cryptoUtil.asymmetricEncrypt(secretKey.getEncoded(), cert.getPublicKey());
		out.setEncryptedSessionKey(Base64.getUrlEncoder().withoutPadding().encodeToString(encSessionKey));

		// HMAC
		byte[] hmac = cryptoUtil.symmetricEncrypt(HMACUtils2.digestAsPlainText(identityBlock.getBytes()).getBytes(),
				secretKey);
		out.setRequestHMAC(Base64.getUrlEncoder().withoutPadding().encodeToString(hmac));

		// The thumbprint is the SHA-256 of the certificate's DER encoding.
		out.setThumbprint(Base64.getUrlEncoder().withoutPadding().encodeToString(getCertificateThumbprint(cert)));

		return out;
	}

	private byte[] getCertificateThumbprint(Certificate cert) throws CertificateEncodingException {
		return DigestUtils.sha256(cert.getEncoded());
	}

	/**
	 * Queries with applicationId IDA and a referenceId property defaulting to PARTNER. The PEM
	 * certificate in response.certificate has its markers trimmed and is Base64-decoded; a body
	 * without response throws.
	 */
	private X509Certificate getCertificateForEncryption(String data, boolean isInternal) throws Exception {
		RestTemplate restTemplate = createTemplate();
		UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(env.getProperty("ida.certificate.url"))
				.queryParam("applicationId", "IDA")
				.queryParam("referenceId", env.getProperty("ida.reference.id", "PARTNER"));

		ResponseEntity<Map> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, null, Map.class);
		Map<String, Object> resp = response.getBody();
		if (resp != null && resp.containsKey("response")) {
			String certificate = (String) ((Map<?, ?>) resp.get("response")).get("certificate");
			String certTrimmed = AuthServiceImpl.trimBeginEnd(certificate);
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certTrimmed)));
		} else {
			throw new RuntimeException("Invalid certificate response");
		}
	}

	/**
	 * The interceptor runs once per request, fetching a fresh token each time. An empty token
	 * sends the request without auth headers.
	 */
	private RestTemplate createTemplate() {
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.getInterceptors().add((request, body, execution) -> {
			String token = generateAuthToken();
			if (token != null && !token.isEmpty()) {
				request.getHeaders().set("Cookie", "Authorization=" + token);
				request.getHeaders().set("Authorization", "Bearer " + token);
			}
			return execution.execute(request, body);
		});
		return restTemplate;
	}

	/**
	 * Posts client credentials from the environment, with built-in fallbacks, to the auth manager
	 * and reads the token from the Set-Cookie headers. It uses a bare RestTemplate, so it does not
	 * loop back through the token interceptor. Any failure is logged and yields an empty string.
	 */
	private String generateAuthToken() {
		try {
			ObjectNode body = mapper.createObjectNode();
			body.put("clientId", env.getProperty("clientId", "default-client"));
			body.put("secretKey", env.getProperty("secretKey", "default-secret"));
			body.put("appId", env.getProperty("appId", "regproc"));

			RequestWrapper<ObjectNode> req = new RequestWrapper<>();
			req.setRequesttime(DateUtils.getUTCCurrentDateTime());
			req.setRequest(body);

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);

			HttpEntity<RequestWrapper<ObjectNode>> entity = new HttpEntity<>(req, headers);
			RestTemplate restTemplate = new RestTemplate();
			ResponseEntity<String> response = restTemplate.exchange(env.getProperty("ida.authmanager.url"),
					HttpMethod.POST, entity, String.class);

			List<String> cookies = response.getHeaders().get("Set-Cookie");
			if (cookies != null) {
				for (String cookie : cookies) {
					if (cookie.startsWith("Authorization=")) {
						// The token is the text between "Authorization=" and the first ';', if any.
						int end = cookie.indexOf(';');
						// For example, "Authorization=abc.def; Path=/" has ';' at index 21, which
						// gives substring(14, 21), or "abc.def".
						return cookie.substring("Authorization=".length(), end < 0 ? cookie.length() : end);
					}
				}
			}
		} catch (Exception e) {
			logger.error("[Auth] Failed to generate token", e);
		}
		return "";
	}

	private String getUTCCurrentDateTimeISOString() {
		// Called separately for the outer requestTime and the inner timestamp, so the two values
		// can differ slightly.
		return DateUtils.formatToISOString(DateUtils.getUTCCurrentDateTime());
	}

}

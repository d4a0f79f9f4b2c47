/*
 * Boots the whole application on a random port and makes one HTTP call through TestRestTemplate,
 * which already points at that port.
 */
package et.fayda.ida;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/**
 * The service starts with the settings as shipped.
 */
@SpringBootTest(classes = IdaApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IdaApplicationTests {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndRefusesUnlistedPaths() {
        // The test passes only when the context starts and a GET to a path with no mapping is
        // answered 403.
        assertEquals(HttpStatus.FORBIDDEN, rest.getForEntity("/unlisted", String.class).getStatusCode());
    }
}

/*
 * Boots the Spring application with Hibernate JPA and Spring Data JPA repository
 * auto-configuration turned off, so no data source, entity manager or repositories are set up at
 * startup.
 */
package et.fayda.ida;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.jpa.JpaRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;

@SpringBootApplication(exclude = {
		HibernateJpaAutoConfiguration.class,
		JpaRepositoriesAutoConfiguration.class })
public class IdaApplication {

	public static void main(String[] args) {
		SpringApplication.run(IdaApplication.class, args);
	}

}

/*
 * Checks that the integration context holds the Application bean, and that Application.main passes
 * its arguments to Spring Boot: a config location naming a missing file makes startup fail, and
 * the error message carries that path.
 */
package com.valdanix.ai.alcs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.config.ConfigDataNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ApplicationTest extends AbstractIntegrationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStarts() {
        assertThat(context.getBean(Application.class)).isNotNull();
    }

    @Test
    void startTakesItsCommandLine() {
        assertThatThrownBy(() -> Application.main(new String[]{"--spring.config.location=file:/nonexistent/app.yml"}))
                .isInstanceOf(ConfigDataNotFoundException.class).hasMessageContaining("/nonexistent/app.yml");
    }
}

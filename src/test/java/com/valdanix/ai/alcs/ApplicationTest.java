package com.valdanix.ai.alcs;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ApplicationTest extends AbstractIntegrationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStarts() {
        assertThat(context.getBean(Application.class)).isNotNull();
    }
}

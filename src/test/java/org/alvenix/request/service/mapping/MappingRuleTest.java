/*
 * Starts a Spring context with one Ribbon client, service, whose server list is alpha and beta,
 * and gives every Ribbon client a MappingRule. Each test binds mapping.* properties and chooses
 * with a client IP as the key. Some tests then change RuleConfiguration flags on the live bean and
 * expect the next choose to follow them without a refresh.
 */
package org.alvenix.request.service.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.netflix.loadbalancer.IRule;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;

public class MappingRuleTest {

    public static class RibbonRuleConfig {
        @Bean
        public IRule ribbonRule() {
            return new MappingRule();
        }
    }

    @EnableAutoConfiguration
    @RibbonClients(defaultConfiguration = RibbonRuleConfig.class)
    public static class Service {
    }

    @Import(Service.class)
    @EnableConfigurationProperties(RuleConfiguration.class)
    public static class MappedService {
    }

    /**
     * Properties come as alternating key and value arguments, so an odd count fails with an index
     * error.
     */
    private static AnnotationConfigApplicationContext context(Class<?> app, String... properties) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("service.ribbon.listOfServers", "alpha:80,beta:80");
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Added first so these values outrank every other property source, and before refresh so
        // binding sees them.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map));
        context.register(app);
        context.refresh();
        return context;
    }

    private static String choose(AnnotationConfigApplicationContext context, String clientIp) {
        // Only the host is compared, since both servers use port 80.
        return context.getBean(RibbonLoadBalancerClient.class).choose("service", clientIp).getHost();
    }

    @Test
    public void choosesMappedServerElseZoneAvoidance() {
        // Bracketed keys keep the dots of each regular expression inside the map key.
        try (AnnotationConfigApplicationContext context = context(MappedService.class,
                "mapping.disable", "true", "mapping.map[192\\.168\\..*]", "b.*", "mapping.map[10\\..*]", "none")) {
            // While mapping is disabled, two picks in a row for the same IP are expected to
            // differ.
            assertNotEquals(choose(context, "192.168.1.7"), choose(context, "192.168.1.7"));
            context.getBean(RuleConfiguration.class).setDisable(false);
            // Once mapping is enabled, b.* matches only beta, so the pick stays fixed.
            assertEquals("beta", choose(context, "192.168.1.7"));
            assertEquals("beta", choose(context, "192.168.1.7"));
            // The host pattern none names no server, so the pick is expected to stay unpinned.
            assertNotEquals(choose(context, "10.0.0.1"), choose(context, "10.0.0.1"));
        }
    }

    @Test
    public void matchesInOrderStopsWhenShortAndSkipsBadPattern() {
        // (bad is not a valid regular expression, and the test expects it to be skipped.
        try (AnnotationConfigApplicationContext context = context(MappedService.class, "mapping.short", "true",
                "mapping.map[(bad]", "x", "mapping.map[192\\..*]", "alpha", "mapping.map[.*]", "beta")) {
            // The rule lives in the client's child context, so it is fetched through
            // SpringClientFactory.
            MappingRule rule = (MappingRule) context.getBean(SpringClientFactory.class)
                    .getInstance("service", IRule.class);
            choose(context, "192.168.1.7");
            // Short mode keeps only the first match, alpha, although .* also matches.
            assertEquals(Arrays.asList("alpha"), rule.matches("192.168.1.7"));
            context.getBean(RuleConfiguration.class).setShort(false);
            choose(context, "192.168.1.7");
            assertEquals(Arrays.asList("alpha", "beta"), rule.matches("192.168.1.7"));
        }
    }

    @Test
    public void choosesWithoutRuleConfiguration() {
        // No RuleConfiguration bean exists here, yet a host is still expected.
        try (AnnotationConfigApplicationContext context = context(Service.class)) {
            assertNotNull(choose(context, "192.168.1.7"));
        }
    }
}

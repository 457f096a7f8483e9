/*
 * Ribbon load-balancing rule that routes a client IP to a server whose host matches a regex mapped
 * from that IP, and otherwise falls back to zone-avoidance selection. Each choose call reloads the
 * disable flag, the short-match flag and the regex map from the RuleConfiguration bean. matches
 * then collects the mapped host regexes whose IP regex fits the client IP, and choose scans
 * servers against them.
 */
package org.alvenix.request.service.mapping;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ConcurrentReferenceHashMap;
import org.springframework.util.StringUtils;

/**
 * 描述：
 * ip匹配方式
 *
 */
public class MappingRule extends ZoneAvoidanceRule implements BeanFactoryAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(MappingRule.class);

    /**
     * Keys are regexes tested against the client IP; values are regexes tested against server
     * hosts.
     */
    public Map<String, String> cache = new ConcurrentReferenceHashMap<>();
    public boolean isDisable = false;
    public boolean isShort = false;
    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public Server choose(Object key) {
        String clientIP = key instanceof String ? (String) key : null;

        // If the bean lookup fails, the fields keep their earlier values, or their defaults on the
        // first call.
        try {
            RuleConfiguration configuration = beanFactory.getBean(RuleConfiguration.class);
            isDisable = configuration.mappingIsDisable();
            isShort = configuration.mappingIsShort();
            cache = configuration.mappingMap();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        // A non-String key, or a null or empty IP, skips mapping entirely.
        List<String> valueMatches = StringUtils.isEmpty(clientIP) ? null : matches(clientIP);
        // disable
        if (!isDisable && !CollectionUtils.isEmpty(valueMatches)) {
            ILoadBalancer lb = getLoadBalancer();
            List<Server> allServers = lb.getAllServers();
            LOGGER.info("[{}] choose from: {}", clientIP, allServers);
            // Value order outranks server order: with values [a, b], any host matching a wins over
            // every host matching b.
            for (String valueMatch : valueMatches) {
                for (Server server : allServers) {
                    String host = server.getHost();
                    if (host.matches(valueMatch)) {
                        LOGGER.info("[{}] choose value: {}", clientIP, host);
                        return server;
                    }
                }
            }
        }
        // Reached when mapping is disabled, nothing matched the IP, or no host matched any value.
        return super.choose(key);
    }

    public List<String> matches(String ip) {
        List<String> values = new ArrayList<>(0);
        // With isShort set, only the first matching entry in the map's iteration order is kept.
        for (Iterator<Map.Entry<String, String>> iterator = this.cache.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            try {
                if (ip.matches(key)) {
                    values.add(next.getValue());
                    // 匹配到结果是否停机
                    if (isShort) {
                        break;
                    }
                }
            } catch (Exception e) {
                // An invalid key regex is logged and skipped, so the remaining entries are still
                // checked.
                LOGGER.error("[{}] match error:", key, e);
            }
        }
        LOGGER.info("[{}] match values: {}; short: {}", ip, values, isShort);
        return values;
    }
}

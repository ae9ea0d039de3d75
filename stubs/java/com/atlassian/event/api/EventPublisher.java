// Stand-in for atlassian-event's EventPublisher (Bamboo host API). The host hands in HostEventPublisher.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);

    void publish(Object event);
}

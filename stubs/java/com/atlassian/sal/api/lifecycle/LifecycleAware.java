// Stand-in for SAL's LifecycleAware (Bamboo host API): the host calls onStart and onStop of each component.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}

// Stand-in for Crowd's EntityDescriptor (Bamboo host API): users or groups.
package com.atlassian.crowd.search;

public class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor();
    private static final EntityDescriptor GROUP = new EntityDescriptor();

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }
}

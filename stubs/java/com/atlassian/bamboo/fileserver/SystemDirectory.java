// Stand-in for Bamboo's SystemDirectory (Bamboo host API): the host's home folder, from the system
// property bamboo.home (default target/bamboo-home).
package com.atlassian.bamboo.fileserver;

import java.io.File;

public class SystemDirectory {
    public static File getApplicationHome() {
        return new File(System.getProperty("bamboo.home", "target/bamboo-home")).getAbsoluteFile();
    }
}

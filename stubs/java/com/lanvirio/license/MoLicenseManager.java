// Stand-in for the maker's licence library: declared by the plug-in, never called.
package com.lanvirio.license;

public class MoLicenseManager {
}

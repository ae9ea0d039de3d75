// Stand-in for SAL's LoginUriProvider (Bamboo host API): the host's login page with a return URL.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}

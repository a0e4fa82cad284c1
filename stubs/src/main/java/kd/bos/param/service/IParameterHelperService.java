/*
 * Stand-in for the host platform: facts about where parameters are kept. Global parameters sit on
 * the root org, the setting org.root (default 100000).
 */
package kd.bos.param.service;

import kd.bos.host.Host;

public interface IParameterHelperService {

    default Long getParamRootOrgId() {
        return Long.valueOf(Host.setting("org.root", "100000"));
    }
}

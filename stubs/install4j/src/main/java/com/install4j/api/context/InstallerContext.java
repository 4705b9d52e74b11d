// Stand-in for the install4j runtime (no registry serves it): the installer's context, with the
// members the condition scripts call. The installer hands it in; here RunScript does.
package com.install4j.api.context;

public interface InstallerContext {

    boolean getBooleanVariable(String variableName);

    boolean isUnattended();
}

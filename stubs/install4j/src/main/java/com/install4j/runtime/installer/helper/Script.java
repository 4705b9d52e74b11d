// Stand-in for the install4j runtime (no registry serves it): the base class of the scripts that
// the installer compiles, here with the one member they override.
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

public abstract class Script implements Serializable {

    private static final long serialVersionUID = 1;

    protected abstract Object evaluate(Object[] args) throws Exception;
}

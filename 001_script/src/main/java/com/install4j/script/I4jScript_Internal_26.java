/*
 * Evaluates a condition for an install action that holds when the installer variable
 * sys.programGroupDisabled is false.
 */
package com.install4j.script;

public class I4jScript_Internal_26 extends com.install4j.runtime.installer.helper.Script {

  private static final long serialVersionUID = 1;

  private boolean eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.actions.InstallAction action) throws Exception {
    return !context.getBooleanVariable("sys.programGroupDisabled");
  }

  protected Object evaluate(final Object[] args) throws Exception {
    // args must hold the installer context at index 0 and the action at index 1, or the casts
    // throw ClassCastException.
    return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
  }    
}

/*
 * Evaluates a condition for an install action that holds only when the variable
 * executeLauncherAction is true and the installer is not running unattended.
 */
package com.install4j.script;

public class I4jScript_Internal_28 extends com.install4j.runtime.installer.helper.Script {

  private static final long serialVersionUID = 1;

  private boolean eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.actions.InstallAction action) throws Exception {
    // Either failing check gives false, so executeLauncherAction set to true during an unattended
    // run still yields false.
    if (!context.getBooleanVariable("executeLauncherAction") || context.isUnattended()) {
      return false;
    }
    return true;
  }

  protected Object evaluate(final Object[] args) throws Exception {
    return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
  }    
}

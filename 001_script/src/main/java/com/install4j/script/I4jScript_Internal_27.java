/*
 * Evaluates a condition for an install action that holds in every case.
 */
package com.install4j.script;

public class I4jScript_Internal_27 extends com.install4j.runtime.installer.helper.Script {

  private static final long serialVersionUID = 1;

  private boolean eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.actions.InstallAction action) throws Exception {
    // Neither the context nor the action is read, so installer state cannot change the result.
    return true;
  }

  protected Object evaluate(final Object[] args) throws Exception {
    // The boolean from eval is passed through PrimitiveWrapper.wrap so evaluate can return it as
    // an Object.
    return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
  }    
}

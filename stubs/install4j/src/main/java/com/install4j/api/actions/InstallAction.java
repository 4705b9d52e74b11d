// Stand-in for the install4j runtime (no registry serves it): the action a condition belongs to.
// The condition scripts only cast to it.
package com.install4j.api.actions;

public interface InstallAction {
}

/*
 * Runs installer condition scripts by class number through RunScript.evaluate, which turns
 * name=value settings and an optional --unattended flag into a context and passes it, with an
 * action, to the script. Script 26 is the negation of sys.programGroupDisabled, script 28 needs
 * executeLauncherAction and an attended run, and scripts 27 and 31 are true whatever the settings.
 */
package com.install4j.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.install4j.runtime.installer.helper.RunScript;

class ConditionScriptsTest {

    private static Object run(String number, String... settings) throws Exception {
        return RunScript.evaluate("com.install4j.script.I4jScript_Internal_" + number, settings);
    }

    @Test
    void programGroupConditionIsTrueExactlyWhenTheGroupIsNotDisabled() throws Exception {
        assertEquals(true, run("26", "sys.programGroupDisabled=false"));
        assertEquals(false, run("26", "sys.programGroupDisabled=true"));
    }

    @Test
    void launchConditionNeedsTheLauncherActionAndAnAttendedRun() throws Exception {
        assertEquals(true, run("28", "executeLauncherAction=true"));
        assertEquals(false, run("28", "executeLauncherAction=true", "--unattended"));
        assertEquals(false, run("28", "executeLauncherAction=false"));
    }

    @Test
    void constantConditionsAreTrueButStillCastTheirArguments() throws Exception {
        assertEquals(true, run("27", "--unattended"));
        assertEquals(true, run("31", "sys.programGroupDisabled=true"));
        // A String in the first slot makes script 27 fail its cast, and a String in the second
        // slot makes script 31 fail its cast, so neither fixed-result script skips its arguments.
        assertThrows(ClassCastException.class, () -> new I4jScript_Internal_27().evaluate(new Object[] {"context", null}));
        assertThrows(ClassCastException.class, () -> new I4jScript_Internal_31().evaluate(new Object[] {null, "action"}));
    }
}

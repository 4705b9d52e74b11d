// Example standing in for the install4j installer's part: it builds an installer context from the
// variables it is given, creates a condition script by name, calls its evaluate and prints the
// result. Usage: RunScript SCRIPT_CLASS [name=value ...] [--unattended]
package com.install4j.runtime.installer.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;

public class RunScript {

    public static void main(String[] args) throws Exception {
        System.out.println(evaluate(args[0], Arrays.copyOfRange(args, 1, args.length)));
    }

    public static Object evaluate(String scriptClass, String... settings) throws Exception {
        final Map<String, String> variables = new HashMap<>();
        boolean unattendedSetting = false;
        for (String setting : settings) {
            if (setting.equals("--unattended")) {
                unattendedSetting = true;
            } else {
                String[] pair = setting.split("=", 2);
                variables.put(pair[0], pair[1]);
            }
        }
        final boolean unattended = unattendedSetting;
        InstallerContext context = new InstallerContext() {
            public boolean getBooleanVariable(String variableName) {
                return Boolean.parseBoolean(variables.get(variableName));
            }

            public boolean isUnattended() {
                return unattended;
            }
        };
        InstallAction action = new InstallAction() {
        };
        Script script = (Script) Class.forName(scriptClass).getDeclaredConstructor().newInstance();
        return script.evaluate(new Object[] {context, action});
    }
}

/*
 * Shows a fixed-layout window for choosing the daily hours of auto-downloads and saves the choice
 * both to the config file and to PlayOnCloudDownloader's shared startHour and endHour fields. Both
 * combo boxes list the same 24 labels, and each label's position equals its 24-hour value, so
 * stored hours are selected directly by index and convertHourLabel turns a picked label back into
 * a number. Save first syncs the stored hours with the file, or writes a default file if none
 * exists, then replaces each old key line with the new one and relabels the time-window menu item.
 * Where an AppleScript engine exists, it is asked to activate the application so the window comes
 * forward.
 */
package misc;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lombok.SneakyThrows;

/**
 * Holds the widgets of one window; each planWindow call builds a new frame and rebinds these
 * fields to it.
 */
public class TimePicker {
        JLabel headingLabel, startLabel, endLabel;
        JFrame frm;
        JButton saveButton, resetButton;
        JPanel panel;
        JComboBox<String> startHours, endHours;

    public void planWindow() {
        frm = new JFrame("PlayOn Auto-Download Hours");
        panel = new JPanel(null);
        frm.add(panel);

        // Index i is hour i on a 24-hour clock, e.g. index 13 is 1pm; the setSelectedIndex calls
        // below and convertHourLabel both rely on this order.
        String[] hours = {"12am", "1am", "2am", "3am", "4am", "5am", "6am", "7am", "8am", "9am", "10am", "11am", "12pm", "1pm", "2pm", "3pm", "4pm", "5pm", "6pm", "7pm", "8pm", "9pm", "10pm", "11pm"};

        if (PlayOnCloudDownloader.isMac) {
            headingLabel = new JLabel("Set auto-downloads hours:");
        } else {
            headingLabel = new JLabel("Set the hours when auto-downloads will occur:");
        }

        startLabel = new JLabel("Choose Start Time");
        endLabel = new JLabel("Choose End Time");
        // A bold copy of the heading's default font, shared by all three labels.
        Font newLabelFont = new Font(headingLabel.getFont().getName(), Font.BOLD, headingLabel.getFont().getSize());
        headingLabel.setFont(newLabelFont);
        startLabel.setFont(newLabelFont);
        endLabel.setFont(newLabelFont);

        headingLabel.setHorizontalAlignment(SwingConstants.LEFT);
        startLabel.setHorizontalAlignment(SwingConstants.LEFT);
        endLabel.setHorizontalAlignment(SwingConstants.LEFT);

        // The panel has no layout manager, so each component needs explicit bounds or it keeps a
        // zero size and does not show.
        headingLabel.setBounds(40,20,300, 30);
        startLabel.setBounds(50, 55, 200, 30);
        endLabel.setBounds(50, 135, 200, 30);

        saveButton = new JButton("Save");
        saveButton.setBounds(200, 80, 100, 30);
        resetButton = new JButton("Reset");
        resetButton.setBounds(200, 160, 100, 30);

        startHours = new JComboBox<String>(hours);
        endHours = new JComboBox<String>(hours);

        startHours.setBounds(50, 80, 100,30);
        endHours.setBounds(50, 160,100,30);

        panel.add(headingLabel);
        panel.add(startLabel);
        panel.add(startHours);
        panel.add(endLabel);
        panel.add(endHours);
        panel.add(saveButton);
        panel.add(resetButton);
        // JComboBox.setSelectedIndex throws IllegalArgumentException below -1 or above 23, so the
        // stored hours must stay within 0 to 23 for the window to open.
        startHours.setSelectedIndex(PlayOnCloudDownloader.startHour);
        endHours.setSelectedIndex(PlayOnCloudDownloader.endHour);

        frm.setSize(360, 280);
        frm.setLocationRelativeTo(null);
        ImageIcon icon = new ImageIcon(PlayOnCloudDownloader.class.getResource(PlayOnCloudDownloader.iconPath));

        frm.setIconImage(icon.getImage());
        frm.setResizable(false);
        frm.setVisible(true);
        // When no AppleScript engine is available, this call does nothing.
        BringSelfToFocus();
        frm.toFront();
        BringSelfToFocus();
        frm.toFront();

        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Restores the shared in-memory hours, which hold the last saved or loaded values,
                // not fixed defaults.
                startHours.setSelectedIndex(PlayOnCloudDownloader.startHour);
                endHours.setSelectedIndex(PlayOnCloudDownloader.endHour);
            }
        });



        saveButton.addActionListener(new ActionListener() {
            // Lets checked exceptions leave actionPerformed, whose interface method declares none.
            @SneakyThrows
            public void actionPerformed(ActionEvent e)
            {
                try {
                    File f = new File(PlayOnCloudDownloader.cfgFileName);

                    // Rereads both hours from the file because the replacements below match the
                    // whole old lines. Example: a file line "startHour=22" becomes "startHour=1"
                    // when 1am is picked.
                    if (f.exists ()) {
                        String line;
                        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                            while ((line = br.readLine()) != null) {
                                // Only lines that start with the key count, and the number is the
                                // text after key=; a value that fails to parse jumps to the empty
                                // catch below, leaving any later lines unread.
                                if (line.indexOf("startHour") == 0) {
                                    PlayOnCloudDownloader.startHour = Integer.parseInt(line.split("startHour=")[1]);
                                }
                                if (line.indexOf("endHour") == 0) {
                                    PlayOnCloudDownloader.endHour = Integer.parseInt(line.split("endHour=")[1]);
                                }
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // A missing file is created from the current shared values so the
                        // replacements below find their old lines; rids is written with nothing
                        // after the equals sign and no final newline.
                        f.createNewFile();
                        FileWriter cfgFileWriter = new FileWriter(f);
                        String defaultCfgFile = "startHour=".concat(Integer.toString(PlayOnCloudDownloader.startHour)).concat("\n").concat("endHour=").concat(Integer.toString(PlayOnCloudDownloader.endHour)).concat("\n").concat("blockSleep=").concat(Boolean.toString(PlayOnCloudDownloader.blockSleep)).concat("\n").concat("rids=");
                        cfgFileWriter.write(defaultCfgFile);
                        cfgFileWriter.close();
                    }
                } catch (Exception ex) {}



                // Any failure in the file step above is ignored, and the save goes on with the
                // hours held in memory.
                String selectedStartHour = startHours.getSelectedItem().toString();
                String selectedStartHourValue = convertHourLabel(selectedStartHour);
                // The old line is built from the value still in memory, so the field must change
                // only after the replacement: with startHour 9 and 2pm picked, startHour=9 becomes
                // startHour=14, then the field becomes 14.
                PlayOnCloudDownloader.replaceLineInFile(PlayOnCloudDownloader.cfgFileName, "startHour=".concat(Integer.toString(PlayOnCloudDownloader.startHour)), "startHour=".concat(selectedStartHourValue));
                PlayOnCloudDownloader.startHour = Integer.parseInt(selectedStartHourValue);

                String selectedEndHour = endHours.getSelectedItem().toString();
                String selectedEndHourValue = convertHourLabel(selectedEndHour);
                PlayOnCloudDownloader.replaceLineInFile(PlayOnCloudDownloader.cfgFileName, "endHour=".concat(Integer.toString(PlayOnCloudDownloader.endHour)), "endHour=".concat(selectedEndHourValue));
                PlayOnCloudDownloader.endHour = Integer.parseInt(selectedEndHourValue);

                // Joins the converted start and end hours with a dash for the menu item's label.
                String timeWindowDisplay = PlayOnCloudDownloader.convertHour(PlayOnCloudDownloader.startHour).concat("-").concat(PlayOnCloudDownloader.convertHour(PlayOnCloudDownloader.endHour));

                PlayOnCloudDownloader.TimeWindowItem.setLabel("Adjust Time Window  (".concat(timeWindowDisplay).concat(")"));

                // Closes only this window; the rest of the application keeps running.
                frm.dispose();
            }
        });

    }

    private static void BringSelfToFocus() {
        AppleScript("tell me to activate");
    }

    /**
     * Evaluates the script with the engine registered as AppleScript and returns its result cast
     * to String; it returns null when no such engine exists or the script fails, logging the
     * failure.
     */
    private static String AppleScript(String script) {
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("AppleScript");
        if (engine == null) {
            return null;
        }
        try {
            return (String) engine.eval(script);
        } catch (ScriptException e) {
            PlayOnCloudDownloader.log(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call makes a fresh TimePicker that opens its own window.
     */
    public static void createAndShowGUI() {
        TimePicker frame = new TimePicker();
        frame.planWindow();
    }

    /**
     * Maps a label from the hours list to its 24-hour value as a string: 12am gives 0, 12pm gives
     * 12, 1pm gives 13. Any other text gives an empty string, but the combo boxes only offer
     * listed labels.
     */
    public static String convertHourLabel(String hourString) {
            if (hourString.equals("12am")) {
                return "0";
            } else if (hourString.equals("1am")) {
                return "1";
            } else if (hourString.equals("2am")) {
                return "2";
            } else if (hourString.equals("3am")) {
                return "3";
            } else if (hourString.equals("4am")) {
                return "4";
            } else if (hourString.equals("5am")) {
                return "5";
            } else if (hourString.equals("6am")) {
                return "6";
            } else if (hourString.equals("7am")) {
                return "7";
            } else if (hourString.equals("8am")) {
                return "8";
            } else if (hourString.equals("9am")) {
                return "9";
            } else if (hourString.equals("10am")) {
                return "10";
            } else if (hourString.equals("11am")) {
                return "11";
            } else if (hourString.equals("12pm")) {
                return "12";
            } else if (hourString.equals("1pm")) {
                return "13";
            } else if (hourString.equals("2pm")) {
                return "14";
            } else if (hourString.equals("3pm")) {
                return "15";
            } else if (hourString.equals("4pm")) {
                return "16";
            } else if (hourString.equals("5pm")) {
                return "17";
            } else if (hourString.equals("6pm")) {
                return "18";
            } else if (hourString.equals("7pm")) {
                return "19";
            } else if (hourString.equals("8pm")) {
                return "20";
            } else if (hourString.equals("9pm")) {
                return "21";
            } else if (hourString.equals("10pm")) {
                return "22";
            } else if (hourString.equals("11pm")) {
                return "23";
            }

            return "";
        }


}

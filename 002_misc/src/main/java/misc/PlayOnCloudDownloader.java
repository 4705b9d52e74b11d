/*
 * Runs a tray-resident downloader that waits for a user to sign in, then every five minutes,
 * inside a configured hour window, lists recent cloud recordings and saves new ones into a local
 * recordings folder. main detects the platform, waits for a token file, reads settings and
 * processed IDs from a key=value config file, builds the tray menu, then loops forever. Each pass
 * trades the stored auth token for a session token with doPOST, reads the library and per-entry
 * download grants with doGET, and streams each file through doDownload into a ".mp4partial" file
 * that is renamed on success. Static flags such as downloadsEnabled, startHour and endHour are
 * shared by the menu listeners, the loop and doDownload.
 */
package misc;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so main, the listeners it registers and the helper methods all read and
 * write the same fields directly.
 */
public class PlayOnCloudDownloader {

    /**
     * Lowercased once so the indexOf checks in main can look for "mac", "nux" or "windows" without
     * caring about case; the same value is sent as the x-mmt-os header on every API call.
     */
    private static final String os = System.getProperty("os.name").toLowerCase(); //also see isWindows and isMac booleans
    private static final String device = "desktop";
    private static final String app = "PlayOn Cloud PC Downloader";
    private static final String version = "1.0.0.1";
    /**
     * Built from the JVM's user.language and user.country properties, for example "en_US", and
     * sent as the x-mmt-locale header.
     */
    private static final String locale = System.getProperty("user.language") + "_" + System.getProperty("user.country");
    /**
     * Combines the app name, the version and the raw, not lowercased, os.name in parentheses;
     * doGET, doPOST and doDownload all send it as User-Agent.
     */
    private static final String userAgent = app + " " + version + " (" + System.getProperty("os.name") + ")";
    /**
     * Can be overridden at launch with a -DbaseURL system property; it must end with a slash
     * because paths such as "library" and "login/at" are appended to it directly.
     */
    public static final String baseURL = System.getProperty("baseURL", "https://api.cloud-dvr.example/v3/");
    /**
     * Also overridable by system property; the tray menu appends "list/" or "list/at/" plus the
     * encoded auth token to it.
     */
    public static final String webURL = System.getProperty("webURL", "https://www.cloud-dvr.example/");
    /**
     * Library entries whose Updated time is this many whole hours or more before the current UTC
     * time are skipped by the download loop.
     */
    private static final int hoursBackToGo = 72;
    public static final String iconPath = "images/cloud-download16.png";
    /**
     * Built once when the class loads and shared by the popup menu, the listeners and the success
     * or failure notices raised from the download loop.
     */
    private static final TrayIcon trayIcon = new TrayIcon(createImage(iconPath, "PlayOn Cloud Downloader"));

    /**
     * Long-lived credential loaded from the last line of the token file; the empty string means
     * nothing has been loaded yet, and the loop clears it again when the server rejects it.
     */
    public static String authToken = "";
    /**
     * Short-lived session token returned by the login/at call and sent as Authorization on library
     * requests; it is reset to empty when a library fetch fails, which makes the next pass log in
     * again.
     */
    public static String token = "";
    public static int loginWindowWidth = 260;
    public static int loginWindowHeight = 100;
    /**
     * Hours are 0–23 and are compared with the local clock; with the defaults 2 and 7 the window
     * runs from 2:00 up to, but not including, 7:00. Both values are replaced by the config file
     * when it holds them.
     */
    public static int startHour = 2;
    public static int endHour = 7;
    /**
     * Flipped by the tray menu and read by the loop and by doDownload on every chunk, so switching
     * it off also stops a copy that is in progress.
     */
    public static boolean downloadsEnabled = true;
    /**
     * When true and downloads are enabled, each loop pass nudges the mouse pointer; the checkbox
     * that sets it is only offered on non-Mac systems.
     */
    public static boolean blockSleep = false;
    public static String pocVideosDir = "";
    /**
     * These three names are relative to the working directory; on Mac main replaces each with a
     * full path inside the user's Application Support folder.
     */
    public static String cfgFileName = "poc-downloader.cfg";
    public static String logFileName = "poc-downloader.log";
    public static String tokenFileName = "token";

    public static final PopupMenu popup = new PopupMenu();
    /**
     * Its label is rewritten in main to show the current window, for example "Adjust Time Window
     * (2am-7am)".
     */
    public static final MenuItem TimeWindowItem = new MenuItem("Adjust Time Window");
    
    /**
     * The defaults assume Windows; main clears isWindows and sets one of the other two flags when
     * os.name names a Mac or a Unix-like system.
     */
    public static boolean isWindows = true;
    public static boolean isMac = false;
    public static boolean isNix = false;
    

    @SuppressWarnings("Convert2Lambda")
    public static void main(String[] args) {

        //It's time to begin...
        try {
            // Matches lowercased names such as "mac os x".
            if ((os.indexOf("mac") > -1)) {
                isWindows = false;
                isMac = true;
            }

            // Matches "linux" and other names containing "nix", "nux" or "aix".
            if ((os.indexOf("nix") > -1) || (os.indexOf("nux") > -1) || (os.indexOf("aix") > -1)) {
                isWindows = false;
                isNix = true;
            }

            // Creates the default config only when no file exists at the current cfgFileName; on
            // Mac this still uses the relative name, and the config-reading step further down
            // calls it again after the path has been moved.
            writeNewCfgFile();
            if(isMac) {
                //the logic here is only created for Mac folders now.
                File appSupportDir = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "PlayOn Cloud Downloader");
                if (!appSupportDir.exists()) {
                    appSupportDir.mkdir();
                }
                // Prefixing happens before any log call, so on Mac the log is written to this
                // folder from its first line.
                cfgFileName = appSupportDir + File.separator + cfgFileName;
                logFileName = appSupportDir + File.separator + logFileName;
                tokenFileName = appSupportDir + File.separator + tokenFileName;
            }

            //Check for older log file and delete it
            File oldfile = new File(logFileName);
            // Each launch starts with a fresh log; log() creates a new file on its first write.
            if (oldfile.exists()) {
                oldfile.delete();
            }
            
            // "Movies" is used for Mac and Unix-like systems; only an os name containing "windows"
            // switches to "Videos".
            String videosFolderName = "Movies";
            if ((os.indexOf("Windows") > -1) || (os.indexOf("windows") > -1)) {
                videosFolderName = "Videos";
            }
            // This local File is captured by the menu listeners and the loop; userVideoFolder is
            // its parent, which is created first because mkdir makes only one level.
            File pocVideosDir = new File(System.getProperty("user.home") + File.separator + videosFolderName + File.separator + "PlayOn Cloud Recordings");
            File userVideoFolder = new File(System.getProperty("user.home") + File.separator + videosFolderName);
            // The token file's existence is the only signal main uses to decide that a login has
            // completed; it polls for the file rather than being called back.
            File tokenFile = new File(tokenFileName);

            // On systems without the Windows look-and-feel class the call throws, the empty catch
            // keeps the default look, and the bold-font setting on the next line is skipped as
            // well.
            try {
                // Use the Windows look and feel where available
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            
                // Turn off metal's use of bold fonts
                UIManager.put("swing.boldMetal", Boolean.FALSE);
            } catch (Exception e) {

            }

            try {
                //If the user is logged out, we need to present that first...
                try {
                    // With no token file the Login window is shown and the main thread blocks
                    // here, checking every five seconds, with no timeout, until the file appears.
                    if (!tokenFile.exists()) {
                        Login frame = new Login();
                        frame.setSize(loginWindowWidth, loginWindowHeight);
                        frame.setVisible(true);

                        //we need to now wait until the token file exists
                        boolean loggedIn = false;
                        while (!loggedIn) {

                            if (tokenFile.exists()) {
                                loggedIn = true;
                                continue;
                            }
                            //sleep between checks to avoid thrashing the app
                            Thread.sleep(5 * 1000);
                        }

                    } else {
                        //since have a token (we're logged in) tell the user where to go...
                        String trayType = "desktop tray";
                        if(isMac){
                            trayType = "menu bar";
                        }
                        // Already logged in: a modal notice tells the user where the icon lives,
                        // and a helper thread closes it after one second.
                        JOptionPane jop = new JOptionPane("Access PlayOn Cloud Downloader from your " + trayType + ".", JOptionPane.INFORMATION_MESSAGE);
                        final JDialog dialog = jop.createDialog(null, "PlayOn Cloud Downloader");
                        // The helper thread is needed because setVisible on a modal dialog blocks
                        // the main thread until the dialog is disposed.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {

                                }
                                dialog.dispose();
                            }

                        });
                        thread.start();

                        dialog.setVisible(true);
                    }
                } catch (Exception e) {
                    // Any failure while showing login or the notice is reported in an
                    // always-on-top message box, and startup then continues with the config step.
                    JDialog jdialogI = new JDialog();
                    jdialogI.setAlwaysOnTop(true);
                    JOptionPane.showMessageDialog(jdialogI, e.getMessage());
                }

                // Holds the IDs of entries already downloaded, loaded from the rids= line and
                // grown with push; isInArray compares them as integers.
                String[] processedRidArray = new String[0];
                try {
                    File configFile = new File(cfgFileName);
                    if (configFile.exists()) {
                        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                // indexOf equal to 0 means the line starts with the key. For
                                // "startHour=3", split("startHour=") gives ["", "3"], so index 1
                                // holds the value.
                                if (line.indexOf("startHour") == 0) {
                                    startHour = Integer.parseInt(line.split("startHour=")[1]);
                                    log("Start Hour:  " + startHour);
                                }
                                if (line.indexOf("endHour") == 0) {
                                    endHour = Integer.parseInt(line.split("endHour=")[1]);
                                    log("End Hour:  " + endHour);
                                }
                                if (line.indexOf("downloadsEnabled") == 0) {
                                    downloadsEnabled = Boolean.parseBoolean(line.split("downloadsEnabled=")[1]);
                                    log("Downloads enabled:  " + downloadsEnabled);
                                }
                                if (line.indexOf("blockSleep") == 0) {
                                    blockSleep = Boolean.parseBoolean(line.split("blockSleep=")[1]);
                                    log("Block sleep:  " + blockSleep);
                                }
                                // In the file that writeNewCfgFile produces, the "rids=" line has
                                // nothing after the key, so split returns no second element and
                                // index 1 throws; the outer catch absorbs it, and since rids is
                                // the last key written, the values above it have already been
                                // read.
                                if (line.indexOf("rids") == 0) {
                                    // A saved line such as "rids=12,34" yields "12" and "34", each
                                    // appended to processedRidArray.
                                    String[] cfgRidArray = line.split("rids=")[1].split(",");
                                    for (int i = 0; i < cfgRidArray.length; i++) {
                                        processedRidArray = push(processedRidArray, cfgRidArray[i]);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        writeNewCfgFile();
                    }
                } catch (Exception e) {
                    // Reached on any parse or read failure; writeNewCfgFile does nothing when the
                    // file exists, so a bad file is left as it is and the values parsed before the
                    // failure stay in effect.
                    writeNewCfgFile();
                }

                try {
                    // Without tray support no menu is built, but the download loop below still
                    // runs with the settings read from the config.
                    if (SystemTray.isSupported()) {

                        log("SystemTray is supported");
                        final SystemTray tray = SystemTray.getSystemTray();

                        final MenuItem ExitItem = new MenuItem("Quit");
                        final MenuItem LogoutAndQuit = new MenuItem("Logout & Quit");
                        // The label shows the action a click will take, and the toggle listener
                        // swaps it on every click.
                        String doDownloadsMenu = downloadsEnabled ? "Disable Downloads" : "Enable Downloads";
                        final MenuItem EnableDisableItem = new MenuItem(doDownloadsMenu);
                        final MenuItem OpenFolderItem = new MenuItem("Open Recordings Folder");
                        final MenuItem OpenCloudRecordings = new MenuItem("See All Cloud Recordings");
                        final MenuItem aboutItem = new MenuItem("About");
                        String trayType = "Tray";
                        if(isMac){
                            trayType = "Menu Bar";
                        }
                        final MenuItem HideIconItem = new MenuItem("Hide " + trayType + " Icon");
                        // For example 2 and 7 become "2am-7am"; an hour outside 0–24 would show as
                        // an empty string.
                        String timeWindowDisplay = convertHour(startHour) + "-" + convertHour(endHour);
                        TimeWindowItem.setLabel("Adjust Time Window  (" + timeWindowDisplay + ")");
                        String systemType = "PC";
                            if(isMac){
                                systemType = "Mac";
                            }
                        // The checkbox starts in the state read from the config.
                        final CheckboxMenuItem cb = new CheckboxMenuItem("Prevent " + systemType + " Sleep (BETA)");

                        Menu topMenu = new Menu("Top Menu");
                        final MenuItem subMenu1 = new MenuItem("Sub Menu 1");
                        final MenuItem subMenu2 = new MenuItem("Sub Menu 2");

                        cb.setState(blockSleep);

                        //Add the submenu options
                        topMenu.add(subMenu1);
                        topMenu.add(subMenu2);

                        //Add components to popup menu, in the order displayed
                        popup.add(aboutItem);
                        popup.addSeparator();
                        popup.add(HideIconItem);
                        popup.add(OpenFolderItem);
                        popup.add(OpenCloudRecordings);
                        popup.add(TimeWindowItem);
                        popup.add(EnableDisableItem);
                        // The sleep-prevention checkbox is only added to the popup on non-Mac
                        // systems.
                        if(!isMac){
                            popup.add(cb);
                        }
                        popup.addSeparator();
                        popup.add(LogoutAndQuit);
                        popup.add(ExitItem);

                        // The popup becomes usable only once the icon is added to the tray at the
                        // end of this block.
                        trayIcon.setPopupMenu(popup);
                        trayIcon.setToolTip("PlayOn Cloud Downloader");
                        trayIcon.setImageAutoSize(true);

                        //Exit the application
                        ExitItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // The icon is removed before System.exit, so the tray is not left
                                // showing it.
                                log("Exiting the application");
                                tray.remove(trayIcon);
                                System.exit(0);
                            }
                            
                            
                        });

                        TimeWindowItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {

                                TimePicker.createAndShowGUI();
                                log("Showing time adjustment window...");
                            }
                        });

                        // Creates the videos folder and then the recordings folder if either is
                        // missing, then opens the recordings folder in the system file manager; an
                        // IOException is only printed.
                        OpenFolderItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                try {
                                    if (!userVideoFolder.exists()) {
                                        userVideoFolder.mkdir();
                                    }

                                    if (!pocVideosDir.exists()) {
                                        boolean madeDir = pocVideosDir.mkdir();
                                        if (!madeDir) {
                                            log("Sorry couldn\u2019t create specified directory");
                                        }
                                    }
                                    Desktop.getDesktop().open(pocVideosDir);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });

                        OpenCloudRecordings.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {

                                try 
                                {
                                    // Both the Desktop class and its BROWSE action must be
                                    // available; otherwise the user sees the browser message.
                                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                                        // When an auth token has been loaded it is URL-encoded
                                        // into the list/at/ path; otherwise the plain list page is
                                        // opened.
                                        if (authToken != ""){
                                            Desktop.getDesktop().browse(new URI(webURL + "list/at/" + URLEncoder.encode(authToken, "UTF-8")));
                                        } else {
                                            Desktop.getDesktop().browse(new URI(webURL + "list/"));
                                        }
                                    } else {
                                            JDialog jdialogBrowser = new JDialog();
                                            jdialogBrowser.setAlwaysOnTop(true);
                                            JOptionPane.showMessageDialog(jdialogBrowser, "PlayOn Cloud Downloader is unable to launch the default browser.", "Browser Issue", JOptionPane.INFORMATION_MESSAGE);
                                    }
                                } catch (Exception ex) {
                                    JDialog jdialogBrowser = new JDialog();
                                    jdialogBrowser.setAlwaysOnTop(true);
                                    JOptionPane.showMessageDialog(jdialogBrowser, "PlayOn Cloud Downloader is unable to launch the default browser.", "Browser Issue", JOptionPane.INFORMATION_MESSAGE);
                                }

                            }
                        });

                        // Only removes the icon; the download loop keeps running in the
                        // background.
                        HideIconItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                tray.remove(trayIcon);
                            }
                        });

                        // Deleting the token file makes the next launch show the Login window
                        // again.
                        LogoutAndQuit.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                log("Logging out and exiting the application");
                                try {
                                    if (tokenFile.exists()) {
                                        tokenFile.delete();
                                    }
                                } catch (Exception ex) {

                                }

                                System.exit(0);
                            }
                        });

                        // Flips the shared flag, which the loop and a running doDownload read,
                        // then relabels the item and writes the new value to the config.
                        EnableDisableItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                if (downloadsEnabled) {
                                    downloadsEnabled = false;
                                    log("Downloads Disabled.");
                                    EnableDisableItem.setLabel("Enable Downloads");
                                    // replaceLineInFile only changes text it finds, so if the
                                    // config holds neither "downloadsEnabled=true" nor
                                    // "downloadsEnabled=false" the flag changes for this run but
                                    // not on disk.
                                    replaceLineInFile(cfgFileName, "downloadsEnabled=true", "downloadsEnabled=false");
                                } else {
                                    downloadsEnabled = true;
                                    log("Downloads Enabled.");
                                    EnableDisableItem.setLabel("Disable Downloads");
                                    replaceLineInFile(cfgFileName, "downloadsEnabled=false", "downloadsEnabled=true");
                                }
                            }

                        });
                        aboutItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {

                                JOptionPane jop = new JOptionPane("PlayOn Cloud Downloader " + version + " by Sample Software Co.", JOptionPane.INFORMATION_MESSAGE);
                                JDialog dialog = jop.createDialog(null, "About");
                                dialog.setVisible(true);
                            }

                        });

                        //Do something when left clicked.
                        trayIcon.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                // Only the left button is logged; the popup itself is opened by
                                // the TrayIcon.
                                if (e.getButton() == MouseEvent.BUTTON1) {
                                    log("Left click happened!");
                                }
                            }

                        });

                        //Do something when tray icon is double clicked.
                        trayIcon.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {

                                // Builds the status text, for example "ENABLED from 2am-7am." when
                                // downloads are on.
                                String stringdownloadsEnabled = "DISABLED.";
                                if (downloadsEnabled) {
                                    stringdownloadsEnabled = "ENABLED from " + convertHour(startHour) + "-" + convertHour(endHour) + ".";
                                }

                                JOptionPane jop = new JOptionPane("Recordings folder:  " + pocVideosDir.toString() + "  " + "\n" + "\n" + "Auto-download is " + stringdownloadsEnabled + "\n" + "\n", JOptionPane.INFORMATION_MESSAGE);
                                JDialog dialog = jop.createDialog(null, "PlayOn Cloud Downloader " + version);
                                dialog.setVisible(true);
                            }

                        });

                        // SELECTED means the box was just checked; the flag and the config line
                        // are updated to match, in the same way as the downloads toggle.
                        cb.addItemListener(new ItemListener() {
                            public void itemStateChanged(ItemEvent e) {

                                int stateChange = e.getStateChange();
                                if (stateChange == ItemEvent.SELECTED) { //checked
                                    blockSleep = true;
                                    log("Block Sleep enabled.");
                                    replaceLineInFile(cfgFileName, "blockSleep=false", "blockSleep=true");
                                } else {  //unchecked
                                    blockSleep = false;
                                    log("Block Sleep disabled.");
                                    replaceLineInFile(cfgFileName, "blockSleep=true", "blockSleep=false");
                                }

                            }
                        });

                        // Shared by both submenu items, but only the "Sub Menu 1" label is logged.
                        ActionListener listener = new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                MenuItem item = (MenuItem) e.getSource();
                                if ("Sub Menu 1".equals(item.getLabel())) {
                                    log(item.getLabel());
                                }
                            }
                        };

                        subMenu1.addActionListener(listener);
                        subMenu2.addActionListener(listener);

                        try {
                            // If adding the icon fails with AWTException the error is ignored and
                            // the app keeps running without a visible icon.
                            tray.add(trayIcon);

                        } catch (AWTException e) {
                        }

                    } else {
                        log("SystemTray is not supported.");
                    }
                } catch (Exception e) {
                    log("Exception in system tray logic.");
                }

                // Reads every line of the token file and keeps the last one as the auth token.
                if (authToken == "") {
                    if (tokenFile.exists()) {
                        //Read authToken from file here
                        try (BufferedReader br = new BufferedReader(new FileReader(tokenFile))) {

                            String st;
                            while ((st = br.readLine()) != null) {
                                authToken = st;
                            }

                        }
                    }
                }

                //The main auto-downloader loop should start here...
                //Note:  the things that happen at startup should only happen once...  
                while (true) {

                    //If they want the app to stay awake...
                    try {

                        // Runs once per pass, so at most every five minutes, and only when
                        // downloads and sleep blocking are both enabled.
                        if (downloadsEnabled) {
                            if (blockSleep) {
                                //Create an instance of the Robot class
                                Robot hal = new Robot();
                                // The pointer is moved one pixel down-right and then one pixel
                                // up-left from its new position, which normally puts it back where
                                // it began.
                                Point pObj = MouseInfo.getPointerInfo().getLocation();

                                //Nudge the mouse by one pixel and back
                                hal.mouseMove(pObj.x + 1, pObj.y + 1);
                                pObj = MouseInfo.getPointerInfo().getLocation();
                                hal.mouseMove(pObj.x - 1, pObj.y - 1);
                                log("We moved the mouse to block sleep.");
                            }
                        }
                    } catch (Exception e) {
                        log("Exception moving mouse.");
                    }

                    // Any exception from here on ends only the current pass; the catches below log
                    // it and the loop sleeps and retries.
                    try {

                        log("...............................STARTING NEW LOOP...............................");
                        // Both folders are recreated on every pass in case the user deleted them;
                        // mkdir makes only one level, so the parent comes first.
                        if (!userVideoFolder.exists()) {
                            userVideoFolder.mkdir();
                        }

                        if (!pocVideosDir.exists()) {
                            pocVideosDir.mkdir();
                        }

                        //Check the hour to see if it's between the configured values...
                        int currentHour = LocalDateTime.now().getHour();
                        int currentMinute = LocalDateTime.now().getMinute();

                        // Normal window, start below end: hours from start up to end. Wrapped
                        // window, start above end, for example 22 and 6: hours 22–23 and 0–5.
                        // Equal hours: the whole day. The second line blocks new passes in the
                        // last five minutes of the window; with 2 and 7, a pass at 6:54 runs and
                        // one at 6:55 is skipped.
                        if ((((currentHour >= startHour) && (currentHour < endHour)) || (startHour > endHour && currentHour < endHour) || (startHour > endHour && currentHour >= startHour)|| (startHour == endHour)) 
                                && (currentHour != (endHour - 1) || currentMinute < 55 || startHour == endHour) //Ok if it's not the last hour of the download window wait before we check this.
                                && downloadsEnabled) {

                            if (!userVideoFolder.exists()) {
                                userVideoFolder.mkdir();
                            }

                            //Check for illegal partial downloads...
                            // The download below runs on this same thread, so any ".mp4partial"
                            // file found at this point was left by an earlier pass or run that did
                            // not finish. It is deleted before new downloads start.
                            File[] listOfFiles = pocVideosDir.listFiles();

                            // If the folder cannot be listed, listFiles returns null and the
                            // loop's generic catch ends this pass.
                            for (int i = 0; i < listOfFiles.length; i++) {
                                if (listOfFiles[i].isFile() && listOfFiles[i].getName().indexOf(".mp4partial") > -1) {
                                    log("Deleting file:  " + listOfFiles[i].getName());
                                    // Rebuilt from the folder path and name; it names the same
                                    // file as listOfFiles[i].
                                    File partialFile = new File(pocVideosDir + File.separator + listOfFiles[i].getName());
                                    partialFile.delete();
                                }
                            }

                            //Test for free space.
                            File file = new File(System.getProperty("user.home"));
                            // Reported only for the log; the per-entry check below uses
                            // getFreeSpace on the same home-folder volume.
                            long freeSpace = file.getUsableSpace();
                            log("Space free : " + freeSpace + " bytes");

                            // Picks up a token file that was written since startup, for example
                            // after the login prompt shown on an earlier pass.
                            if (authToken == "") {
                                if (tokenFile.exists()) {
                                    //Read authToken from file here
                                    try (BufferedReader br = new BufferedReader(new FileReader(tokenFile))) {

                                        String st;
                                        while ((st = br.readLine()) != null) {
                                            authToken = st;
                                        }

                                    }
                                }
                            }

                            // With no auth token the user is asked to log in again, blocking this
                            // pass until the token file appears; the new token is read at the
                            // start of the next pass.
                            if (authToken == "") {
                                if (tokenFile.exists()) {
                                    tokenFile.delete();
                                }

                                //Show login popup...
                                try {
                                    // After this wait the pass goes on to the library fetch with
                                    // whatever session token is set; if that fetch fails, the
                                    // token is cleared and the response handling below ends the
                                    // pass.
                                    Login frame = new Login();
                                    frame.setSize(loginWindowWidth, loginWindowHeight);
                                    frame.setVisible(true);

                                    //we need to now wait until the token file exists
                                    boolean loggedIn = false;
                                    while (!loggedIn) {

                                        if (tokenFile.exists()) {
                                            loggedIn = true;
                                            continue;
                                        }
                                        //sleep between checks to avoid thrashing the app
                                        Thread.sleep(5 * 1000);
                                    }

                                } catch (Exception e) {
                                    JDialog jdialogI = new JDialog();
                                    jdialogI.setAlwaysOnTop(true);
                                    JOptionPane.showMessageDialog(jdialogI, e.getMessage());
                                }

                            } else if (token == "") {
                                // The auth token is sent URL-encoded as a form body, and doPOST is
                                // given an empty session token for the Authorization header.
                                String params = "auth_token=" + URLEncoder.encode(authToken, "UTF-8");
                                log("Doing auth_token login.");
                                // If doPOST returns an exception message instead of JSON, the
                                // JSONObject constructor throws and the JSONException catch ends
                                // the pass.
                                String atResponse = doPOST(baseURL + "login/at", params, "");

                                JSONObject atJSON = new JSONObject(atResponse);
                                boolean successCode = Boolean.parseBoolean(atJSON.get("success").toString());

                                // A rejected auth token removes the token file and clears the
                                // field, so the next in-window pass shows the Login window.
                                if (!successCode) {
                                    log("The at login failed.  Deleting token file and resetting token value.");
                                    log(atResponse);
                                    tokenFile.delete();
                                    authToken = "";
                                } else {
                                    //get the data object
                                    JSONObject atData = new JSONObject(atJSON.get("data").toString());
                                    token = atData.get("token").toString();
                                }
                            }

                            // Uses the session token set above or on an earlier pass; the response
                            // is expected as {success, data: {entries: [...]}}.
                            String libraryResponse = doGET(baseURL + "library", token);
                            JSONObject libraryJSON = new JSONObject(libraryResponse);
                            //get the success value
                            boolean successCode = Boolean.parseBoolean(libraryJSON.get("success").toString());

                            // The session token is cleared but the code still reads data below; if
                            // data is missing, the JSONException ends the pass.
                            if (!successCode) {
                                log("The library fetch failed.  Resetting token value.");
                                log(libraryResponse);
                                token = "";
                            }

                            //get the data object
                            JSONObject libraryData = new JSONObject(libraryJSON.get("data").toString());
                            //get the entries array
                            JSONArray libraryEntries = new JSONArray(libraryData.get("entries").toString());

                            // Each entry is expected to carry Updated, ID and Size fields.
                            for (int i = 0; i < libraryEntries.length(); i++) {
                                JSONObject entry = libraryEntries.getJSONObject(i);

                                //The date we're checking looks like:  yyyy-MM-dd HH:mm:ss
                                DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
                                // The server time "yyyy-MM-dd HH:mm:ss" has its space replaced by
                                // "T" so ISO_LOCAL_DATE_TIME can parse it.
                                LocalDateTime itemDate = LocalDateTime.parse(entry.get("Updated").toString().replace(' ', 'T'), formatter);
                                // Taken in UTC, so the Updated value is treated as UTC time.
                                LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

                                //Determine how many hours old the items is using seconds, minutes, and then hours
                                long diff = ChronoUnit.SECONDS.between(itemDate, now) / 60 / 60;

                                // The division truncates: an entry 71 hours 59 minutes old gives
                                // 71 and is kept, one exactly 72 hours old gives 72 and is
                                // skipped.
                                if (diff >= hoursBackToGo) {
                                    continue;
                                }

                                // isInArray parses both sides with Integer.parseInt, so "0042"
                                // matches "42", and an ID that is not an int throws and ends the
                                // pass.
                                String rid = entry.get("ID").toString();

                                //also check to see if item is in our list
                                if (isInArray(processedRidArray, rid)) {
                                    log("Already in the array:  " + rid);
                                } else {

                                    //check free space here before downloading.
                                    long minFreeSpace = 1024L * 1024L * 1024L; //1GB in bytes
                                    // The free space must exceed the entry's Size plus 1 GiB
                                    // (1,073,741,824 bytes). Size is read as a long, so entries
                                    // above 2 GiB are compared too. A 500,000,000-byte entry needs
                                    // more than 1,573,741,824 bytes free.
                                    if (file.getFreeSpace() > Long.parseLong(entry.get("Size").toString()) + minFreeSpace) {

                                        // Asks the API for a download grant for this entry,
                                        // sending the session token.
                                        String downloadAuthResponse = doGET(baseURL + "library/" + entry.get("ID").toString() + "/download", token);
                                        successCode = Boolean.parseBoolean(new JSONObject(downloadAuthResponse).get("success").toString());

                                        // A refused authorisation skips this entry; the next pass
                                        // tries it again.
                                        if (!successCode) {
                                            log("The download auth fetch failed.");
                                            log(downloadAuthResponse);
                                            continue;
                                        }

                                        JSONObject downloadAuthJSON = new JSONObject(downloadAuthResponse);
                                        //get the data object
                                        JSONObject downloadAuthData = new JSONObject(downloadAuthJSON.get("data").toString());

                                        // The grant nests two levels: data holds the file url, and
                                        // data.data holds the three signed-cookie values.
                                        JSONObject downloadAuthDataData = new JSONObject(downloadAuthData.get("data").toString());

                                        // The three values are joined as a single Cookie header,
                                        // "name=value; name=value; name=value", which doDownload
                                        // sends to the file host.
                                        String cookieValue = "CloudFront-Expires=" + downloadAuthDataData.get("CloudFront-Expires") + "; "
                                                + "CloudFront-Key-Pair-Id=" + downloadAuthDataData.get("CloudFront-Key-Pair-Id") + "; "
                                                + "CloudFront-Signature=" + downloadAuthDataData.get("CloudFront-Signature");

                                        // The file name is the last path segment of the url.
                                        String[] fileNameArray = downloadAuthData.get("url").toString().split("/");
                                        String fileName = fileNameArray[fileNameArray.length - 1];
                                        // Percent escapes are decoded, so "a%20b.mp4" becomes "a
                                        // b.mp4".
                                        fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
                                        // Every single digit wrapped in underscores collapses to
                                        // one underscore, so "12_Show_1_Title.mp4" becomes
                                        // "12_Show_Title.mp4".
                                        fileName = fileName.replaceAll("_[0-9]_", "_");
                                        File recordingFile = new File(pocVideosDir + File.separator + fileName);
                                        // Same name with the "ID_" prefix removed; for ID 12 that
                                        // is "Show_Title.mp4". It is used only to notice a copy
                                        // saved under that shorter name.
                                        File recordingFileWithoutRid = new File(pocVideosDir + File.separator + fileName.replace(rid + "_", ""));

                                        // Because the decoded name could contain separators or
                                        // "..", all three paths the entry may touch are checked
                                        // against the recordings folder; a failing name skips the
                                        // entry without recording its ID.
                                        if (!isInsideDir(pocVideosDir, recordingFile) || !isInsideDir(pocVideosDir, recordingFileWithoutRid)
                                                || !isInsideDir(pocVideosDir, new File(pocVideosDir + File.separator + fileName.replace(".mp4", ".mp4partial")))) {
                                            log("Download Skipped.  Invalid file name:  " + fileName);
                                            continue;
                                        }

                                        log("Does file " + fileName + " exist:  " + recordingFile.exists() + "   The size is:  " + recordingFile.length());
                                        // If a file of exactly Size bytes already exists under
                                        // either name, the entry counts as processed. It is added
                                        // only to the in-memory list here. The config is rewritten
                                        // only after a successful download.
                                        if ((recordingFile.exists() && (recordingFile.length() == Long.parseLong(entry.get("Size").toString()))) || (recordingFileWithoutRid.exists() && (recordingFileWithoutRid.length() == Long.parseLong(entry.get("Size").toString())))) {
                                            log("Download Skipped.  Already exists.");
                                            processedRidArray = push(processedRidArray, rid);

                                            //ok, but downloaded in the past. Add it to the rid list!
                                        } else {

                                            // Recreated in case the folder was removed while
                                            // earlier entries were being handled.
                                            if (!pocVideosDir.exists()) {
                                                boolean madeDir = pocVideosDir.mkdir();
                                                if (!madeDir) {
                                                    log("Sorry couldn\u2019t create specified directory");
                                                }
                                            }

                                            // If here, then we should start the download...
                                            LocalDateTime before = LocalDateTime.now();
                                            // Data is written to the ".mp4partial" path;
                                            // doDownload returns false if the copy fails or is
                                            // stopped by the window or the toggle.
                                            boolean downloadResult = doDownload(downloadAuthData.get("url").toString(), cookieValue, pocVideosDir + File.separator + fileName.replace(".mp4", ".mp4partial"));
                                            LocalDateTime after = LocalDateTime.now();

                                            // Refers to the same path the download wrote to, so it
                                            // can be renamed or deleted below.
                                            File partialFile = new File(pocVideosDir + File.separator + fileName.replace(".mp4", ".mp4partial"));

                                            // The rename replaces the ".mp4partial" name with
                                            // the final name only after a full copy. A failed
                                            // rename counts as a failed download.
                                            if (downloadResult && partialFile.renameTo(recordingFile)) {

                                                //Mac shows an info message, other systems a plain one
                                                if(isMac) {
                                                    trayIcon.displayMessage("PlayOn Cloud Downloader", "Download of " + fileName + " was successful.", TrayIcon.MessageType.INFO);
                                                } else {
                                                    trayIcon.displayMessage("PlayOn Cloud Downloader", "Download of " + fileName + " was successful.", TrayIcon.MessageType.NONE);
                                                }
                                                
                                                // Speed is computed from the wall time spent in
                                                // doDownload.
                                                Duration duration = Duration.between(before, after);
                                                DecimalFormat df = new DecimalFormat("0.0");
                                                float speed = 0;
                                                try {
                                                    // The millisecond count is cut to whole seconds,
                                                    // then bytes per second times eight gives bits per
                                                    // second. Example: 600,000,000 bytes in 120 s is
                                                    // 5,000,000 B/s, or 40,000,000 bits/s, logged as
                                                    // 38.1 after dividing by 1,048,576. Under one second
                                                    // the divisor is zero and the catch logs "Could not
                                                    // log speed".
                                                    speed = recordingFile.length() / (duration.toMillis() / 1000) * 8;
                                                    log("Download Complete.  This is the speed:  " + df.format(speed / 1024f / 1024f) + " Mbps");
                                                } catch (Exception e) {
                                                    log("Download Complete.  Could not log speed:  " + e.getMessage());
                                                }

                                                // Recorded in memory first so later entries in this
                                                // same pass see it.
                                                processedRidArray = push(processedRidArray, rid);

                                                //Persist the processed rids in the config file
                                                try {
                                                    // The whole ID list is written back to the config
                                                    // after each successful download, so a restart does
                                                    // not fetch the same entries again.
                                                    File configFile = new File(cfgFileName);
                                                    String stringToBeReplaced = "";
                                                    String stringToReplaceWith = "";
                                                    if (configFile.exists()) {
                                                        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
                                                            String line;
                                                            while ((line = br.readLine()) != null) {
                                                                // Keeps the last line that starts with "rids" as the
                                                                // text to replace.
                                                                if (line.indexOf("rids") == 0) {
                                                                    stringToBeReplaced = line;
                                                                }
                                                            }
                                                            // Rebuilds the line from the full list, for example
                                                            // ["12", "34"] gives "rids=12,34".
                                                            stringToReplaceWith = "rids=";
                                                            for (int x = 0; x < processedRidArray.length; x++) {
                                                                if (x == processedRidArray.length - 1) {
                                                                    stringToReplaceWith += processedRidArray[x];
                                                                } else {
                                                                    stringToReplaceWith += processedRidArray[x] + ",";
                                                                }
                                                            }
                                                        }

                                                        replaceLineInFile(cfgFileName, stringToBeReplaced, stringToReplaceWith);
                                                    }
                                                } catch (Exception e) {

                                                }
                                                
                                            } else {

                                                // A failed or stopped download, or a failed rename,
                                                // removes its partial file. The ID is not recorded,
                                                // so the entry is tried again on a later in-window
                                                // pass.
                                                if (partialFile.exists()) {
                                                    partialFile.delete();
                                                }
                                                // The warning notice is shown on every system.
                                                trayIcon.displayMessage("PlayOn Cloud Downloader", "Download of " + fileName + " failed.", TrayIcon.MessageType.WARNING);
                                                log("Download Unsuccessful.");
                                            }
                                        }
                                    } else {
                                        log("Download Skipped.  Not enough free space available.");
                                    }
                                }
                            }
                            
                        }

                    } catch (JSONException e) {
                        // Also reached when doPOST or doGET returned an error message that is not
                        // JSON.
                        log("JSONException: " + e.getMessage());
                    } catch (IOException e) {
                        log("An I/O error occurs: " + e.getMessage());
                    } catch (Exception e) {
                        log("General exception occurs: " + e.getMessage());
                        e.printStackTrace();
                    }

                    //Make the application sleep for 5 minutes in between loops (ex. checking for new downloads or failed loop)
                    try {
                        //sleep for 5 minutes
                        Thread.sleep(5 * 1000 * 60);
                    } catch (Exception e) {
                        log("General exception occurs: " + e.getMessage());
                        e.printStackTrace();
                    }

                }

            } catch (Exception e) {
                //this exception is added to handle the event that shutdown is pressed while the app is not actively downloading
            }
        } catch (Exception e) {
            //any other startup failure ends the application quietly
        }
    }

    /**
     * Writes the defaults only when the file is missing and never overwrites an existing file; the
     * values written are whatever the static fields hold at the time of the call. The result is
     * one key=value line each for startHour, endHour, downloadsEnabled and blockSleep, and an
     * empty "rids=" line last. Any error is ignored.
     */
    public static void writeNewCfgFile() {
        try {
            File configFile = new File(cfgFileName);
            if (!configFile.exists()) {
                configFile.createNewFile();

                // Writes the five lines in the order the reader in main expects, with rids last.
                FileWriter writer = new FileWriter(configFile);
                writer.write(
                        "startHour=" + startHour + "\n"
                        + "endHour=" + endHour + "\n"
                        + "downloadsEnabled=" + downloadsEnabled + "\n"
                        + "blockSleep=" + blockSleep + "\n"
                        + "rids=" + "\n");
                writer.close();
            }
        } catch (Exception e) {

        }
    }

    //Replaces a line in a file...
    public static void replaceLineInFile(String filePath, String oldLine, String newLine) {
        // Reads the whole file line by line, ending every line with the system line separator,
        // performs one replace over the full text and writes it back. Failures are ignored and
        // leave the file as it was if the read fails.
        try {

            // read the file content into the StringBuffer
            Scanner sc = new Scanner(new File(filePath));
            StringBuffer sb = new StringBuffer();
            while (sc.hasNextLine()) {
                sb.append(sc.nextLine() + System.lineSeparator());
            }

            String inputStr = sb.toString();
            sc.close();

            // replaceAll treats oldLine as a regular expression and newLine as a replacement
            // string, and changes every match, not only the first; for example "blockSleep=false"
            // becomes "blockSleep=true".
            inputStr = inputStr.replaceAll(oldLine, newLine);

            // Opening FileWriter without append truncates the file, so the new text replaces the
            // old content.
            try (FileWriter fw = new FileWriter(filePath)) {
                fw.append(inputStr);
                fw.flush();
            }
        } catch (Exception e) {

        }
    }
    
    /**
     * Returns a new array one element longer with the value at the end; the array passed in is not
     * changed, so callers must keep the returned reference. Each call copies all earlier elements.
     */
    private static String[] push(String[] array, String push) {
        String[] longer = new String[array.length + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        longer[array.length] = push;
        return longer;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix comparison, so a
     * name such as "../x.mp4" is rejected.
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling folder from passing: base "/v/Rec" becomes
        // "/v/Rec/", so "/v/Recordings2/a.mp4" does not match. It also means the folder itself
        // does not count as inside.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return f.getCanonicalPath().startsWith(base);
    }

    /**
     * Linear scan that compares values numerically; a non-numeric or out-of-int-range string on
     * either side makes parseInt throw NumberFormatException to the caller.
     */
    private static boolean isInArray(String[] processedRidArray, String value) {
        for (int x = 0; x < processedRidArray.length; x++) {

            if (Integer.parseInt(processedRidArray[x]) == Integer.parseInt(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an Image, or null if the path was invalid.
     */
    protected static Image createImage(String path, String description) {
        // Without a leading slash, getResource looks in this class's package folder, so the icon
        // is expected at misc/images/cloud-download16.png on the classpath.
        URL imageURL = PlayOnCloudDownloader.class.getResource(path);

        if (imageURL == null) {
            log("Resource not found: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }

    /**
     * Returns the response body as one string; on any exception it returns the exception message
     * instead, which callers then try to parse as JSON.
     */
    public static String doGET(String url, String token) {

        try {

            // create a URL object with the provided url
            URL urlObj = new URL(url);
            // open a connection with the specified url
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // The token is sent URL-encoded as the whole Authorization value, with no scheme word
            // in front of it.
            connection.setRequestProperty("Authorization", URLEncoder.encode(token, "UTF-8"));
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("x-mmt-os", os);
            connection.setRequestProperty("x-mmt-device", device);
            connection.setRequestProperty("x-mmt-app", app);
            connection.setRequestProperty("x-mmt-version", version);
            connection.setRequestProperty("x-mmt-locale", locale);

            connection.setRequestMethod("GET");

            //If response code is unsuccessful, we need to log the error
            int responseCode = connection.getResponseCode();

            InputStream inputStream;
            // 2xx bodies come from the input stream; any other status reads the error stream so
            // the server's JSON error still reaches the caller.
            if ((200 <= responseCode && responseCode <= 299)) {
                inputStream = connection.getInputStream();
            } else {
                // If the server sent no error body, getErrorStream returns null and the generic
                // catch returns that exception's message.
                inputStream = connection.getErrorStream();
                log("Error in GET Response Code: " + responseCode);
            }

            //Read connection response
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            String currentLine;
            StringBuilder response = new StringBuilder();

            // Lines are joined with no separator, which is harmless for JSON bodies.
            while ((currentLine = in.readLine()) != null) {
                response.append(currentLine);
            }

            in.close();

            //Return response
            return response.toString();

        } catch (MalformedURLException e) {
            log("The specified URL is malformed: " + e.getMessage());
            return e.getMessage();

        } catch (IOException e) {
            log("An I/O error occurs: " + e.getMessage());
            return e.getMessage();

        } catch (Exception e) {
            log("General exception occurs: " + e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Same headers, timeouts and error handling as doGET, but params are sent as the request body.
     */
    public static String doPOST(String url, String params, String token) {

        try {

            // create a URL object with the provided url
            URL urlObj = new URL(url);
            // open a connection with the specified url
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("Authorization", URLEncoder.encode(token, "UTF-8"));
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("x-mmt-os", os);
            connection.setRequestProperty("x-mmt-device", device);
            connection.setRequestProperty("x-mmt-app", app);
            connection.setRequestProperty("x-mmt-version", version);
            connection.setRequestProperty("x-mmt-locale", locale);

            // setDoOutput must come before getOutputStream is requested, or the connection will
            // not accept a body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // write content to the request
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            // The params string is written as given, so the caller must URL-encode its values, as
            // the login call does.
            writer.write(params);
            writer.flush();

            //If response code is unsuccessful, we need to log the error
            int responseCode = connection.getResponseCode();

            InputStream inputStream;
            if ((200 <= responseCode && responseCode <= 299)) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
                log("Error in POST Response Code: " + responseCode);
            }

            //Read connection response
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            String currentLine;
            StringBuilder response = new StringBuilder();

            while ((currentLine = in.readLine()) != null) {
                response.append(currentLine);
            }

            in.close();

            //Return response
            return response.toString();

        } catch (MalformedURLException e) {
            log("The specified URL is malformed: " + e.getMessage());
            return e.getMessage();

        } catch (IOException e) {
            log("An I/O error occurs: " + e.getMessage());
            return e.getMessage();

        } catch (Exception e) {
            log("General exception occurs: " + e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Streams the url into filePath and returns true only if the whole body was copied; a stop
     * because of the window or the toggle, an I/O error or a bad URL all return false, and the
     * caller deletes the partial file.
     */
    private static boolean doDownload(String url, String cookieValue, String filePath) {

        try {
            URL urlObj = new URL(url);
            URLConnection urlCon = urlObj.openConnection();

            urlCon.setConnectTimeout(30000);
            // A ten-minute read timeout allows for long stalls on large files; connecting still
            // has 30 seconds.
            urlCon.setReadTimeout(600000);

            urlCon.setRequestProperty("Cookie", cookieValue);
            urlCon.setRequestProperty("User-Agent", userAgent);

            // getContentLength returns -1 when the length is unknown or too large for an int; the
            // value is only logged.
            int filesize = urlCon.getContentLength();
            log("This is the content length:  " + filesize);

            InputStream inputStream = urlCon.getInputStream();
            BufferedInputStream reader = new BufferedInputStream(inputStream);
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(filePath));

            // Data is copied in 4096-byte chunks, and each chunk is one point where the window and
            // the toggle can stop the copy.
            byte[] buffer = new byte[4096];

            // read input from the connection
            int bytesRead = -1;
            long totalBytesRead = 0;

            try {
                while ((bytesRead = reader.read(buffer)) != -1) {

                    //Check the hour to see if it's OK to continue downloading
                    int currentHour = LocalDateTime.now().getHour();

                    // The hour and the downloadsEnabled flag are checked after each read, and the
                    // chunk is written only if neither calls for a stop.
                    totalBytesRead += bytesRead;

                    //We hit the end of the download window, or the user disabled downloads
                    if (((startHour > currentHour && currentHour >= endHour)
                            || (endHour > startHour && startHour > currentHour)
                            || (currentHour >= endHour && endHour > startHour))
                            || !downloadsEnabled) {

                        // Stop cases: wrapped window 22 to 6 stops at hours 6–21; normal window 2
                        // to 7 stops before 2 or from 7 on; equal start and end never stop on time
                        // alone. Unlike the loop, there is no five-minute margin here, and the
                        // chunk just read is not written.
                        log("Stopping download in progress because we hit the window end hour, or downloads were disabled.");
                        writer.close();
                        reader.close();
                        return false;

                    }
                    // write to the output file
                    writer.write(buffer, 0, bytesRead);
                }

                // Reached only when the server closed the stream normally, so the byte count
                // equals what was written.
                log("Total bytes downloaded:  " + totalBytesRead);

                writer.close();
                reader.close();

                return true;
            } catch (IOException e) {
                // A read or write failure partway through closes both streams and reports failure,
                // so the caller removes the partial file.
                log("An I/O error occurs: " + e.getMessage());
                writer.close();
                reader.close();
                return false;
            }

        } catch (MalformedURLException e) {
            log("The specified URL is malformed: " + e.getMessage());
            return false;

        } catch (Exception e) {
            log("General exception occurs: " + e.getMessage());
            return false;
        }
    }

    /**
     * Prefixes each message with a local HH:mm:ss timestamp, prints it to standard output and
     * appends it to logFileName, opening and closing the file on every call; any file error is
     * ignored.
     */
    public static void log(String textToLog) {

        // DecimalFormat("00") pads each part to two digits, so 7:05:09 prints as "07:05:09".
        int currentHour = LocalDateTime.now().getHour();
        int currentMinute = LocalDateTime.now().getMinute();
        int currentSecond = LocalDateTime.now().getSecond();
        String timeStamp = new DecimalFormat("00").format(currentHour) + ":" + new DecimalFormat("00").format(currentMinute) + ":" + new DecimalFormat("00").format(currentSecond) + "  ";
        try {
            // Console output happens first, so the message still appears when the log file cannot
            // be written.
            System.out.println(timeStamp + textToLog);

            // create the file
            File file = new File(logFileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // create a FileOutputStream object
            // and pass the file object to it
            FileOutputStream fop = new FileOutputStream(file, true);
            fop.write(timeStamp.getBytes());

            fop.write(textToLog.getBytes());
            // new line
            fop.write(System.getProperty("line.separator").getBytes());

            fop.flush();
            fop.close();
        } catch (Exception e) {

        }
    }

    /**
     * Converts Java-style escape sequences in st into the characters they stand for, for example a
     * backslash followed by n becomes a newline.
     */
    public static String unescapeJavaString(String st) {

        StringBuilder sb = new StringBuilder(st.length());

        for (int i = 0; i < st.length(); i++) {
            char ch = st.charAt(i);
            if (ch == '\\') {
                // A backslash at the very end is treated as an escaped backslash, so one backslash
                // is emitted.
                char nextChar = (i == st.length() - 1) ? '\\' : st.charAt(i + 1);
                // Octal escape?
                if (nextChar >= '0' && nextChar <= '7') {
                    // Up to three octal digits are taken; backslash-101 gives code 65, the letter
                    // A.
                    String code = "" + nextChar;
                    i++;
                    if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                            && st.charAt(i + 1) <= '7') {
                        code += st.charAt(i + 1);
                        i++;
                        if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                && st.charAt(i + 1) <= '7') {
                            code += st.charAt(i + 1);
                            i++;
                        }
                    }
                    // The digits are read in base 8 and the result is appended as a single char.
                    sb.append((char) Integer.parseInt(code, 8));
                    continue;
                }
                // For a letter not listed here, ch stays a backslash and the letter is skipped
                // below, so backslash-q becomes a lone backslash.
                switch (nextChar) {
                    case '\\':
                        ch = '\\';
                        break;
                    case 'b':
                        ch = '\b';
                        break;
                    case 'f':
                        ch = '\f';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                    case 't':
                        ch = '\t';
                        break;
                    case '\"':
                        ch = '\"';
                        break;
                    case '\'':
                        ch = '\'';
                        break;
                    // Hex Unicode: u????
                    case 'u':
                        // Four hex digits must follow the u; when fewer remain, only "u" is
                        // emitted and the backslash is dropped, so backslash-u12 becomes "u12".
                        if (i >= st.length() - 5) {
                            ch = 'u';
                            break;
                        }
                        // For backslash-u0041 the four digits parse as hex 65 and add "A"; i moves
                        // five places to the last digit, and a non-hex digit throws
                        // NumberFormatException.
                        int code = Integer.parseInt(
                                "" + st.charAt(i + 2) + st.charAt(i + 3)
                                + st.charAt(i + 4) + st.charAt(i + 5), 16);
                        sb.append(Character.toChars(code));
                        i += 5;
                        continue;
                }
                // Skips the escape letter that was just handled, so it is not appended a second
                // time.
                i++;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    //takes an int of the hour and return a string to represent it
    public static String convertHour(int hourInt) {
        // Works on the decimal string of the hour rather than on the number itself.
        String hourString = Integer.toString(hourInt);

        // Midnight shows as "12am", noon as "12pm", and 13–23 as the hour minus twelve with "pm",
        // so 14 becomes "2pm".
        if (hourString.equals("0")) {
            return "12am";
        }
        if (hourString.equals("1")) {
            return "1am";
        }
        if (hourString.equals("2")) {
            return "2am";
        }
        if (hourString.equals("3")) {
            return "3am";
        }
        if (hourString.equals("4")) {
            return "4am";
        }
        if (hourString.equals("5")) {
            return "5am";
        }
        if (hourString.equals("6")) {
            return "6am";
        }
        if (hourString.equals("7")) {
            return "7am";
        }
        if (hourString.equals("8")) {
            return "8am";
        }
        if (hourString.equals("9")) {
            return "9am";
        }
        if (hourString.equals("10")) {
            return "10am";
        }
        if (hourString.equals("11")) {
            return "11am";
        }
        if (hourString.equals("12")) {
            return "12pm";
        }
        if (hourString.equals("13")) {
            return "1pm";
        }
        if (hourString.equals("14")) {
            return "2pm";
        }
        if (hourString.equals("15")) {
            return "3pm";
        }
        if (hourString.equals("16")) {
            return "4pm";
        }
        if (hourString.equals("17")) {
            return "5pm";
        }
        if (hourString.equals("18")) {
            return "6pm";
        }
        if (hourString.equals("19")) {
            return "7pm";
        }
        if (hourString.equals("20")) {
            return "8pm";
        }
        if (hourString.equals("21")) {
            return "9pm";
        }
        if (hourString.equals("22")) {
            return "10pm";
        }
        if (hourString.equals("23")) {
            return "11pm";
        }
        // 24 is also accepted and shows as midnight.
        if (hourString.equals("24")) {
            return "12am";
        }
        // Any other value, such as -1 or 25, yields an empty string, which the menu label and
        // status dialog then display as nothing.
        return "";
    }


}

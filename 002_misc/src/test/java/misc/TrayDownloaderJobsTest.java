/*
 * Runs the tray downloader's main once on a daemon thread against a local CloudService that serves
 * a temporary library folder. It then checks the program's behaviour in a fixed test order,
 * because each test depends on the config, token, log and tray state that the earlier tests left.
 * Tests drive the program by finding its windows and popup items and dispatching events to them on
 * the Swing thread. Results are read back from the config, token and log files and from the
 * desktop log named by an environment variable. The last two tests start fresh JVMs in their own
 * folders so that quitting there does not end this one.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import clouddvr.CloudService;

/**
 * Jobs 4-13: main runs once in this JVM (from the working directory surefire gives it) against the
 * stand-in service, under the stand-in desktop; each test drives the windows and tray items it opens.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayDownloaderJobsTest {

    /**
     * These paths are relative to the working directory, which is also where the program keeps its
     * config, log and token, so the tests seed, read and delete the same files.
     */
    static final File cfg = new File("poc-downloader.cfg"), log = new File("poc-downloader.log"), token = new File("token");
    /**
     * getenv gives null when the variable is unset, and new File(null) throws, so the class cannot
     * initialise without DESKTOP_STUB_LOG.
     */
    static final File desktopLog = new File(System.getenv("DESKTOP_STUB_LOG"));
    static File library, recordings;
    /**
     * Test 5 replaces this with a new service on the same port, so URLs built from that port stay
     * valid for later tests and for runChild.
     */
    static CloudService service;
    /**
     * Kept so tests can interrupt it to cut the program's waits short; as a daemon thread it does
     * not keep the JVM alive after the tests.
     */
    static Thread program;

    @BeforeAll
    static void startServiceAndProgram() throws Exception {
        File root = Files.createTempDirectory("tray").toFile();
        library = new File(root, "library");
        recordings = new File(root, "home/Movies/PlayOn Cloud Recordings");
        library.mkdirs();
        recordings.mkdirs();
        // a_new is the file expected to download, b_old is dated 73 hours back so it counts as too
        // old for test 4, and c_recorded is the one the test 2 config already lists.
        write(new File(library, "a_new.mp4"), 40000);
        write(new File(library, "b_old.mp4"), 1000);
        new File(library, "b_old.mp4").setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73));
        write(new File(library, "c_recorded.mp4"), 1000);
        // Larger than 2 GiB and than the free space, so it is skipped without a download.
        try (RandomAccessFile big = new RandomAccessFile(new File(library, "d_big.mp4"), "rw")) {
            big.setLength(Math.max(root.getFreeSpace(), Integer.MAX_VALUE) + 1);
        }
        // d_same also exists in the recordings folder with the same size, and the .mp4partial
        // leftover is expected to be removed by the first pass.
        write(new File(library, "d_same.mp4"), 2000);
        write(new File(recordings, "d_same.mp4"), 2000);
        write(new File(recordings, "stale.mp4partial"), 10);
        // Port 0 lets the system choose a free port. The service numbers files in name order when
        // it first lists them, so a_new is 1, b_old 2, c_recorded 3, d_big 4 and d_same 5, the
        // prefixes that test 4 looks for.
        service = new CloudService(0, library);
        // Set before main starts, so the program uses this service's chosen port and a home folder
        // inside the temp root.
        System.setProperty("baseURL", "http://localhost:" + service.getPort() + "/v3/");
        System.setProperty("webURL", "http://localhost:" + service.getPort() + "/");
        System.setProperty("user.home", new File(root, "home").getPath());
        // With no config and no token, start-up writes the defaults and asks for login (test 1);
        // the old log line lets test 3 check that the log starts afresh.
        cfg.delete();
        token.delete();
        Files.writeString(log.toPath(), "a line from an earlier run\n");
        program = new Thread(() -> PlayOnCloudDownloader.main(new String[0]));
        program.setDaemon(true);
        program.start();
    }

    @Test
    @Order(1)
    void startUpWritesTheDefaultConfigAndAsksForLoginWithoutAToken() throws Exception {
        waitFor(() -> window(Login.class));
        assertTrue(PlayOnCloudDownloader.isNix);
        // The default config downloads from 2am to 7am, with downloads enabled, sleep not blocked
        // and no recording IDs yet.
        assertEquals("startHour=2\nendHour=7\ndownloadsEnabled=true\nblockSleep=false\nrids=\n", read(cfg));
    }

    @Test
    @Order(2)
    void webPairingStoresTheConfirmedToken() throws Exception {
        // Every hour in the window, sleep blocked, recording 3 already downloaded.
        Files.writeString(cfg.toPath(), "startHour=0\nendHour=0\ndownloadsEnabled=true\nblockSleep=true\nrids=3\n");
        // The config is rewritten while the login window is still open, so the first pass after
        // login uses these values.
        login();
        // Clicking login opens the service's confirm page for the pairing code through the desktop
        // handler; the service then pairs the code, and the program's next poll receives the auth
        // token.
        assertTrue(read(desktopLog).contains(PlayOnCloudDownloader.webURL + "downloader/confirm/"));
        assertEquals(PlayOnCloudDownloader.authToken, read(token));
    }

    @Test
    @Order(3)
    void startUpThenReadsTheConfigLogsAfreshAndSetsUpTheTray() throws Exception {
        waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 1);
        // The time window shows 12am-12am because test 2 saved 0 for both the start and the end
        // hour.
        assertEquals(List.of("About", "-", "Hide Tray Icon", "Open Recordings Folder", "See All Cloud Recordings", "Adjust Time Window  (12am-12am)",
                "Disable Downloads", "Prevent PC Sleep (BETA)", "-", "Logout & Quit", "Quit"), labels());
        assertTrue(PlayOnCloudDownloader.blockSleep);
        assertFalse(read(log).contains("earlier run"));
        // Every log line must start with an HH:mm:ss time and two spaces.
        assertTrue(read(log).matches("(\\d\\d:\\d\\d:\\d\\d  .*\n)+"));
    }

    @Test
    @Order(4)
    void downloadPassFetchesOnlyNewRecentRecordings() throws Exception {
        // The wait ends at the same-size skip of d_same, the last entry in name order, so the
        // whole pass has run by then.
        waitFor(() -> read(log).contains("Download Skipped.  Already exists."));
        assertArrayEquals(Files.readAllBytes(new File(library, "a_new.mp4").toPath()), Files.readAllBytes(new File(recordings, "1_a_new.mp4").toPath()));
        // The new ID 1 is appended after the 3 saved in test 2.
        assertTrue(read(cfg).contains("\nrids=3,1\n"));
        assertTrue(read(log).contains("Already in the array:  3"));
        assertTrue(read(log).contains("Download Skipped.  Not enough free space available."));
        assertFalse(new File(recordings, "2_b_old.mp4").exists());
        assertFalse(new File(recordings, "3_c_recorded.mp4").exists());
        assertFalse(new File(recordings, "5_d_same.mp4").exists());
        assertFalse(new File(recordings, "stale.mp4partial").exists());
    }

    @Test
    @Order(5)
    void refusedTokensAreDroppedAndLoginIsAskedForAgain() throws Exception {
        // A restarted service knows neither the session token nor the stored token.
        int port = service.getPort();
        service.stop();
        service = new CloudService(port, library);
        // Each interrupt cuts the program's current wait short, so it meets the refused session
        // token, then the refused stored token, and then shows login again.
        program.interrupt();
        waitFor(() -> read(log).contains("The library fetch failed.  Resetting token value."));
        program.interrupt();
        waitFor(() -> read(log).contains("The at login failed.  Deleting token file and resetting token value."));
        assertFalse(token.exists());
        program.interrupt();
        login();
        assertEquals(PlayOnCloudDownloader.authToken, read(token));
        // The pass goes on once it sees the token file; it asks again for a session token next pass.
        waitFor(() -> read(log).split("The library fetch failed").length > 3);
        assertFalse(read(log).contains("Code Not Found"), "an earlier pairing still polls");
    }

    @Test
    @Order(6)
    void enableDisableDownloadsFlipsSettingLabelAndConfig() throws Exception {
        MenuItem item = item("Disable Downloads");
        // fire returns before the listener runs, so the result is polled in the config rather than
        // checked at once.
        fire(item);
        waitFor(() -> read(cfg).contains("downloadsEnabled=false"));
        assertEquals("Enable Downloads", item.getLabel());
        assertFalse(PlayOnCloudDownloader.downloadsEnabled);
        fire(item);
        waitFor(() -> read(cfg).contains("downloadsEnabled=true"));
        assertEquals("Disable Downloads", item.getLabel());
        assertTrue(PlayOnCloudDownloader.downloadsEnabled);
    }

    @Test
    @Order(7)
    void preventSleepFlipsTheConfigAndNudgesTheMouseEachPass() throws Exception {
        // Relies on the passes since test 3, which ran with blockSleep=true.
        assertTrue(read(log).contains("We moved the mouse to block sleep."));
        CheckboxMenuItem box = (CheckboxMenuItem) item("Prevent PC Sleep (BETA)");
        // invokeAndWait means the item listener has finished before the asserts that follow, so no
        // waitFor is needed.
        SwingUtilities.invokeAndWait(() -> box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), ItemEvent.DESELECTED)));
        assertFalse(PlayOnCloudDownloader.blockSleep);
        assertTrue(read(cfg).contains("blockSleep=false"));
        SwingUtilities.invokeAndWait(() -> box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), ItemEvent.SELECTED)));
        assertTrue(PlayOnCloudDownloader.blockSleep);
        assertTrue(read(cfg).contains("blockSleep=true"));
    }

    @Test
    @Order(8)
    void openRecordingsFolderCreatesItAndHandsItToTheFileManager() throws Exception {
        // Deleting the folder first shows that the menu action creates it before handing it over.
        for (File f : recordings.listFiles()) {
            f.delete();
        }
        recordings.delete();
        fire(item("Open Recordings Folder"));
        waitFor(() -> read(desktopLog).contains(recordings.getPath()));
        assertTrue(recordings.isDirectory());
    }

    @Test
    @Order(9)
    void seeAllCloudRecordingsBrowsesTheListWithTheToken() throws Exception {
        fire(item("See All Cloud Recordings"));
        waitFor(() -> read(desktopLog).contains(PlayOnCloudDownloader.webURL + "list/at/" + PlayOnCloudDownloader.authToken));
    }

    @Test
    @Order(10)
    void aboutAndDoubleClickShowVersionFolderAndWindow() throws Exception {
        fire(item("About"));
        assertEquals("PlayOn Cloud Downloader 1.0.0.1 by Sample Software Co.", closeDialog("About"));
        // Calls the tray icon's first action listener with a null event, as a double-click does;
        // invokeLater is used because the dialog it opens would block this thread.
        SwingUtilities.invokeLater(() -> SystemTray.getSystemTray().getTrayIcons()[0].getActionListeners()[0].actionPerformed(null));
        String shown = closeDialog("PlayOn Cloud Downloader 1.0.0.1");
        assertTrue(shown.startsWith("Recordings folder:  " + recordings.getPath()), shown);
        // The window is still 12am-12am here, because both saved hours are 0 until test 11.
        assertTrue(shown.contains("Auto-download is ENABLED from 12am-12am."), shown);
    }

    @Test
    @Order(11)
    void timePickerOpensOnSavedHoursResetsAndSaves() throws Exception {
        fire(PlayOnCloudDownloader.TimeWindowItem);
        JFrame frame = waitFor(() -> window(JFrame.class, "PlayOn Auto-Download Hours"));
        // Components are taken by position in the first panel: 2 and 4 are the start and end
        // boxes, and 5 and 6 are save and reset, so reordering the panel breaks these casts.
        Container panel = (Container) frame.getContentPane().getComponent(0);
        JComboBox<?> start = (JComboBox<?>) panel.getComponent(2), end = (JComboBox<?>) panel.getComponent(4);
        JButton save = (JButton) panel.getComponent(5), reset = (JButton) panel.getComponent(6);
        // The start box opens on the saved hour 0, and reset returns it to 0 rather than the
        // default of 2; then 1 and 17 are saved.
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(0, start.getSelectedIndex());
            start.setSelectedIndex(5);
            reset.doClick();
            assertEquals(0, start.getSelectedIndex());
            start.setSelectedIndex(1);
            end.setSelectedIndex(17);
            save.doClick();
        });
        assertTrue(read(cfg).startsWith("startHour=1\nendHour=17\n"));
        // The label converts the hours: 1 gives 1am and 17 gives 5pm; saving also disposes the
        // frame.
        assertEquals("Adjust Time Window  (1am-5pm)", PlayOnCloudDownloader.TimeWindowItem.getLabel());
        assertFalse(frame.isDisplayable());
    }

    @Test
    @Order(12)
    void hideIconRemovesItWhileTheLoopGoesOn() throws Exception {
        fire(item("Hide Tray Icon"));
        waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 0);
        // The loop markers are counted before the interrupt; a higher count afterwards shows the
        // loop goes on without the icon.
        int passes = read(log).split("STARTING NEW LOOP").length;
        program.interrupt();
        waitFor(() -> read(log).split("STARTING NEW LOOP").length > passes);
    }

    @Test
    @Order(13)
    void logoutAndQuitDeletesTheTokenAndExits() throws Exception {
        File dir = Files.createTempDirectory("logout").toFile();
        // The child starts with a stored token and downloads disabled, in a folder of its own,
        // because Logout & Quit ends its JVM.
        Files.writeString(new File(dir, "poc-downloader.cfg").toPath(), "startHour=2\nendHour=7\ndownloadsEnabled=false\nblockSleep=false\nrids=\n");
        Files.writeString(new File(dir, "token").toPath(), "stored-token");
        runChild(dir, LogoutAndQuit.class);
        assertFalse(new File(dir, "token").exists());
    }

    @Test
    @Order(14)
    void loginEndsWithAnErrorWhenNoBrowserOpens() throws Exception {
        File dir = Files.createTempDirectory("nobrowser").toFile();
        // The XDG variables point at the empty folder, so the child finds no registered browser.
        runChild(dir, LoginWithoutBrowser.class, "XDG_CONFIG_HOME", "XDG_DATA_HOME", "XDG_DATA_DIRS");
        assertFalse(new File(dir, "token").exists());
    }

    /** Runs TYPE's main in a new JVM in DIR, against the stand-in service, with the named variables pointing at DIR; it must exit with 0. */
    static void runChild(File dir, Class<?> type, String... emptyVariables) throws Exception {
        // Uses the same java and classpath as this JVM; the home folder and service URLs go in as
        // -D properties because the child has its own System properties.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir,
                "-DbaseURL=" + PlayOnCloudDownloader.baseURL, "-DwebURL=" + PlayOnCloudDownloader.webURL, type.getName()).directory(dir).inheritIO();
        for (String name : emptyVariables) {
            builder.environment().put(name, dir.getPath());
        }
        Process child = builder.start();
        try {
            // The child must end within 60 seconds with exit code 0; destroyForcibly in finally
            // stops it if the wait fails or times out.
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            child.destroyForcibly();
        }
    }

    /** Runs main with a stored token, waits past the start-up notice for the tray, then logs out. */
    public static class LogoutAndQuit {
        public static void main(String[] args) throws Exception {
            new Thread(() -> PlayOnCloudDownloader.main(args)).start();
            fire(waitFor(() -> item("Logout & Quit")));
            // The sleep keeps main alive while the program quits after the click.
            Thread.sleep(30000);
        }
    }

    /** Runs main with no token where no browser is registered, clicks the login link and closes the error it must give. */
    public static class LoginWithoutBrowser {
        public static void main(String[] args) throws Exception {
            new Thread(() -> PlayOnCloudDownloader.main(args)).start();
            clickLogin();
            closeDialog("Error");
            Thread.sleep(30000);
        }
    }

    static void clickLogin() throws Exception {
        Login login = waitFor(() -> window(Login.class));
        // A synthetic MOUSE_CLICKED at (5,5), with one click of button 1, is dispatched straight
        // to the link, so no real mouse is needed.
        SwingUtilities.invokeLater(() -> login.hyperlink.dispatchEvent(
                new MouseEvent(login.hyperlink, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    static void login() throws Exception {
        clickLogin();
        // Waiting for the token file after the Success dialog closes confirms that the token was
        // saved, not just received.
        assertTrue(closeDialog("Success").startsWith("Login complete."));
        waitFor(() -> token.exists());
    }

    static void fire(MenuItem item) {
        // invokeLater rather than invokeAndWait, because a listener may open a modal dialog that
        // would block; callers wait for the effect instead.
        SwingUtilities.invokeLater(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand())));
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < PlayOnCloudDownloader.popup.getItemCount(); i++) {
            labels.add(PlayOnCloudDownloader.popup.getItem(i).getLabel());
        }
        return labels;
    }

    /** The popup item with this label, once its listener is set. */
    static MenuItem item(String label) {
        for (int i = 0; i < PlayOnCloudDownloader.popup.getItemCount(); i++) {
            MenuItem item = PlayOnCloudDownloader.popup.getItem(i);
            // An item without action listeners counts as not ready yet, so waitFor keeps polling;
            // checkbox items are taken as soon as they exist, since they react through item
            // listeners.
            if (item.getLabel().equals(label) && (item.getActionListeners().length > 0 || item instanceof CheckboxMenuItem)) {
                return item;
            }
        }
        return null;
    }

    static <T extends Window> T window(Class<T> type) {
        return window(type, null);
    }

    static <T extends Window> T window(Class<T> type, String title) {
        for (Window w : Window.getWindows()) {
            // Only JDialog and JFrame titles are read; any other window has a null name, so it
            // matches only when no title is asked for.
            String name = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
            if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(name))) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** Closes the message box with this title and returns its message. */
    static String closeDialog(String title) throws Exception {
        JDialog dialog = waitFor(() -> window(JDialog.class, title));
        // Assumes the first content component is the JOptionPane, as in the option pane's message
        // dialogs.
        String message = String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
        SwingUtilities.invokeAndWait(dialog::dispose);
        return message;
    }

    static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 300; i++) {
            T result = check.call();
            // Any non-null result other than Boolean.FALSE ends the wait, such as a found window
            // or true. 300 tries with 100 ms sleeps give about 30 seconds before the
            // AssertionError.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }

    static String read(File f) throws Exception {
        // A missing file reads as "", so checks on files not yet written keep polling instead of
        // throwing.
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    static void write(File f, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The Random is seeded by the size, so equal sizes get equal bytes; this makes both
        // 2000-byte d_same copies identical.
        new java.util.Random(size).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
    }
}

/*
 * Runs a desktop login by pairing code. Clicking the single link asks the service for a code,
 * opens the browser at that code's confirm page, and starts a Swing timer that polls the code's
 * status every three seconds. A confirmed code yields a token, which is stored in
 * PlayOnCloudDownloader's shared authToken field and in the token file; the window then closes
 * with a success message. An expired code, any other failed response or any exception instead
 * shows a message and ends the process, as does closing the window.
 */
package misc;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Always-on-top frame holding one centered link; all work happens in listeners the constructor
 * attaches.
 */
class Login extends JFrame {

    private static final long serialVersionUID = -2719850149015564924L;

    JPanel panel;

    /**
     * Serves as both the click target and the status display, since its text becomes the waiting
     * messages once a code is issued.
     */
    JLabel hyperlink = new JLabel("<html><a href='' style='color: #30B1FF'>Login on Web</a></html>");

    /**
     * Remembers how many dots were shown last: 3 makes the next tick show one dot and set 1, then
     * 1 gives two, 2 gives three, and the cycle repeats.
     */
    int ellipsisCounter = 3;

    Login() {

        hyperlink.setHorizontalAlignment(SwingConstants.CENTER);
        hyperlink.setVerticalAlignment(SwingConstants.CENTER);
        hyperlink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));


        Font font = new Font("Calibri", Font.BOLD, 14);
        hyperlink.setFont(font);

        // A 1x1 grid stretches the label over the whole panel, so the centered alignment above
        // puts the link in the middle of the window.
        panel = new JPanel(new GridLayout(1, 1));
        panel.add(hyperlink);

        add(panel,BorderLayout.CENTER);
        setResizable(false);

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers from the configured login window size, not the frame's own size: on a 1920x1080
        // screen a 400x200 window gets its corner at (760, 440).
        setLocation(dim.width/2 - PlayOnCloudDownloader.loginWindowWidth/2, dim.height/2 - PlayOnCloudDownloader.loginWindowHeight/2);

        ImageIcon icon = new ImageIcon(PlayOnCloudDownloader.class.getResource(PlayOnCloudDownloader.iconPath));

        setIconImage(icon.getImage());

        setTitle("PlayOn Cloud");
        toFront();
        setAlwaysOnTop(true);

        // Owns every message box below; those boxes open after the frame is disposed, so they need
        // an owner that is still alive and is also always on top.
        final JDialog dialog = new JDialog();

        dialog.setAlwaysOnTop(true);
        hyperlink.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                try {

                    // Requests a new pairing code; the reply must be JSON with a success field and
                    // a data object that holds the code.
                    String codeResponse = PlayOnCloudDownloader.doGET(PlayOnCloudDownloader.baseURL + "desktop/code/create/", "");
                    JSONObject codeJSON = new JSONObject(codeResponse);
                    // JSONObject.get throws JSONException for a missing key, and the last catch
                    // turns that into the error exit; parseBoolean treats any text but true, in
                    // any case, as failure.
                    boolean successCode = Boolean.parseBoolean(codeJSON.get("success").toString());
                    if (successCode) {
                        final JSONObject codeData = new JSONObject(codeJSON.get("data").toString());
                        final String pairingCode = codeData.get("code").toString();
                        PlayOnCloudDownloader.log("This is the code:  " + pairingCode);
                        hyperlink.setText("Waiting for web login...");
                        hyperlink.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // Created here so the timer callback can write the token to it after a
                        // confirmation.
                        File f = new File(PlayOnCloudDownloader.tokenFileName);
                        // The user signs in on this page in the default browser, and the poll
                        // below detects the confirmation.
                        Desktop.getDesktop().browse(new URI(PlayOnCloudDownloader.webURL + "downloader/confirm/" + pairingCode));
                        // Polls the pairing status until the web login is confirmed, animating the ellipsis meanwhile
                        ActionListener taskPerformer = new ActionListener() {
                            // Runs on the Swing event thread. The timer stops once a token is
                            // stored, so a later logout does not revive this code's poll.
                            public void actionPerformed(ActionEvent evt) {

                                if (PlayOnCloudDownloader.authToken == "") {
                                    try {
                                        // Trailing spaces keep the text the same length: counter 3
                                        // shows one dot, 1 shows two, 2 shows three, then it goes
                                        // back to one.
                                        if (ellipsisCounter == 3) {
                                            hyperlink.setText("Waiting for web login.  "); ellipsisCounter = 1;
                                        } else if (ellipsisCounter == 2) {
                                            hyperlink.setText("Waiting for web login..."); ellipsisCounter = 3;
                                        } else if (ellipsisCounter == 1) {
                                            hyperlink.setText("Waiting for web login.. "); ellipsisCounter =2;
                                        }
                                        // Each tick asks whether this code has been confirmed; a
                                        // reply with success true carries the token in its data
                                        // field.
                                        String response = PlayOnCloudDownloader.doGET(PlayOnCloudDownloader.baseURL + "desktop/code/validate/" + pairingCode, "");
                                        JSONObject json = new JSONObject(response);
                                        boolean validSuccess = Boolean.parseBoolean(json.get("success").toString());
                                        if (validSuccess) {
                                            PlayOnCloudDownloader.authToken = PlayOnCloudDownloader.unescapeJavaString(json.get("data").toString());
                                            ((Timer) evt.getSource()).stop();
                                            try {
                                                // createNewFile returns false when the file already
                                                // exists, and the FileWriter truncates it either
                                                // way, so an old token is overwritten; a write
                                                // failure is only printed, and login still completes
                                                // with the token in memory.
                                                f.createNewFile();
                                                try (FileWriter tokenFileWriter = new FileWriter(f)) {
                                                    tokenFileWriter.write(PlayOnCloudDownloader.authToken);
                                                }
                                            } catch (IOException f1) {
                                                    f1.printStackTrace();
                                            }
                                            setVisible(false);
                                            dispose();

                                            String trayType = PlayOnCloudDownloader.isMac ? "menu bar": "desktop tray";

                                            javax.swing.JOptionPane.showMessageDialog(dialog, "Login complete.  Access PlayOn Cloud Downloader from your " + trayType + ".", "Success", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            PlayOnCloudDownloader.log(response);
                                            // A reply containing Not Paired Yet leaves the timer
                                            // running for the next tick; any other failure ends
                                            // the program once the user dismisses the modal
                                            // message.
                                            if (!response.contains("Not Paired Yet")) {
                                                // Code Not Found is reported to the user as an
                                                // expired login period.
                                                if (response.contains("Code Not Found")) {
                                                    setVisible(false);
                                                    dispose();
                                                    javax.swing.JOptionPane.showMessageDialog(dialog, "Login period is expired.  Please try again later.", "Unsuccessful", JOptionPane.WARNING_MESSAGE);
                                                    System.exit(0);
                                                }
                                                else {

                                                    setVisible(false);
                                                    dispose();
                                                    javax.swing.JOptionPane.showMessageDialog(dialog,"Login failed for unknown reason.","Unsuccessful", javax.swing.JOptionPane.ERROR_MESSAGE);
                                                    System.exit(0);
                                                }
                                            }
                                        }
                                    } catch (Exception e1) {
                                        // Any exception inside a tick, such as a malformed reply
                                        // or a missing key, ends the program after the message is
                                        // dismissed.
                                        setVisible(false);
                                        dispose();
                                        JOptionPane.showMessageDialog(dialog,"Unexpected error attempting login.","Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                        System.exit(0);
                                    }
                                }
                            }
                        };
                        // Swing Timer's initial delay defaults to the 3000 ms period, so the first
                        // check comes three seconds after the browser opens.
                        Timer timer = new Timer(3000, taskPerformer);
                        timer.start();
                    } else {
                        // With no code to confirm, a create reply whose success is not true ends
                        // the program.
                        setVisible(false);
                        dispose();
                        javax.swing.JOptionPane.showMessageDialog(dialog,"Unexpected error attempting login.","Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }
                } catch (IOException | URISyntaxException e1) {
                    // IOException: the browser could not be opened, so the code cannot be confirmed.
                    e1.printStackTrace();
                    PlayOnCloudDownloader.log(e1.getClass().getSimpleName() + ": " + e1.getMessage());
                    setVisible(false);
                    dispose();
                    JOptionPane.showMessageDialog(dialog,"Unexpected error attempting login.","Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                } catch (JSONException e1) {
                    // Catches JSON errors from the create reply only; JSON errors raised inside a
                    // timer tick go to that tick's own handler.
                    PlayOnCloudDownloader.log("JSONException: " + e1.getMessage());
                    setVisible(false);
                    dispose();
                    javax.swing.JOptionPane.showMessageDialog(dialog,"Unexpected error attempting login.","Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
            }
        });

        addWindowListener(new WindowAdapter() {
          // Closing the frame ends the whole process, not just this window, even while a poll is
          // pending.
          public void windowClosing(WindowEvent e) {
              PlayOnCloudDownloader.log("Window Closed. Exiting...");
              System.exit(0);
            }
        });

    }



}

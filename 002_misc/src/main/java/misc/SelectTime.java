/*
 * Declares an empty JPanel subtype with no members of its own.
 */
package misc;

import javax.swing.JPanel;

class SelectTime extends JPanel {

    private static final long serialVersionUID = 1L;

}

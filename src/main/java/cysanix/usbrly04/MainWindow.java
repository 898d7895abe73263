/*
 * Shows a Swing window that connects to a relay module over a serial port picked from a drop-down
 * list. It checks the module ID, shows the firmware and serial number, and then polls and toggles
 * four relays. Picking a port runs setupPort, which opens the port and runs a query for each
 * value; a query writes a one-byte command through writePort and reads a fixed-length reply
 * through readPort, and both run the port I/O on a CompletableFuture and block until it finishes.
 * A Swing Timer stores the polled relay bitmask in the shared states field, which both recolours
 * the buttons and decides which command each button press sends. A failed open, a failed write or
 * a short read goes through closePort, so a null port is the shared sign that the connection has
 * ended.
 */
package cysanix.usbrly04;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MainWindow extends javax.swing.JFrame {

    /**
     * The open connection, or null when there is none. setupPort checks it again after its
     * queries, because a failed read or write sets it back to null through closePort.
     */
    private SerialPort port = null;
    /**
     * Repeating poll timer, created only after the handshake succeeds. closePort stops and clears
     * it, so picking a new port does not leave an old timer polling.
     */
    private Timer timer = null;
    /**
     * Last relay bitmask read by the timer: value 1 is relay 1, 2 is relay 2, 4 is relay 3 and 8
     * is relay 4. For example, 5 (binary 0101) means the bits for relays 1 and 3 are set.
     * toggleRelay reads it to pick the command letter.
     */
    private int states = 0;
    

    /**
     * The first byte of the 'Z' reply must equal this value before polling starts.
     */
    private static final int EXPECTED_MODULE_ID = 45;

    /**
     * Creates new form MainWindow
     */
    public MainWindow() {
        initComponents();
        
        setLocationRelativeTo(null);
        setTitle( "USB-RLY04" );
        // Listeners are attached once here, and the buttons start disabled until a port opens.
        setButtonActions();
        setEnabledlStates(false);
        
        SerialPort.getCommPorts();
        
    }

    private void initComponents() {

        jSeparator1 = new JSeparator();
        portSelect = new JComboBox<>();
        label_firmware = new JLabel();
        button_relay1 = new JButton();
        button_relay2 = new JButton();
        button_relay3 = new JButton();
        button_relay4 = new JButton();
        jSeparator2 = new JSeparator();
        label_serial = new JLabel();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // Index 0 holds a placeholder entry. The popup handlers keep it first when they rebuild
        // the list, and picking it does nothing.
        portSelect.setModel(new DefaultComboBoxModel<>(new String[] { "Select Serial Port" }));
        // The port list is rebuilt each time the drop-down opens, and the connection attempt
        // happens when it closes. Closing the popup on a real port name, even the one already
        // open, reconnects, because openPort closes any existing port first.
        portSelect.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                portSelectPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                portSelectPopupMenuWillBecomeVisible(evt);
            }
        });

        label_firmware.setText("Firmware:  ");

        button_relay1.setText("Relay 1");

        button_relay2.setText("Relay 2");

        button_relay3.setText("Relay 3");

        button_relay4.setText("Relay 4");

        label_serial.setText("Serial number:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(portSelect, 0, 201, Short.MAX_VALUE)
                    .addComponent(button_relay1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(button_relay2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(button_relay3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(button_relay4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jSeparator2)
                    .addComponent(label_firmware)
                    .addComponent(label_serial, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(button_relay1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(button_relay2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(button_relay3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(button_relay4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(portSelect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(label_firmware)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(label_serial)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void portSelectPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
        // The placeholder is added back first so that index 0 still means "no port". The names
        // added are system port names, which openPort passes to SerialPort.getCommPort.
        portSelect.removeAllItems();
        portSelect.addItem("Select Serial Port");
        for ( SerialPort p : SerialPort.getCommPorts())
        {
            portSelect.addItem( p.getSystemPortName());
        }
    }

    private void portSelectPopupMenuWillBecomeInvisible( PopupMenuEvent evt )
    {
        // Goes on only when the source's class is exactly JComboBox; a subclass would not match.
        if ( evt.getSource().getClass() == JComboBox.class )
        {
            JComboBox cb = (JComboBox) evt.getSource();
            if ( cb.getSelectedIndex() == 0 )
            {
                return;
            }
            
            setupPort( cb.getSelectedItem().toString() );
            
        }
    }
    
    private JButton button_relay1;
    private JButton button_relay2;
    private JButton button_relay3;
    private JButton button_relay4;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel label_firmware;
    private JLabel label_serial;
    private JComboBox<String> portSelect;

    private void updateButtons(int states)
    {
        // Each button tests its own bit of the mask; a nonzero result paints it red and zero
        // paints it white. The work is queued onto the event thread, and the caller does not wait
        // for it.
        SwingUtilities.invokeLater(() -> {
            button_relay1.setBackground( getStateColour( states & 1 ));
            button_relay2.setBackground( getStateColour( states & 2 ));
            button_relay3.setBackground( getStateColour( states & 4 ));
            button_relay4.setBackground( getStateColour( states & 8 ));
        });
    }
    
    private void setEnabledlStates( boolean st )
    {
        // Queued through invokeLater because openPort calls this from a CompletableFuture worker
        // thread.
        SwingUtilities.invokeLater(() -> {
            button_relay1.setEnabled( st );
            button_relay2.setEnabled( st );
            button_relay3.setEnabled( st );
            button_relay4.setEnabled( st );
        });
    }
    
    private void setButtonActions()
    {
        // Button n calls toggleRelay(n), which matches the case numbers 1 to 4 in its switch.
        button_relay1.addActionListener((e) -> {
            toggleRelay( 1 );
        });
        button_relay2.addActionListener((e) -> {
            toggleRelay( 2);
        });
        button_relay3.addActionListener((e) -> {
            toggleRelay( 3 );
        });
        button_relay4.addActionListener((e) -> {
            toggleRelay( 4 );
        });
    }
    
    Color getStateColour( int state )
    {
        // Any nonzero masked value gives red, so callers can pass states & 4 (the value 4) without
        // shifting it down to 1.
        if ( state == 0 )
        {
            return Color.white;
        }
        
        return Color.red;
    }
    
    /**
     * Runs the handshake in order: open, module ID, firmware, serial number, and only then starts
     * polling. An ID read failure, an ID mismatch or a failed serial number read closes the port
     * before any polling starts.
     */
    private void setupPort( String p )
    {
        openPort( p );
        
        if ( port == null )
        {
            return;
        }
        
        byte[] id = getModuleInfo();
        
        if ( id == null )
        {
            alert( "Unable to read module ID" );
            closePort();
            return;
        }
        
        if ( id[0] != EXPECTED_MODULE_ID )
        {
            alert( "Wrong module ID found." );
            closePort();
            return;
        }
        
        // id[1] is concatenated as its decimal byte value.
        label_firmware.setText( "Firmware: " + id[1] );
        
        // An empty string comes back on failure, yet the label is still set. The failure has
        // already closed the port, so polling does not start.
        String serial = getSerialNumber();
        
        label_serial.setText( "Serial number: " + serial);
        
        // Reaching this check with a null port means the serial number query failed and already
        // closed the port.
        if ( port == null )
        {
            return;
        }

              
        // Fires on the Swing event thread every 100 ms. Each tick writes '[' and blocks until the
        // one-byte reply arrives or the 1000 ms read timeout set in openPort runs out, then stores
        // the result in states before recolouring.
        timer = new Timer( 100, (evt) -> {
            states = getRelayStates();
            updateButtons( states );
        });
        timer.setRepeats( true );
        timer.start();
    }
    
    private void openPort( String p )
    {

        System.out.println( "Trying to open port -> " + p);
        
        // Reopening first closes the previous connection and stops its timer.
        if ( port != null )
        {
            closePort();
        }

        port = SerialPort.getCommPort(p);

        // The open runs on a worker thread, but cf.get() below waits for it, so the caller still
        // blocks until the attempt finishes. On failure the lambda calls closePort, so port is
        // already null when setupPort checks it.
        CompletableFuture cf = CompletableFuture.runAsync( () ->{
            if ( !port.openPort( 1000 ))
            {
                alert( "Error while opening serial port" );
                closePort();
                return;
            }
            // Blocking reads wait up to 1000 ms for all requested bytes, so readPort's length
            // check catches a missing or short reply.
            port.setComPortTimeouts( SerialPort.TIMEOUT_READ_BLOCKING, 1000, 0 );
            setEnabledlStates( true );
        }
        );
        
        
        try {
            cf.get();
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
            alert( "Error while opening serial port." );
            closePort();
        }
    }
    
    private void closePort()
    {
        // Disables the buttons and stops the timer before closing the port. Calling this with
        // nothing open only disables the buttons.
        setEnabledlStates( false );

        if ( timer != null )
        {
            timer.stop();
            timer = null;
        }
        
        if ( port == null )
        {
            return;
        }

        if ( !port.closePort() )
        {
            alert( "Error while closing port." );
        }
        // Cleared even when closing fails, so later reads and writes return early.
        port = null;

    } 
    
    private byte[] readPort( int num )
    {
        if ( port == null )
        {
            return null;
        }
        
        // Needs exactly num bytes; any shorter count closes the port and yields null. For example,
        // the serial number query asks for 8 bytes, and receiving only 5 before the timeout
        // returns null.
        CompletableFuture<byte[]> rf = CompletableFuture.supplyAsync(() -> {
            
            byte[] buffer= new byte[num];
           
            if ( port.readBytes( buffer, num) != num )
            {
                closePort();
                buffer = null;
            }
            
            return buffer;
        });
       
        try {
            return rf.get();
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
            closePort();
        }
        
        return null;
    }
    
    private int writePort( byte[] data )
    {
        if ( port == null )
        {
            return -1;
        }
        
        // The written count is passed back as is: a negative value closes the port, while a short
        // positive count is returned without closing it.
        CompletableFuture<Integer> wf = CompletableFuture.supplyAsync( () -> {
            
            return port.writeBytes( data, data.length );
        });
        
        try {
            int len = wf.get();
            if ( len < 0 )
            {
                closePort();
            }
            return len;
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
            closePort();
        }
        
        return -1;
    }

    private void toggleRelay( int r )
    {
        byte[] command = new byte[1];
        
        // Each relay has its own pair of letters. The first letter of the pair is sent when that
        // relay's bit in the last polled states is set, and the second when it is clear; for
        // example, r = 2 with states = 2 sends 'p'. Numbers outside 1 to 4 send nothing.
        switch( r )
        {
            case 1 -> {
                if ( (states & 1 ) != 0 )
                {
                    command[0] = 'o';
                }
                else {
                    command[0] = 'e';
                }
            }
            case 2 -> {
                if ( (states & 2) != 0 )
                {
                    command[0] = 'p';
                }
                else {
                    command[0] = 'f';
                }
            }
            
            case 3 -> {
                if ( (states & 4) != 0 )
                {
                    command[0] = 'q';
                }
                else {
                    command[0] = 'g';
                }
            }
            case 4 -> {
                if ( (states & 8) != 0 )
                {
                    command[0] = 'r';
                }
                else {
                    command[0] = 'h';
                }
            }
            default -> {
                return;
            }
        }
        
        // No reply is read here; the relay's new state reaches states and the button colour on the
        // next timer tick.
        if ( writePort( command ) < 0 )
        {
            alert( "Error while setting relay state");
        }
        

    }
    
    private byte[] getModuleInfo()
    {
        System.out.println( "Getting module info." );
        
        // 'Z' request with a two-byte reply: setupPort compares byte 0 with EXPECTED_MODULE_ID and
        // shows byte 1 as the firmware.
        byte[] buffer = new byte[1];
        buffer[0] = 'Z';
        
        if ( writePort( buffer ) < 0 )
        {
            alert( "Error while writing get info command" );
            return null;
        }
        
        // On a short read the port has already been closed, and null is returned after the alert.
        byte[] inf = readPort( 2 );
        
        if ( inf == null )
        {
            alert( "Error while reading module info");
        }
        return inf;
    }  

    private int getRelayStates()
    {
        // '[' request with a one-byte reply, which is returned as the relay bitmask. Returns -1
        // after an alert on failure.
        byte buffer[] = new byte[1];
        buffer[0] = '[';
        
        if ( writePort( buffer ) < 0 )
        {
            alert( "error while requesting relay states");
            return -1;
        }
        
        byte[] inf = readPort( 1 );

        if ( inf == null )
        {
            alert( "error while reading relay states");
            return -1;
        }
        
        // The byte is widened to int with its sign; callers only test its low four bits.
        return inf[0];
        
    }
    
    private String getSerialNumber()
    {
        System.out.println( "Getting serial number.");

        byte buffer[] = new byte[1];
        // '8' request with an eight-byte reply. Returns an empty string after an alert on failure.
        buffer[0] = '8';
        
        if ( writePort( buffer ) < 0 )
        {
            alert( "error while requesting serial number");
            return "";
        }
        
        byte[] inf = readPort( 8 );

        if ( inf == null )
        {
            alert( "error while reading serial number");
            return "";
        }        
        
        String sn = "";
        
        // Each byte is cast to one char, so a successful read always gives an 8-character string.
        for ( byte b : inf )
        {
            sn += (char) b;
        }
        
        return sn;
    }
    
    public void alert( String msg )
    {
        // Queued onto the event thread, so it can be called from worker threads and returns
        // without waiting for the dialog to close.
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog( this, msg );
        });
    }

    public static void main( String[] args )
    {
        // The window is built and shown on the event thread.
        SwingUtilities.invokeLater(() -> {
            new MainWindow().setVisible( true );
        });
    }
}

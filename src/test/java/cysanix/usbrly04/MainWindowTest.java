/*
 * Drives the relay window through its real startup path and checks its behaviour against a Python
 * stub module script. Each test runs a fresh window: startWindow finds it, stopAll closes its
 * port, disposes every window and ends the script. Tests that need the module call startModule,
 * which starts the script and copies its output into printout on a background thread. Tests then
 * act on the window's private fields, read through get, always on the event thread via onEdt, and
 * wait for asynchronous results with waitFor, which polls a condition.
 */
package cysanix.usbrly04;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives MainWindow, as main creates it, against the module's stand-in stubs/usbrly04.py, which
 * each test that needs it starts on a pseudo-terminal linked as /dev/ttyRLY04test (root only).
 */
public class MainWindowTest
{
    /**
     * Serves both as the device name under /dev the script links and as the entry the port
     * selector is expected to list.
     */
    private static final String PORT = "ttyRLY04test";

    private MainWindow window;
    private Process module;
    /**
     * Written by the reader thread while the test thread reads it, so it is a synchronized
     * StringBuffer rather than a StringBuilder.
     */
    private final StringBuffer printout = new StringBuffer();

    @Before
    public void startWindow()
    {
        MainWindow.main( new String[ 0 ] );
        // An empty task on the event thread returns only after any work main queued there has run,
        // so the frame can be found next.
        onEdt( () -> {} );
        onEdt( () -> {
            for ( Frame f : Frame.getFrames() )
            {
                // If several showing MainWindow frames exist, the last one found wins.
                if ( f instanceof MainWindow && f.isShowing() )
                {
                    window = (MainWindow) f;
                }
            }
        });
    }

    @After
    public void stopAll() throws Exception
    {
        // closePort is private, so reflection is the only way to release the port before the
        // script is killed.
        Method close = MainWindow.class.getDeclaredMethod( "closePort" );
        close.setAccessible( true );
        onEdt( () -> {
            try
            {
                close.invoke( window );
            }
            catch ( ReflectiveOperationException e )
            {
                throw new RuntimeException( e );
            }
            for ( Window w : Window.getWindows() )
            {
                w.dispose();
            }
        });
        if ( module != null )
        {
            module.destroy();
            // Waiting for the process to end keeps the next test's script from meeting one that is
            // still running.
            module.waitFor();
        }
    }

    @Test
    public void startShowsWindowWithRelaysDisabled() throws Exception
    {
        assertEquals( "USB-RLY04", window.getTitle() );
        for ( int r = 1; r <= 4; r++ )
        {
            assertFalse( relay( r ).isEnabled() );
        }
    }

    @Test
    public void openingSelectorListsPorts() throws Exception
    {
        startModule();
        JComboBox<String> select = get( "portSelect" );
        // Firing the popup event is what makes the selector refresh its entries; entry 0 stays the
        // placeholder, so the search starts at 1.
        onEdt( () -> select.firePopupMenuWillBecomeVisible() );
        assertEquals( "Select Serial Port", select.getItemAt( 0 ) );
        boolean found = false;
        for ( int i = 1; i < select.getItemCount(); i++ )
        {
            found |= select.getItemAt( i ).equals( PORT );
        }
        assertTrue( found );
    }

    @Test
    public void connectShowsModuleAndPollsUntilAnotherPortIsChosen() throws Exception
    {
        startModule();
        choose( PORT );
        assertEquals( "Firmware: 2", this.<JLabel>get( "label_firmware" ).getText() );
        assertEquals( "Serial number: 00012345", this.<JLabel>get( "label_serial" ).getText() );
        for ( int r = 1; r <= 4; r++ )
        {
            assertTrue( relay( r ).isEnabled() );
        }
        // The placeholder leaves the port open, so the polls every 100 ms go on.
        choose( "Select Serial Port" );
        int polls = countPolls();
        Thread.sleep( 1000 );
        // At a 100 ms rate about ten polls fit in one second; five leaves margin for timing
        // jitter.
        assertTrue( countPolls() - polls >= 5 );
        assertTrue( relay( 1 ).isEnabled() );
    }

    @Test
    public void pollColoursRelaysThatAreOn() throws Exception
    {
        startModule();
        choose( PORT );
        relay( 1 ).doClick();
        relay( 3 ).doClick();
        waitFor( () -> relay( 1 ).getBackground().equals( Color.red )
            && relay( 3 ).getBackground().equals( Color.red ) );
        assertEquals( Color.white, relay( 2 ).getBackground() );
        assertEquals( Color.white, relay( 4 ).getBackground() );
    }

    @Test
    public void pressSwitchesRelayOnThenOff() throws Exception
    {
        startModule();
        choose( PORT );
        relay( 2 ).doClick();
        waitFor( () -> printout.indexOf( "command 'f', relays 1-4: off on off off" ) >= 0
            && relay( 2 ).getBackground().equals( Color.red ) );
        relay( 2 ).doClick();
        waitFor( () -> printout.indexOf( "command 'p', relays 1-4: off off off off" ) >= 0 );
    }

    @Test
    public void wrongModuleIdIsRefused() throws Exception
    {
        startModule( "--id", "44" );
        choose( PORT );
        waitFor( () -> "Wrong module ID found.".equals( alertMessage() ) );
        // Lets pending event-thread updates finish before the button state is checked.
        onEdt( () -> {} );
        assertFalse( relay( 1 ).isEnabled() );
    }

    @Test
    public void failedSerialReadStartsNoPolling() throws Exception
    {
        startModule( "--serial", "" );
        choose( PORT );
        waitFor( () -> "error while reading serial number".equals( alertMessage() ) );
        Thread.sleep( 1000 );
        // Exactly one alert after a further second shows that no polling started and raised more
        // errors.
        assertEquals( 1, countAlerts() );
        assertFalse( relay( 1 ).isEnabled() );
    }

    private void startModule( String... options ) throws Exception
    {
        List<String> command = new ArrayList<>( List.of( "python3", "stubs/usbrly04.py", "--link", "/dev/" + PORT ) );
        command.addAll( List.of( options ) );
        module = new ProcessBuilder( command ).redirectErrorStream( true ).start();
        BufferedReader out = new BufferedReader( new InputStreamReader( module.getInputStream() ) );
        // Blocks until the script prints its first line, so no test chooses the port before the
        // script has produced output; this line is stored without a newline.
        printout.append( out.readLine() );
        Thread reader = new Thread( () -> {
            try
            {
                for ( String line; ( line = out.readLine() ) != null; )
                {
                    printout.append( line ).append( '\n' );
                }
            }
            catch ( Exception e )
            {
                // the stand-in stopped
            }
        });
        // A daemon thread cannot keep the JVM alive if the script's output never closes.
        reader.setDaemon( true );
        reader.start();
    }

    /** Opens the selector, picks the entry and closes the selector, as a user does. */
    private void choose( String item )
    {
        JComboBox<String> select = get( "portSelect" );
        onEdt( () -> {
            select.firePopupMenuWillBecomeVisible();
            select.setSelectedItem( item );
            select.firePopupMenuWillBecomeInvisible();
        });
        // Runs after anything the selector's listeners queued, so the caller sees the result of
        // the choice.
        onEdt( () -> {} );
    }

    private int countPolls()
    {
        // The -1 limit keeps trailing empty pieces, so the piece count is always one more than the
        // number of matches; for example "x command '[ y command '[" splits into 3 pieces, giving
        // 2 polls.
        return printout.toString().split( "command '\\['", -1 ).length - 1;
    }

    private int countAlerts()
    {
        int alerts = 0;
        for ( Window w : Window.getWindows() )
        {
            alerts += w instanceof JDialog && w.isShowing() ? 1 : 0;
        }
        return alerts;
    }

    private String alertMessage()
    {
        for ( Window w : Window.getWindows() )
        {
            if ( w instanceof JDialog && w.isShowing() )
            {
                // Assumes the dialog's first content component is the JOptionPane; concatenating
                // with "" turns a null message into "null" rather than null.
                return "" + ( (JOptionPane) ( (JDialog) w ).getContentPane().getComponent( 0 ) ).getMessage();
            }
        }
        return null;
    }

    private JButton relay( int r )
    {
        return get( "button_relay" + r );
    }

    @SuppressWarnings( "unchecked" )
    private <T> T get( String name )
    {
        try
        {
            Field f = MainWindow.class.getDeclaredField( name );
            f.setAccessible( true );
            // The unchecked cast is only checked where the caller assigns the result, so a wrong
            // type surfaces there as a ClassCastException.
            return (T) f.get( window );
        }
        catch ( ReflectiveOperationException e )
        {
            throw new RuntimeException( e );
        }
    }

    private static void onEdt( Runnable r )
    {
        try
        {
            // Blocks the test thread until r has run on the event thread; checked exceptions come
            // back wrapped in RuntimeException.
            SwingUtilities.invokeAndWait( r );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    private static void waitFor( BooleanSupplier condition ) throws InterruptedException
    {
        // Checks up to 50 times with 100 ms sleeps, about five seconds in all; the final assert
        // fails the test if the condition never held.
        for ( int i = 0; i < 50 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 100 );
        }
        assertTrue( condition.getAsBoolean() );
    }
}

#!/usr/bin/env python3
# Stand-in for the USB-RLY04 relay module, which these machines lack: it plays the module on a
# pseudo-terminal linked as a serial port in /dev, so that MainWindow and jSerialComm run unchanged.
# Commands: 'Z' module ID and firmware, '8' serial number, '[' relay states, 'e'-'h' relay 1-4 on,
# 'o'-'r' relay 1-4 off. Root is needed to make the link in /dev.
import argparse
import os
import pty
import signal
import sys
import tty

FIRMWARE = 2

parser = argparse.ArgumentParser( description="USB-RLY04 module stand-in on a pseudo-terminal" )
parser.add_argument( "--id", type=int, default=45, help="module ID answered to 'Z' (default 45)" )
parser.add_argument( "--serial", default="00012345", help="serial number answered to '8' (default 00012345)" )
parser.add_argument( "--link", default="/dev/ttyRLY04", help="link to the port (default /dev/ttyRLY04)" )
args = parser.parse_args()

master, slave = pty.openpty()
tty.setraw( slave )
if os.path.islink( args.link ):
    os.remove( args.link )
os.symlink( os.ttyname( slave ), args.link )
signal.signal( signal.SIGTERM, lambda *_: sys.exit( 0 ) )
print( "USB-RLY04 stand-in (ID %d) on %s -> %s" % ( args.id, args.link, os.ttyname( slave ) ), flush=True )

states = 0
try:
    while True:
        for c in os.read( master, 64 ):
            if c == ord( "Z" ):
                os.write( master, bytes( [ args.id, FIRMWARE ] ) )
            elif c == ord( "8" ):
                os.write( master, args.serial.encode() )
            elif c == ord( "[" ):
                os.write( master, bytes( [ states ] ) )
            elif ord( "e" ) <= c <= ord( "h" ):
                states |= 1 << ( c - ord( "e" ) )
            elif ord( "o" ) <= c <= ord( "r" ):
                states &= ~( 1 << ( c - ord( "o" ) ) )
            print( "command %r, relays 1-4: %s" % ( chr( c ),
                   " ".join( "on" if states >> n & 1 else "off" for n in range( 4 ) ) ), flush=True )
finally:
    os.remove( args.link )
